/*
 * An ordered list of DataParameter that adds nothing to ArrayList. Inserting with add(int, ...) or
 * removing an element shifts the binding position of every later parameter.
 */
package dorvizo.pi3000.framework.data;

import java.util.ArrayList;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 参数集合。参数按加入的顺序与SQL语句中的“?”依次绑定。
 */
@XmlRpcSerializable(alias = "framework.DataParameterCollection")
public class DataParameterCollection extends ArrayList<DataParameter> {
	private static final long serialVersionUID = 2783385930563712074L;

	/**
	 * 构造一个空的参数集合。
	 */
	public DataParameterCollection() {
	}
}
