package dorvizo.pi3000.framework.ormapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 业务实体的缓存配置
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface CacheConfig {
	/**
	 * 扩展选项对应的字段的名称
	 * */
	String extOptField();
}
