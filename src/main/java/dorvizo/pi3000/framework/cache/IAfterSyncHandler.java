/*
 * Callbacks for after an object is added, updated or deleted.
 */
package dorvizo.pi3000.framework.cache;

public interface IAfterSyncHandler
{
	void afterAdd(Object p_object);
	void afterUpdate(Object p_object);
	void afterDelete(Object p_object);
}
