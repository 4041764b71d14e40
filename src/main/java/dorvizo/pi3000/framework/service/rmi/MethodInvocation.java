package dorvizo.pi3000.framework.service.rmi;

import java.io.Serializable;

import dorvizo.pi3000.framework.xmlrpc.ClientContext;

/**
 * 一次RMI远程方法调用的描述：方法名、参数类型、参数值及客户端上下文。
 */
public class MethodInvocation implements Serializable {
	/**
	 * Fixed value: both ends of the call must agree on it for the invocation to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** 方法名 */
	private String methodName;
	/** 参数值 */
	private Object[] params;
	/** 参数类型 */
	private Class<?>[] paramTyps;
	/** 客户端上下文 */
	private ClientContext clientContext;

	/**
	 * @return 方法名
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @param p_methodName
	 *            方法名
	 */
	public void setMethodName(String p_methodName) {
		this.methodName = p_methodName;
	}

	/**
	 * @return 参数值
	 */
	public Object[] getParams() {
		return params;
	}

	/**
	 * @param p_params
	 *            参数值
	 */
	public void setParams(Object[] p_params) {
		// The array is stored as given. Each value, like the client context, must itself be
		// serializable to be sent.
		this.params = p_params;
	}

	/**
	 * @return 参数类型
	 */
	public Class<?>[] getParamTyps() {
		return paramTyps;
	}

	/**
	 * @param p_paramTyps
	 *            参数类型
	 */
	public void setParamTyps(Class<?>[] p_paramTyps) {
		// paramTyps[i] describes params[i]; keep both arrays the same length.
		this.paramTyps = p_paramTyps;
	}

	/**
	 * @return 客户端上下文
	 */
	public ClientContext getClientContext() {
		return clientContext;
	}

	/**
	 * @param p_clientContext
	 *            客户端上下文
	 */
	public void setClientContext(ClientContext p_clientContext) {
		this.clientContext = p_clientContext;
	}
}
