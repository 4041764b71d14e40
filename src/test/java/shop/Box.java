package shop;

import java.io.Serializable;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/** An application's RPC parameter class, outside the platform's packages. */
@XmlRpcSerializable(alias = "shop.Box")
public class Box implements Serializable {
	/**
	 * Fixed, so serialized instances stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;
	public int width;
}
