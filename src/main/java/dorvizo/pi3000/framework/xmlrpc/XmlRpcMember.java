package dorvizo.pi3000.framework.xmlrpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 类名：XmlRpcMember<br>
 * 描述：该注解用于标记提供给远程方法调用的传递参数类成员的别名（或者称之为XML元素名）。
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlRpcMember {
	/**
	 * <p>
	 * 字段名：alias<br>
	 * 描述：成员变量的别名
	 * </p>
	 */
	String alias();
}
