package dorvizo.pi3000.framework.data;

import java.io.Serializable;
import java.sql.Types;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * SQL语句或存储过程的参数，按加入参数集合的顺序与语句中的“?”依次绑定。
 */
@XmlRpcSerializable(alias = "framework.DataParameter")
public class DataParameter implements Serializable, Cloneable {
	private static final long serialVersionUID = -3580927766520417381L;

	/**
	 * java.sql.Types中定义的类型
	 */
	private int dataType = Types.VARCHAR;

	private Object value;

	/**
	 * Defaults to In, since callers compare the direction without ever setting it.
	 */
	private DataParameterDirection direction = DataParameterDirection.In;

	/**
	 * 构造一个值为null、类型为VARCHAR的输入参数。
	 */
	public DataParameter() {
	}

	/**
	 * 获取参数类型
	 * 
	 * @return java.sql.Types中定义的类型
	 */
	public int getDataType() {
		return dataType;
	}

	/**
	 * 设置参数类型
	 * 
	 * @param p_dataType
	 *            java.sql.Types中定义的类型
	 */
	public void setDataType(int p_dataType) {
		dataType = p_dataType;
	}

	/**
	 * 获取参数值
	 * 
	 * @return 参数值，null表示SQL NULL
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * 设置参数值
	 * 
	 * @param p_value
	 *            参数值，null表示SQL NULL
	 */
	public void setValue(Object p_value) {
		// No check against dataType is made here, so the value and the declared type may disagree.
		value = p_value;
	}

	/**
	 * 获取参数方向，默认为In
	 * 
	 * @return 参数方向
	 */
	public DataParameterDirection getDirection() {
		return direction;
	}

	/**
	 * 设置参数方向
	 * 
	 * @param p_direction
	 *            参数方向
	 */
	public void setDirection(DataParameterDirection p_direction) {
		// null is accepted and replaces the In default; nothing here checks that Return is used
		// only on the first parameter.
		direction = p_direction;
	}

	/**
	 * 复制参数。值对象本身不复制，两个参数引用同一个值对象。
	 * 
	 * @return 参数的副本
	 */
	@Override
	public DataParameter clone() {
		try {
			// The copy starts identical; setting its value, type or direction afterwards leaves
			// the original unchanged.
			return (DataParameter) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen: this class implements Cloneable.
			throw new DataAccessException("复制DataParameter失败。", e);
		}
	}
}
