/*
 * Serializable holder for a script's source text, referenced assemblies and dependent add-ins,
 * mapped to XML as a Script element with ScriptContent, RefAssembly and DepAddIn children and
 * registered for XML-RPC under an alias.
 */
package dorvizo.pi3000.framework.resource;

import java.io.Serializable;

import dorvizo.pi3000.framework.xml.XmlElement;
import dorvizo.pi3000.framework.xml.XmlSerializable;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

@XmlSerializable
@XmlElement( name="Script" )
@XmlRpcSerializable( alias="framework.ScriptWrapper" )
public class ScriptWrapper implements Serializable {
	private static final long serialVersionUID = 887234787777237059L;

	/**
	 * Fields start as an empty string and empty arrays rather than null.
	 */
	@XmlElement( name="ScriptContent" )
	private String scriptContent = "";
	@XmlElement( name="RefAssembly" )
	private String[] refAssembly = new String[0];
	@XmlElement( name="DepAddIn" )
	private String[] dependentAddIn = new String[0];
	
	public String[] getDependentAddIn() {
		return dependentAddIn;
	}
	
	public void setDependentAddIn(String[] p_dependentAddIn) {
		// Setters store the given array itself, so the caller and this object share it.
		this.dependentAddIn = p_dependentAddIn;
	}
	
	public String[] getRefAssembly() {
		return refAssembly;
	}
	
	public void setRefAssembly(String[] p_refAssembly) {
		this.refAssembly = p_refAssembly;
	}
	
	public String getScriptContent() {	
		return scriptContent;
	}
	
	public void setScriptContent(String p_scriptContent) {
		this.scriptContent=p_scriptContent;
	}
}
