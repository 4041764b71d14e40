/*
 * Names the two caching modes; BusinessEntityCachePolicy defaults to FULL_CACHE.
 */
package dorvizo.pi3000.framework.cache;

public enum CachePolicy {
	/**
	 *  完全缓冲
	 */
	FULL_CACHE,
	
	/**
	 * 增量缓冲
	 */
	INCREMENTAL_CACHE;
	
	
}
