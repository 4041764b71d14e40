/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package dorvizo.pi3000.framework.xmlrpc;

public class XmlRpcDiscoverException extends RuntimeException {
	private static final long serialVersionUID = 4224676508701228849L;

	/**
	 * 自定义异常类
	 * @param p_message 异常信息描述
	 */
	public XmlRpcDiscoverException(String p_message) {
		super(p_message);
	}

}
