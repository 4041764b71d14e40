/*
 * Ordered list of IDNameStringBusinessEntity objects that adds no members to ArrayList. The
 * annotation gives its alias for XML-RPC serialization.
 */
package dorvizo.pi3000.framework.businessentity;

import java.util.ArrayList;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * ID、名称业务实体列表对象
 */

@XmlRpcSerializable(alias = "framework.IDNameStringCollection")
public class IDNameStringCollection extends ArrayList<IDNameStringBusinessEntity> {
	private static final long serialVersionUID = -6544056806060867352L;
}
