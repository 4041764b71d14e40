/*
 * Callbacks for before a cache is reloaded and after it is cached.
 */
package dorvizo.pi3000.framework.cache;

public interface CacheEventHandler {
	void beforeReloadCache();
	void afterCached();
}
