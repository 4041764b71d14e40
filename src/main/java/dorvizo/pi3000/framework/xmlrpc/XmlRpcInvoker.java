/*
 * Runs a server-side XML RPC call from a method alias to an XmlRpcResponse. invoke(XmlRpcRequest)
 * stores the request's token and alias on the instance, then invoke(String, Object[]) looks up the
 * Method through XmlRpcDescription.getCurrent(). internalInvoke then checks access, creates a
 * fresh service object and, when XmlRpcMethod.tokenRequired is set, compares the token with the
 * session set by setSessionID. It then calls the method reflectively and times the call. Depending
 * on configuration, the elapsed time is printed, passed to a MethodStatic thread that updates the
 * static methodStatic map, or folded into methodPerfMap. XmlRpcException and
 * XmlRpcSecurityException pass through unchanged; every other failure becomes an XmlRpcException
 * that carries the full cause chain.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.exception.XmlRpcSecurityException;
import dorvizo.pi3000.framework.perf.PerfConfigLoader;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.PerfUtil;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.utility.TokenUtil;

/**
 * <p>
 * 类名：XmlRpcInvoker<br>
 * 描述：XML RPC方法调用实现类
 * </p>
 */
public class XmlRpcInvoker {
	/**
	 * Static and shared by all invoker instances. Each call stores the service object it created
	 * under the Java method name, so a later call to a method with the same name replaces the
	 * entry.
	 */
	private static final ConcurrentHashMap<String, Object> methodServiceMap = new ConcurrentHashMap<String, Object>();
	/**
	 * Keyed by request alias and filled only when PerfConfigLoader reports perf mode and lists
	 * that alias.
	 */
	public static final ConcurrentHashMap<String, MethodStatics> methodPerfMap = new ConcurrentHashMap<String, MethodStatics>();
	/**
	 * Keyed by "SimpleClassName.methodName", written by MethodStatic threads and read by
	 * staticMethod().
	 */
	private static ConcurrentHashMap<String, MethodStatics> methodStatic = new ConcurrentHashMap<String, MethodStatics>();

	/**
	 * An empty session fails the tokenRequired check, so setSessionID must be called before
	 * invoking such a method.
	 */
	private String sessionID = "";
	/**
	 * Set from the request in invoke(XmlRpcRequest); calling invoke(String, Object[]) directly
	 * keeps whatever value was set last.
	 */
	private String token = "";
	private String rpcMethodName = "";

	/**
	 * 设置SessionID，该SessionID用于标识客户端信息。
	 * 对标记了XmlRpcMethod.tokenRequired的方法，调用时将校验SessionID与令牌
	 * 
	 * @param sessionID
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * 获取exception中的getMessage()和其相应的Cause getMessage()信息
	 * 
	 * @param e
	 * @return
	 */
	public String getFullMessage(Throwable e) {
		// Walks the cause chain from the outer exception inward, e.g. a RuntimeException "x"
		// caused by an IOException "y" gives
		// "内部异常为java.lang.RuntimeException:x;内部异常为java.io.IOException:y;".
		String fullMessage = "";
		// 获取异常的cause及其getMessage()
		Throwable cause = e;
		while (cause != null) {
			fullMessage += "内部异常为" + cause.getClass().getName() + ":"
					+ cause.getMessage() + ";";
			cause = cause.getCause();
		}
		return fullMessage;
	}

	/**
	 * <p>
	 * 描述：对反射调用类的方法的包装，调用后、返回的结果封装在XmlRpcResponse对象中
	 * </p>
	 * 
	 * @param p_method
	 *            要执行调用的方法
	 * @param p_parameters
	 *            要传递给XML RPC服务的方法的参数列表
	 * @return 封装了调用结果的XmlRpcResponse对象
	 */
	private XmlRpcResponse internalInvoke(Method p_method, Object[] p_parameters)
			throws Exception {

		// Runs before any instance is created, so a denied method never has its declaring class
		// constructed.
		if (!TokenUtil.canAccessMethod(p_method)) {
			throw new XmlRpcSecurityException();
		}

		XmlRpcResponse response = new XmlRpcResponse();

		// 创建待执行rpc方法所在的类
		Object obj = p_method.getDeclaringClass().newInstance();
		methodServiceMap.put(p_method.getName(), obj);
		XmlRpcMethod xmlRpcMethod = p_method.getAnnotation(XmlRpcMethod.class);
		if (xmlRpcMethod.tokenRequired()) {
			if (StringUtil.isNullOrEmpty(sessionID)) {
				throw new XmlRpcException(50, "服务端调用远程方法“" + xmlRpcMethod.alias() + "”时出现运行时错误。"
						+ "请参考: XML RPC 安全验证失败。无法获取当前会话信息。");
			}
			if (StringUtil.isNullOrEmpty(token)) {
				throw new XmlRpcException(50, "服务端调用远程方法“" + xmlRpcMethod.alias() + "”时出现运行时错误。"
						+ "请参考: XML RPC 安全验证失败。没有提供必要的凭证信息。");
			}
			// The token must be the decimal hashCode of the session ID, e.g. sessionID "abc" has
			// hashCode 96354, so the token must be "96354".
			if (!StringUtil.equals(token, String.valueOf(sessionID.hashCode()))) {
				throw new XmlRpcException(50, "服务端调用远程方法“" + xmlRpcMethod.alias() + "”时出现运行时错误。"
						+ "请参考: XML RPC 安全验证失败。凭证信息无效或已失效。");
			}
		}

		// The timer covers only the reflective call and setResult, not the access and token checks
		// above.
		PerfUtil p = new PerfUtil();
		p.start();
		// 方法调用，将调用结果存入XML RPC服务的返回结果
		Object result = p_method.invoke(obj, p_parameters);
		response.setResult(result);
		long end = p.end();
		if (StringUtil.equalsIgnoreCase("true",
				Platform.getPlatform().getConfig().getValue("invokeDebug"))) {
			StringBuffer buf = new StringBuffer();
			buf.append("调用：").append(p_method.getDeclaringClass().getSimpleName());
			buf.append(".").append(p_method.getName());
			buf.append(",用时：");
			// The value is treated as nanoseconds, e.g. 2,500,000 prints "2ms" by integer division
			// and 800,000 prints "800000ns".
			if (end > 1000000) {
				buf.append((end / 1000000)).append("ms");
			} else {
				buf.append(end).append("ns");
			}
			System.out.println(buf.toString());
		}
		if (StringUtil.equalsIgnoreCase("true",
				Platform.getPlatform().getConfig().getValue("staticMethod"))) {
			// A new thread is started for each call and never joined, so methodStatic is updated
			// after this method has already returned.
			MethodStatic ms = new MethodStatic(p_method.getDeclaringClass()
					.getSimpleName() + "." + p_method.getName(), end);
			ms.start();
		}
		// 特定方法性能分析
		if (PerfConfigLoader.getInstance().isPerf()
				&& PerfConfigLoader.getInstance().containMethod(rpcMethodName)) {
			MethodStatics st;
			if (methodPerfMap.containsKey(rpcMethodName)) {
				st = methodPerfMap.get(rpcMethodName);
				int count = st.getCount();
				if (st.getMax() < end) {
					st.setMax(end);
				}
				if (st.getMin() > end) {
					st.setMin(end);
				}
				// Running mean, e.g. avg 10 over count 2 plus a call of 40 gives (10*2+40)/3 = 20
				// and count 3.
				st.setAvg((st.getAvg() * count + end) / (count + 1));
				st.setCount(count + 1);
			} else {
				st = new MethodStatics();
				st.setCount(1);
				st.setAvg(end);
				st.setMax(end);
				st.setMin(end);
				st.setName(rpcMethodName);
				methodPerfMap.put(rpcMethodName, st);
			}
		}

		return response;
	}

	/**
	 * <p>
	 * 描述：对invoke(String, Object[])的封装
	 * </p>
	 * 
	 * @param p_request
	 *            客户端发的请求对象
	 * @return 经过rpc调用后得到的XMLRpcResponse对象
	 */
	public XmlRpcResponse invoke(XmlRpcRequest p_request) {
		this.token = p_request.getToken();
		this.rpcMethodName = p_request.getMethodName();
		return invoke(p_request.getMethodName(), p_request.getParams()
				.toArray());
	}

	/**
	 * <p>
	 * 描述：按方法别名调用一个XML RPC服务。若发生异常，则抛出XmlRpcException
	 * </p>
	 * 
	 * @param p_methodAlias
	 *            远程方法的别名，该别名来源于对方法的注解:XmlRpcMethod.alias
	 * @param p_parameters
	 *            传递给远程方法的参数列表
	 * @return 封装了XML RPC方法执行结果的对象
	 * @see XmlRpcInvoker#internalInvoke(Method p_method, Object[]
	 *      p_parameters)
	 */
	public XmlRpcResponse invoke(String p_methodAlias, Object[] p_parameters) {
		this.rpcMethodName = p_methodAlias;
		try {
			return internalInvoke(XmlRpcDescription.getCurrent()
					.getMethod(p_methodAlias), p_parameters);
		} catch (XmlRpcException e) {
			throw e;
		} catch (XmlRpcSecurityException se) {
			throw se;
		} catch (Exception e) {
			// 通过返回码与错误描述方式将异常返回给客户端
			Throwable detailException = e;
			// Reflection wraps the service's own exception, so it is unwrapped to make the message
			// and cause name the real error.
			if (e instanceof InvocationTargetException
					&& ((InvocationTargetException) e).getTargetException() != null) {
				detailException = ((InvocationTargetException) e)
						.getTargetException();
			}
			String message = String.format("服务端调用远程方法[%1$s]时出现运行时错误。请参考: %2$s",
					p_methodAlias, this.getFullMessage(detailException));
			throw new XmlRpcException(XmlRpcException.ServerRunTimeException, message, detailException);
		}
	}

	/**
	 * 描述：获取XML方法调用信息
	 * 
	 * @return 包含XML方法调用统计信息的数组
	 */
	public MethodStatics[] staticMethod() {
		// Builds an array of the current entries in the map's key iteration order, which has no
		// defined sequence.
		Set<String> keys = methodStatic.keySet();
		MethodStatics[] contents = new MethodStatics[keys.size()];
		int i = 0;
		for (String key : keys) {
			contents[i] = methodStatic.get(key);
			i++;
		}

		return contents;
	}

	/**
	 * Each instance carries one name and duration and, on run(), adds it to methodStatic, creating
	 * the entry on the first call.
	 */
	class MethodStatic extends Thread {
		private String name;
		private long callTime;

		public MethodStatic(String methodName, long callTimespan) {
			this.name = methodName;
			this.callTime = callTimespan;
		}

		@Override
		public void run() {
			if (XmlRpcInvoker.methodStatic.containsKey(name)) {
				MethodStatics st = XmlRpcInvoker.methodStatic.get(name);
				int count = st.getCount();
				if (st.getMax() < callTime) {
					st.setMax(callTime);
				}
				if (st.getMin() > callTime) {
					st.setMin(callTime);
				}
				st.setAvg((st.getAvg() * count + callTime) / (count + 1));
				// Besides min, max and mean, the entry also receives the raw duration through
				// processCallTime.
				st.processCallTime(callTime);
				st.setCount(count + 1);
			} else {
				MethodStatics st = new MethodStatics();
				st.setCount(1);
				st.setAvg(callTime);
				st.setMax(callTime);
				st.setMin(callTime);
				st.setName(name);
				st.processCallTime(callTime);
				XmlRpcInvoker.methodStatic.put(name, st);
			}
		}
	}
}
