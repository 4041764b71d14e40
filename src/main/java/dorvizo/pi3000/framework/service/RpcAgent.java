/*
 * Class annotation kept at runtime, which ServiceRegister reads to map a remote service name to an
 * agent class.
 */
package dorvizo.pi3000.framework.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * rpc agent定义：<br>
 * <br>
 * 代理对象的定义约定：<br>
 * 1.必须继承自XmlRpcServiceAgent<br>
 * 2.定义类字段与指定的远程服务对应<br>				
 * 3.该约定由平台自动识别，系统自身创建Agent时，使用本字段<br>
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RpcAgent {
	// Used as the key in the agent table; it replaces a built-in entry with the same name.
	public String serviceName();
}
