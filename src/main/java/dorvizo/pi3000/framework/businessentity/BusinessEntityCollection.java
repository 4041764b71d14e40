/*
 * Ordered list of BusinessEntity objects with index-based aliases. elementAt, insertElementAt and
 * removeElementAt forward to ArrayList get, add and remove, keeping their bounds checks and
 * exceptions.
 */
package dorvizo.pi3000.framework.businessentity;

import java.util.ArrayList;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 业务实体列表对象。<br>
 * 其对应的元素是BusinessEntity派生类。<br>
 */
@XmlRpcSerializable(alias = "businessmodel.BusinessEntityCollection")
public class BusinessEntityCollection extends ArrayList<BusinessEntity> {
	private static final long serialVersionUID = -275123563584004955L;

	public BusinessEntity elementAt(int index) {
		return super.get(index);
	}

	public void insertElementAt(BusinessEntity p_entity, int index) {
		super.add(index, p_entity);
	}

	public void removeElementAt(int index) {
		super.remove(index);
	}
}
