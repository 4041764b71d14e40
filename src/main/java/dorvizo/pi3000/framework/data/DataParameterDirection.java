package dorvizo.pi3000.framework.data;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 数据访问参数的方向。
 */
@XmlRpcSerializable(alias = "framework.DataParameterDirection")
public enum DataParameterDirection {
	/**
	 * 输入参数
	 */
	In,
	/**
	 * 输出参数
	 */
	Out,
	/**
	 * 输入输出参数
	 */
	InOut,
	/**
	 * 存储过程的返回值，只能是参数集合中的第一个参数
	 */
	Return
}
