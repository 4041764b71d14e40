/*
 * A plain ArrayList of DataRow. DataRow does not override equals, so contains and indexOf also
 * match only the identical row object.
 */
package dorvizo.pi3000.framework.data;

import java.util.ArrayList;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 数据行集合。行按对象标识比较，remove(Object)只移除同一个行对象。
 */
@XmlRpcSerializable(alias = "framework.DataRowCollection")
public class DataRowCollection extends ArrayList<DataRow> {
	private static final long serialVersionUID = -4406916950815390772L;

	/**
	 * 构造一个空的行集合。
	 */
	public DataRowCollection() {
	}
}
