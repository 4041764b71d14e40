/*
 * Returns the object SingletonObjectFactory keeps for XmlConfiguration, cast so callers work
 * through IConfiguration.
 */
package dorvizo.pi3000.framework.configuration;

import dorvizo.pi3000.framework.platform.SingletonObjectFactory;

/**
 * 用来获取配置组件实例的静态类。
 */
public abstract class ConfigurationManager {
	/**
	 * 获取配置组件实例。
	 * @return 配置组件实例。
	 */
	public static IConfiguration getConfiguration() {
		return (IConfiguration) SingletonObjectFactory.getInstance(XmlConfiguration.class);
	}
}
