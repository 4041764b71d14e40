/*
 * Lets a hook inspect each decoded socket request before it is invoked, and supply the result to
 * send back instead.
 */
package dorvizo.pi3000.framework.socket;

import dorvizo.pi3000.framework.service.BusinessInvokeResult;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcRequest;

public interface IRequestInterceptor
{
	/**
	 * 返回1则继续正常处理,返回2则返回结果后停止socket服务,其他值则直接返回结果
	 */
	public int before(XmlRpcRequest p_request);

	public BusinessInvokeResult getResult();
}
