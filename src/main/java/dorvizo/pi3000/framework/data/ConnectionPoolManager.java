package dorvizo.pi3000.framework.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.platform.ISingletonObject;

public final class ConnectionPoolManager implements ISingletonObject {
	protected static ConcurrentHashMap<String, ConnectionPool> pools = new ConcurrentHashMap<String, ConnectionPool>();

	/**
	 * computeIfAbsent builds at most one pool per URL, even when two threads ask for a new URL at
	 * once.
	 */
	public static ConnectionPool getConnectionPool(String p_url) {
		return pools.computeIfAbsent(p_url, ConnectionPool::new);
	}

	public static void shutdown() {
		for (Map.Entry<String, ConnectionPool> entry : pools.entrySet()) {
			entry.getValue().releaseAllConnection();
		}

		// Cleared after releasing, so later calls build fresh pools.
		pools.clear();
	}

	@Override
	public void load() {

	}

	@Override
	public void unload() {
		shutdown();
	}
}
