package dorvizo.pi3000.framework.cache;

/**
 * Initialization state of a cache, from not started to failed.
 */
public enum CacheState {
	/**
	 * 未初始化
	 */
	UnInitialize,
	
	/**
	 *  初始化中
	 */
	Initializing,
	
	/**
	 * 已初始化
	 */
	Initialized,
	
	/**
	 * 初始化失败
	 */
	InitializeFailed
}
