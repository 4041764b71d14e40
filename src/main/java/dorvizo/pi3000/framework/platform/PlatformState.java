package dorvizo.pi3000.framework.platform;

public enum PlatformState {
	STANDBY, // 待命
	ACTIVATING, // 启动中
	/**
	 * Set when a configuration or licence check fails, or when a shutdown handler is invalid.
	 */
	FAILED, // 启动失败
	/**
	 * Only a fully finished startup sets this value.
	 */
	ACTIVATED, // 已启动
}
