/*
 * Client half of the RMI bridge: each call on a dynamic proxy is packed into a MethodInvocation
 * with the caller's client context and sent through one IRmiWrapper stub. When the connection
 * drops, that stub is replaced by a fresh lookup of the service URI.
 */
package dorvizo.pi3000.framework.service.rmi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.ConnectException;
import java.rmi.Naming;

import dorvizo.pi3000.framework.xmlrpc.ClientContextHolder;

/**
 * RMI远程服务的代理调用处理器，连接失败时重新查找目标服务并重试。
 * @see dorvizo.pi3000.framework.service.rmi.RmiServiceRegistry
 */
public class RMIInvocationHandler implements InvocationHandler {
	private IRmiWrapper target = null;
	private String serviceUri;

	public RMIInvocationHandler(String serviceUri, IRmiWrapper service) {
		this.serviceUri = serviceUri;
		this.target = service;
	}

	/**
	 * 调用远端服务；出现连接异常时重新查找服务，查找也因连接失败时每秒重试一次，最多30次。
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		MethodInvocation invocation = new MethodInvocation();
		invocation.setMethodName(method.getName());
		invocation.setParams(args);
		invocation.setParamTyps(method.getParameterTypes());
		invocation.setClientContext(ClientContextHolder.getInstance().getClientContext());
		// Counts failed lookups only; after a successful lookup the loop retries the call without
		// changing this count.
		int iRetryCount = 0;
		while (true) {
			try {
				return target.invoke(invocation);
			} catch (Exception e) {
				if (e instanceof ConnectException) {
					try {
						Object service = Naming.lookup(this.serviceUri);
						this.target = (IRmiWrapper) service;
					} catch (Exception ne) {
						if (ne instanceof ConnectException) {
							// The 30th failed lookup rethrows the original call's
							// ConnectException, so at most 29 one-second waits occur.
							if (++iRetryCount == 30)
								throw e;
							Thread.sleep(1000);
						} else
							throw ne;
					}
				} else
					throw e;
			}
		}
	}

}
