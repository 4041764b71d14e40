/*
 * Result object sent over XML-RPC under the alias framework.ModelSnapShot. It describes which
 * entities of one type exist in the database compared with the keys a client holds.
 */
package dorvizo.pi3000.framework.dalc;

import java.io.Serializable;

import dorvizo.pi3000.framework.utility.StringCollection;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

@XmlRpcSerializable(alias = "framework.ModelSnapShot")
public class ModelSnapShot implements Serializable
{
	private String alias;
	/**
	 * Key strings of the entities; entityNames is parallel to this list by index.
	 */
	private StringCollection entityKeys;
	private StringCollection entityNames;
	/**
	 * Filled only by checkSnapShot with the client keys that the table does not contain.
	 */
	private StringCollection entityNew;

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public StringCollection getEntityKeys()
	{
		return entityKeys;
	}

	public void setEntityKeys(StringCollection entityKeys)
	{
		this.entityKeys = entityKeys;
	}

	public StringCollection getEntityNames()
	{
		return entityNames;
	}

	public void setEntityNames(StringCollection entityNames)
	{
		this.entityNames = entityNames;
	}

	public StringCollection getEntityNew()
	{
		return entityNew;
	}

	public void setEntityNew(StringCollection entityNew)
	{
		this.entityNew = entityNew;
	}

}
