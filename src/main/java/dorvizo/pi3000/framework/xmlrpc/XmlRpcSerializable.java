package dorvizo.pi3000.framework.xmlrpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 类名：XmlRpcSerializable<br>
 * 描述：该注解用于标记提供给远程方法调用的传递参数类（即请求参数持有类，作为远程方法调用的参数，进行序列化传播）。
 * </p>
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface XmlRpcSerializable {
	/**
	 * <p>
	 * 字段名：alias<br>
	 * 描述：该传递参数类的别名
	 * </p>
	 */
	String alias();
}
