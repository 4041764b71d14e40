/*
 * Receives objects from CacheSynchronizer.receive, one method per command type.
 */
package dorvizo.pi3000.framework.cache;

public interface ICacheObjectReceiver {
	void objectUpdated(Object p_object);
	void objectAdded(Object p_object);
	void objectRemoved(Object p_object);
}
