/*
 * Applies add, update and remove events that arrive from other cluster servers to the local pools,
 * then notifies syncHandler extensions. An event is applied only when the manager has a pool
 * registered for the object's exact runtime class and the object is a BusinessEntity; otherwise it
 * is dropped silently. The WithoutCacheSync methods change the local pool without calling the
 * cache synchronizer, so a received change is not sent back out to the cluster.
 */
package dorvizo.pi3000.framework.cache;

import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.extension.ExtensionManager;
import dorvizo.pi3000.framework.threadpool.ThreadPoolManager;

/**
 * 集群缓存同步接收器，将集群中其他服务器同步来的业务实体对象应用到本地缓冲中。
 * 
 */
public class BusinessEntityCacheObjectReceiver implements ICacheObjectReceiver {
	@Override
	public void objectAdded(Object p_addedObject) {
		if (BusinessEntityCacheManager.getSingleton().contains(
				p_addedObject.getClass())) {
			if (p_addedObject instanceof BusinessEntity) {
				// get throws unless the manager is Initialized, so an event arriving before or
				// during a reload propagates out of this method as an exception.
				BusinessEntityCacheManager.getSingleton()
						.get(p_addedObject.getClass())
						.addWithoutCacheSync((BusinessEntity) p_addedObject);
				afterAdd(p_addedObject);
			}
		}
	}

	@Override
	public void objectUpdated(Object p_updatedObject) {
		if (BusinessEntityCacheManager.getSingleton().contains(
				p_updatedObject.getClass())) {
			if (p_updatedObject instanceof BusinessEntity) {
				// An update for an object missing from the local pool throws from the cache, and
				// the handlers are then not run.
				BusinessEntityCacheManager.getSingleton()
						.get(p_updatedObject.getClass())
						.updateWithoutCacheSync((BusinessEntity) p_updatedObject);
				afterUpdate(p_updatedObject);
			}
		}
	}

	@Override
	public void objectRemoved(Object p_removedObject) {
		if (BusinessEntityCacheManager.getSingleton().contains(
				p_removedObject.getClass())) {
			if (p_removedObject instanceof BusinessEntity) {
				BusinessEntityCacheManager.getSingleton()
						.get(p_removedObject.getClass())
						.deleteWithoutCacheSync((BusinessEntity) p_removedObject);
				afterDelete(p_removedObject);
			}
		}
	}

	/**
	 * 触发添加后事件
	 * 
	 * @param p_addedObject
	 */
	private void afterAdd(final Object p_addedObject) {
		// Handlers run off the receiving thread. This one goes through the thread pool, while the
		// update and remove handlers each start their own thread, so handler order relative to
		// later events is not fixed.
		Thread t = new Thread() {
			public void run() {
				Object[] impls = ExtensionManager
						.getExtensionManager()
						.createExtensionImplObjs(
								"/framework/syncHandler");

				// 同步实现类执行同步工作
				for (Object impl : impls) {
					if (impl instanceof IAfterSyncHandler) {
						IAfterSyncHandler h = (IAfterSyncHandler) impl;
						h.afterAdd(p_addedObject);
					}
				}
			}
		};
		ThreadPoolManager.getInstance().execute(t);
	}

	/**
	 * 触发更新后事件
	 * 
	 * @param p_updatedObject
	 */
	private void afterUpdate(final Object p_updatedObject) {
		Thread t = new Thread() {
			public void run() {
				Object[] impls = ExtensionManager
						.getExtensionManager()
						.createExtensionImplObjs(
								"/framework/syncHandler");

				// 同步实现类执行同步工作
				for (Object impl : impls) {
					if (impl instanceof IAfterSyncHandler) {
						IAfterSyncHandler h = (IAfterSyncHandler) impl;
						h.afterUpdate(p_updatedObject);
					}
				}
			}
		};
		t.start();
	}

	/**
	 * 触发删除后事件
	 * 
	 * @param p_removedObject
	 */
	private void afterDelete(final Object p_removedObject) {
		Thread t = new Thread() {
			public void run() {
				Object[] impls = ExtensionManager
						.getExtensionManager()
						.createExtensionImplObjs(
								"/framework/syncHandler");

				// 同步实现类执行同步工作
				for (Object impl : impls) {
					if (impl instanceof IAfterSyncHandler) {
						IAfterSyncHandler h = (IAfterSyncHandler) impl;
						h.afterDelete(p_removedObject);
					}
				}
			}
		};
		t.start();
	}
}
