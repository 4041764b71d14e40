package dorvizo.pi3000.framework.configuration;

import dorvizo.pi3000.framework.exception.MWRuntimeException;

/**
 * 封装系统配置时出现的异常。如果是系统参数的配置问题导致的异常请不要使用此类。
 */
public class ConfigurationException extends MWRuntimeException {

	/**
	 * The fixed serial id keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 6927264926558874377L;

	/**
	 * 使用一个指定的信息构造一个异常实例。
	 * 
	 * @param p_message 异常信息。
	 */
	public ConfigurationException(String p_message) {
		super(p_message);
	}

	/**
	 * 使用指定的信息和指定的先前异常构造一个异常实例。
	 * 
	 * @param p_excptMsg 异常信息。
	 * @param p_excpt 先前异常。
	 */
	public ConfigurationException(String p_excptMsg, Throwable p_excpt) {
		// The cause is kept so callers can see which underlying failure broke configuration.
		super(p_excptMsg, p_excpt);
	}
}
