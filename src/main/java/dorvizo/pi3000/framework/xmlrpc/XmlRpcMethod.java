package dorvizo.pi3000.framework.xmlrpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 类名：XmlRpcMethod<br>
 * 描述：为XML RPC服务端执行调用的类方法提供注解，通过一个alias来标记其作为可供通过方法名称进行调用的方法。
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XmlRpcMethod {

	/**
	 * <p>
	 * 字段名：alias<br>
	 * 描述：方法别名，用于唯一标识一个XML RPC方法。
	 * </p>
	 */
	String alias();

	/**
	 * 字段名：tokenRequired<br>
	 * 描述：是否启用令牌认证，默认为false<br>
	 * 启用后将在远程方法调用时校验会话与令牌
	 */
	boolean tokenRequired() default false;

	/**
	 * 字段名：rpcSecurityCheck<br>
	 * 描述：是否启用XMLRPC安全检查，默认为false
	 */
	boolean rpcSecurityCheck() default false;
}
