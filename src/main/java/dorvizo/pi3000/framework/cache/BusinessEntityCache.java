package dorvizo.pi3000.framework.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.businessentity.BusinessEntityCollection;
import dorvizo.pi3000.framework.businessentity.BusinessEntityKey;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataRowCollection;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.extension.ExtensionManager;
import dorvizo.pi3000.framework.ormapping.Condition;
import dorvizo.pi3000.framework.ormapping.Order;
import dorvizo.pi3000.framework.platform.Platform;

/**
 * 业务实体对象缓冲池类使用说明：<br/>
 * 1、通常由缓冲管理器创建缓冲池，自定义的业务实体不应直接实例化缓冲池对象。<br/>
 * 2、缓冲池使用ConcurrentHashMap类管理业务实体对象的存取，并通过读写锁保护内部数据表格。<br/>
 * 3、在集群下，添加、更新、删除业务实体对象时会通过缓冲同步器同步到其他服务器。
 * 
 * @param <T>
 *            业务实体对象类型，必须为继承自BusinessEntity类
 */
public class BusinessEntityCache<T extends BusinessEntity> {
	/**
	 * 缓存对应的类型
	 */
	protected Class entityClass;

	/**
	 * 并发缓存对象
	 */
	protected ConcurrentHashMap<BusinessEntityKey, DataRow> cache;

	/**
	 * 读写锁，保证缓存的内部数据同步。
	 */
	private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock(false);
	/**
	 * Reads share the lock while add, update and delete take it alone; innerDataTable rows and the
	 * cache map are only changed under the write lock.
	 */
	private final Lock r = rwl.readLock();
	private final Lock w = rwl.writeLock();

	/**
	 * 缓存原始数据表格
	 */
	protected DataTable innerDataTable;

	/**
	 * 验证缓冲池是否已经完成初始化，如未完成则抛出异常
	 */
	protected void validateCache() {
		// A null map marks the uninitialized state: before initialize() and after clear().
		if (cache == null) {
			throw new MWRuntimeException(String.format(
					"业务实体[%1$s]的缓冲尚未初始化。", entityClass.getName()));
		}
	}

	/**
	 * 向缓冲中添加业务实体对象，注意，不会判定缓冲中是否已存在该对象
	 * 
	 * @param p_entity
	 */
	protected void internalAdd(T p_entity) {
		// Does not check for an existing key; adding twice appends a second row, and the map then
		// points only at the newer one while the older stays in the table and shows up in
		// condition queries.
		validateCache();
		w.lock();
		try {
			DataRow row = innerDataTable.appendRow();
			p_entity.fillDataRow(row);
			cache.put(p_entity.getKey(), row);
		} finally {
			w.unlock();
		}
	}

	/**
	 * 更新缓冲中的业务实体对象
	 * 
	 * @param p_entity
	 */
	protected void internalUpdate(T p_entity) {
		validateCache();
		BusinessEntityKey key = p_entity.getKey();
		// The existence check runs outside the lock, so a concurrent delete between the check and
		// the write can leave cache.get returning null inside the locked block; that is reported
		// as a missing key.
		if (contains(key)) {
			w.lock();
			try {
				// Writes into the same DataRow held by the table, so condition queries see the new
				// values without re-indexing.
				DataRow row = cache.get(key);
				if (row == null)
					throw new MWRuntimeException(String.format("更新业务实体缓冲[键为：%1$s]时发现该业务实体对象不存在于缓冲中。", key.toString()));
				p_entity.fillDataRow(row);
			} finally {
				w.unlock();
			}
		} else {
			throw new MWRuntimeException(
					String.format(
							"更新业务实体缓冲[键为：%1$s]时发现该业务实体对象不存在于缓冲中。",
							key.toString()));
		}
	}

	/**
	 * 删除一个缓冲中的业务实体对象。
	 * 
	 * @param p_entityKey
	 *            业务实体键对象
	 */
	protected void internalDelete(BusinessEntityKey p_entityKey) {
		validateCache();
		if (contains(p_entityKey)) {
			w.lock();
			try {
				DataRow row = cache.get(p_entityKey);
				// The row is removed from the table before the map entry so that both stay
				// consistent under the same write lock.
				innerDataTable.getRows().remove(row);
				cache.remove(p_entityKey);
			} finally {
				w.unlock();
			}
		} else {
			throw new MWRuntimeException(String.format(
					"移除业务实体[键为：%1$s]时发现该业务实体对象不存在于缓冲中。",
					p_entityKey.toString()));
		}
	}

	/**
	 * 构造一个业务实体对象的缓冲池对象。
	 * 
	 * @param p_entityClass
	 *            业务实体对象的类型
	 */
	public BusinessEntityCache(Class p_entityClass) {
		entityClass = p_entityClass;
	}

	/**
	 * 获取缓存的业务实体对象的类型
	 * 
	 * @return
	 */
	public Class getEntityClass() {
		return entityClass;
	}

	/**
	 * 初始化缓冲池对象，一般由BusinessEntityCacheManager进行调用
	 * 
	 * @param p_dt
	 */
	public void initialize(DataTable p_dt) {
		innerDataTable = p_dt;
		// Every row is keyed by a key built from the row itself; rows yielding equal keys collapse
		// to the last one in the map while all stay in the table.
		this.cache = new ConcurrentHashMap<BusinessEntityKey, DataRow>();
		for (DataRow dataRow : innerDataTable.getRows()) {
			this.cache.put(new BusinessEntityKey(entityClass, dataRow), dataRow);
		}
	}

	/**
	 * 清空缓冲池，并会将缓冲池设置为未被初始化的状态（类似于新new出来的对象）
	 */
	public void clear() {
		// Afterwards cache is null, so every method that validates throws until initialize() is
		// called again; the table object is kept, only emptied. A pool never initialized has
		// nothing to clear.
		if (this.cache == null)
			return;
		this.cache.clear();
		this.cache = null;
		this.innerDataTable.getRows().clear();
	}

	/**
	 * 向缓冲中添加一个业务实体对象
	 * 
	 * @param p_entity
	 *            业务实体对象
	 */
	public void add(T p_entity) {
		internalAdd(p_entity);
		// Sync to other servers happens only after the local add succeeds; if internalAdd throws,
		// nothing is sent and no handlers run.
		if (Platform.getPlatform().isCluster()) {
			Platform.getPlatform().getCacheSynchronizer().addObject(p_entity);
		}
		afterAdd(p_entity);
	}

	/**
	 * Used when applying changes received from other servers, so they are not broadcast back
	 * again.
	 */
	void addWithoutCacheSync(T p_entity) {
		internalAdd(p_entity);
	}

	/**
	 * 从缓冲中获取某业务实体对象
	 * 
	 * @param p_entityKey
	 *            业务实体对象键
	 * @return 如果p_entityKey在缓冲池中存在，返回该业务实体对象，否则返回null
	 */
	public T get(BusinessEntityKey p_entityKey) {
		validateCache();
		if (contains(p_entityKey)) {
			r.lock();
			try {
				// Each call builds a fresh instance from the row, so callers never hold the cached
				// row itself; entityClass needs a public no-argument constructor. A row deleted
				// since the check above gives null.
				DataRow row = cache.get(p_entityKey);
				if (row == null)
					return null;
				T entity = (T) entityClass.newInstance();
				entity.fromDataRow(row);
				return entity;
			} catch (Exception e) {
				throw new MWRuntimeException(String.format("业务实体[%1$s]实例化失败。",
						entityClass.getName()), e);
			} finally {
				r.unlock();
			}
		} else {
			return null;
		}
	}

	/**
	 * 从缓冲中获取某业务实体对象
	 * 
	 * @param p_entity
	 *            指定的业务实体对象
	 * @return 如果p_entity在缓冲池中存在，将从缓冲中获取该业务实体对象并覆盖在p_entity并将p_entity属性值全部覆盖，并返回true，否则不改变p_entity的属性值并返回false
	 */
	public boolean get(T p_entity) {
		validateCache();
		BusinessEntityKey key = p_entity.getKey();
		if (contains(key)) {
			r.lock();
			try {
				DataRow row = cache.get(key);
				if (row == null)
					return false;
				p_entity.fromDataRow(row);
				return true;
			} finally {
				r.unlock();
			}
		} else {
			return false;
		}
	}

	/**
	 * 获取满足条件的业务实体对象集合
	 * 
	 * @param p_condition
	 *            条件
	 * @param p_orders
	 *            顺序（用于对返回的实体对象集合进行排序）
	 * @return 返回满足p_condition条件的业务实体对象集合
	 */
	public BusinessEntityCollection get(Condition p_condition, Order... p_orders) {
		validateCache();
		r.lock();
		BusinessEntityCollection entities = new BusinessEntityCollection();
		DataRowCollection rows = null;
		try {
			// Only selection runs under the read lock; the entities are built after unlocking from
			// the returned rows, which a concurrent update may still change.
			rows = innerDataTable.select(p_condition, p_orders);
		} finally {
			r.unlock();
		}
		for (DataRow row : rows) {
			try {
				T entity = (T) entityClass.newInstance();
				entity.fromDataRow(row);
				entities.add(entity);
			} catch (Exception e) {
				throw new MWRuntimeException(String.format("业务实体[%1$s]实例化失败。",
						entityClass.getName()), e);
			}
		}
		return entities;
	}

	public BusinessEntityCollection get(Condition condition) {
		return get(condition, new Order[] {});
	}

	/**
	 * 更新缓冲中的某业务实体对象
	 * 
	 * @param p_entity
	 *            业务实体对象
	 * @exception 当且仅当p_entity在缓冲中不存在时，若触发更新操作，将会触发异常
	 */
	public void update(T p_entity) {
		internalUpdate(p_entity);
		if (Platform.getPlatform().isCluster()) {
			BusinessEntityKey key = p_entity.getKey();
			// Rechecked because another thread may have deleted the entity after internalUpdate;
			// in that case no update is broadcast.
			if (contains(key)) {
				Platform.getPlatform().getCacheSynchronizer()
						.updateObject(p_entity);
			}
		}
		afterUpdate(p_entity);
	}

	void updateWithoutCacheSync(T p_entity) {
		internalUpdate(p_entity);
	}

	/**
	 * 删除一个缓冲中的业务实体对象。
	 * 
	 * @param p_entityKey
	 *            业务实体键对象
	 */
	public void delete(BusinessEntityKey p_entityKey) {
		// Unlike delete(T), this overload neither syncs to the cluster nor fires afterDelete
		// handlers.
		internalDelete(p_entityKey);
	}

	/**
	 * 删除一个缓冲中的业务实体对象。
	 * 
	 * @param p_entity
	 *            业务实体对象
	 * @exception 当且仅当p_entity在缓冲中不存在时，若触发删除操作，将会触发异常
	 */
	public void delete(T p_entity) {
		delete(p_entity.getKey());
		if (Platform.getPlatform().isCluster()) {
			Platform.getPlatform().getCacheSynchronizer()
					.removeObject(p_entity);
		}
		afterDelete(p_entity);
	}

	void deleteWithoutCacheSync(T p_entity) {
		internalDelete(p_entity.getKey());
	}

	/**
	 * 判断缓冲中是否存在某个业务实体对象
	 * 
	 * @param p_entityKey
	 *            业务实体对象键
	 * @return
	 */
	public boolean contains(BusinessEntityKey p_entityKey) {
		validateCache();
		return cache.containsKey(p_entityKey);
	}

	/**
	 * 判断缓冲中是否存在某个业务实体对象
	 * 
	 * @param p_entity
	 *            业务实体对象
	 * @return
	 */
	public boolean contains(T p_entity) {
		return contains(p_entity.getKey());
	}

	/**
	 * 获取缓冲中所有业务实体的对象个数
	 * 
	 * @return
	 */
	public int size() {
		validateCache();
		return cache.size();
	}

	/**
	 * 触发添加后事件
	 * 
	 * @param p_addedObject
	 */
	private void afterAdd(Object p_addedObject) {
		// Handler objects are created anew on every call and run on the caller's thread; a handler
		// exception reaches the caller after the cache has already changed.
		Object[] impls = ExtensionManager.getExtensionManager()
				.createExtensionImplObjs("/framework/syncHandler");

		// 同步实现类执行同步工作
		for (Object impl : impls) {
			if (impl instanceof IAfterSyncHandler) {
				IAfterSyncHandler h = (IAfterSyncHandler) impl;
				h.afterAdd(p_addedObject);
			}
		}
	}

	/**
	 * 触发更新后事件
	 * 
	 * @param p_updatedObject
	 */
	private void afterUpdate(Object p_updatedObject) {
		Object[] impls = ExtensionManager.getExtensionManager()
				.createExtensionImplObjs("/framework/syncHandler");

		// 同步实现类执行同步工作
		for (Object impl : impls) {
			if (impl instanceof IAfterSyncHandler) {
				IAfterSyncHandler h = (IAfterSyncHandler) impl;
				h.afterUpdate(p_updatedObject);
			}
		}
	}

	/**
	 * 触发删除后事件
	 * 
	 * @param p_removedObject
	 */
	private void afterDelete(Object p_removedObject) {
		Object[] impls = ExtensionManager.getExtensionManager()
				.createExtensionImplObjs("/framework/syncHandler");

		// 同步实现类执行同步工作
		for (Object impl : impls) {
			if (impl instanceof IAfterSyncHandler) {
				IAfterSyncHandler h = (IAfterSyncHandler) impl;
				h.afterDelete(p_removedObject);
			}
		}
	}
}
