package dorvizo.pi3000.framework.xmlrpc;

import java.util.ArrayList;

/**
 * 类名：XmlRpcParamCollection<br>
 * 描述：XML_RPC参数体类。该类用于封装XML RPC调用时请求方携带的方法参数。
 * 
 * @param <T>
 *            方法参数对象类型
 */
public class XmlRpcParamCollection<T> extends ArrayList<T> {

	/**
	 * A fixed serialVersionUID keeps serialized forms compatible across recompiles.
	 */
	private static final long serialVersionUID = -2263035842451201611L;
}
