/*
 * Carries the config.xml text as a single string property, with a getter and setter for the
 * serializer.
 */
package dorvizo.pi3000.framework.servlets;

/**
 * 服务配置（CONFIG命令的参数，XStream序列化），config为config.xml的内容。
 */
public class ServiceConfig {
	/** config.xml内容 */
	private String config;

	/**
	 * @return config.xml内容
	 */
	public String getConfig() {
		return config;
	}

	/**
	 * @param p_config
	 *            config.xml内容
	 */
	public void setConfig(String p_config) {
		this.config = p_config;
	}
}
