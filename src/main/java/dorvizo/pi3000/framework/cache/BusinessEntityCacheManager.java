/*
 * Keeps one BusinessEntityCache per registered entity class and runs their shared lifecycle.
 * register adds empty pools, initializeAll fills each one from its own loader or from a select-all
 * query, and get hands pools out only while the shared state is Initialized. cachesState is the
 * single gate every reader checks; it moves from UnInitialize to Initializing and then to
 * Initialized or InitializeFailed. reloadCache rebuilds the pools for the same set of classes.
 * After a successful load, extension handlers are notified and, in a cluster, the cache
 * synchronizer is started.
 */
package dorvizo.pi3000.framework.cache;

import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.extension.ExtensionManager;
import dorvizo.pi3000.framework.ormapping.CacheConfig;
import dorvizo.pi3000.framework.ormapping.ORMappingHelper;
import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;
import dorvizo.pi3000.framework.utility.StaxUtil;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * 业务实体对象缓冲管理器，注意其为单例对象，应由SingletonObjectFactory统一进行创建。
 * 
 */
public class BusinessEntityCacheManager implements ISingletonObject {
	/**
	 * Returns the instance held by SingletonObjectFactory; pools registered on any other instance
	 * of this class are not visible through it.
	 */
	public static BusinessEntityCacheManager getSingleton() {
		return (BusinessEntityCacheManager) SingletonObjectFactory
				.getInstance(BusinessEntityCacheManager.class);
	}

	/**
	 * 缓存池集合对象
	 */
	private ConcurrentHashMap<Class, BusinessEntityCache> caches;

	/**
	 * 缓存当前初始化状态。
	 */
	private CacheState cachesState;

	/**
	 * 构造一个缓冲管理器对象
	 */
	public BusinessEntityCacheManager() {
		caches = new ConcurrentHashMap<Class, BusinessEntityCache>();
		cachesState = CacheState.UnInitialize;
	}

	/**
	 * 向缓冲管理器中注册一个基于某个业务实体对象的缓冲池对象
	 * 
	 * @param p_cacheClass
	 *            业务实体对象的类型
	 */
	public void register(Class p_cacheClass) {
		// A second registration of the same class throws instead of replacing the pool, so a
		// loaded pool is not silently swapped for an empty one.
		if (contains(p_cacheClass))
			throw new MWRuntimeException(String.format(
					"不能重复注册类型[%1$s]相同的业务实体缓冲池对象。",
					p_cacheClass.getName()));

		@SuppressWarnings("unchecked")
		BusinessEntityCache cache = new BusinessEntityCache(p_cacheClass);

		caches.put(p_cacheClass, cache);
	}

	/**
	 * 将一个指定的缓冲对象移除
	 * 
	 * @param p_cacheClass
	 */
	public void unRegister(Class p_cacheClass) {
		// Unregistering an unknown class does nothing; clearing first also returns the pool to its
		// uninitialized state for any caller still holding it.
		if (contains(p_cacheClass)) {
			// 清空缓冲
			caches.get(p_cacheClass).clear();

			// 移除
			caches.remove(p_cacheClass);
		}
	}

	/**
	 * 判断是否已经注册某种类型的缓冲池。
	 * 
	 * @param p_cacheClass
	 */
	public boolean contains(Class p_cacheClass) {
		return caches.containsKey(p_cacheClass);
	}

	/**
	 * 判断p_cacheClass是否就是p_interface或直接实现了p_interface。
	 * 
	 * @param p_cacheClass
	 * @param p_interface
	 * @return
	 */
	private boolean isInterface(Class p_cacheClass, Class p_interface) {
		// Only the class itself or its directly declared interfaces count; an interface inherited
		// from a superclass or through another interface is not found, so such a class takes the
		// query path in initialize.
		if (p_cacheClass == p_interface)
			return true;

		Class[] interfaces = p_cacheClass.getInterfaces();

		if (interfaces == null || interfaces.length == 0)
			return false;

		for (Class clz : interfaces) {
			if (clz == p_interface)
				return true;
		}

		return false;
	}

	private void checkModelLimit(Class p_cacheClass, DataTable dt) {
		String modelName = p_cacheClass.getSimpleName();
		int limit = Platform.getPlatform().getModelLimit(modelName);
		// A limit of zero or less means no limit; otherwise only a row count above it fails, e.g.
		// limit 100 accepts 100 rows and rejects 101.
		if (limit > 0 && limit < dt.getRows().size()) {
			throw new MWRuntimeException("无法加载缓存:" + modelName + "数量超出证书限制");
		}
	}

	/**
	 * 初始化某个业务实体缓存，若未进行注册，这什么都不做。
	 * 
	 * @param p_cacheClass
	 * @throws Exception
	 */
	public void initialize(Class p_cacheClass) throws Exception {
		// Unregistered classes are ignored. A class that directly implements ICacheDataLoader is
		// instantiated through its no-argument constructor and supplies its own table; any other
		// class is loaded with its select-all statement.
		BusinessEntityCache cache = caches.get(p_cacheClass);
		if (cache != null) {
			if (isInterface(p_cacheClass, ICacheDataLoader.class)) {
				ICacheDataLoader loader = (ICacheDataLoader) p_cacheClass
						.newInstance();
				DataTable dt = loader.load();
				checkModelLimit(p_cacheClass, dt);
				cache.initialize(dt);
			} else {
				IDataAccessService das = DataAccessServiceFactory.create();
				DataTable dt = das.executeQuery(ORMappingHelper
						.getSelectAllStatement(p_cacheClass));

				CacheConfig cc = (CacheConfig) p_cacheClass
						.getAnnotation(CacheConfig.class);
				if (cc == null) {
					checkModelLimit(p_cacheClass, dt);
					cache.initialize(dt);// 全量缓存
				} else {
					String fname = cc.extOptField();// 扩展选项字段
					if (!StringUtil.isNullOrEmpty(fname) && dt.containsColumn(fname)) {
						// Walks backwards so removing row i does not shift rows still to be
						// visited. A row is dropped only when its IsCache value is non-empty and
						// not T: F is dropped, while T or a missing element keeps the row. The
						// limit check runs after this filtering.
						for (int i = dt.getRows().size() - 1; i >= 0; i--) {
							// 过滤不需要缓存数据
							String isCache = StaxUtil.getElementValue((String)dt.getRow(i).getValue(fname), "IsCache");
							if(!StringUtil.isNullOrEmpty(isCache)
									&&!StringUtil.equals("T",isCache)){
								dt.getRows().remove(i);
							}
						}
						checkModelLimit(p_cacheClass, dt);
						cache.initialize(dt);
					} else {
						// With no extension field name, or a result lacking that column, the whole
						// result is cached as in the unannotated case.
						checkModelLimit(p_cacheClass, dt);
						cache.initialize(dt);
					}
				}
			}
		}
	}

	/**
	 * 初始化所有已经注册过的缓冲池。
	 */
	public void initializeAll() {
		// While Initializing, get throws for every class, so no half-filled pool is handed out.
		cachesState = CacheState.Initializing;

		// 初始化所有缓冲池
		try {
			// Pools load one at a time; a failure stops the loop, leaves earlier pools filled,
			// sets InitializeFailed and rethrows wrapped.
			for (Class cacheClass : caches.keySet()) {
				initialize(cacheClass);
			}
		} catch (Exception e) {
			cachesState = CacheState.InitializeFailed;

			throw new MWRuntimeException("缓冲初始化失败。", e);
		}
		cachesState = CacheState.Initialized;

		// 加载后事件处理
		try {
			// Handler failures are only logged, so the state stays Initialized and the cluster
			// synchronizer still starts.
			afterCached();
		} catch (Exception e) {
			Platform.getPlatform().getLogger()
					.error("缓存加载之后事件处理失败：", e);
		}

		if (Platform.getPlatform().isCluster()) {
			Platform.getPlatform().getCacheSynchronizer().start();
		}
	}

	/**
	 * 获取指定类型的缓冲池.
	 * 
	 * @param p_cacheClass
	 *            业务实体对象类型。
	 */
	@SuppressWarnings("unchecked")
	public <T extends BusinessEntity> BusinessEntityCache<T> get(
			Class p_cacheClass) {
		// Once initialized, an unregistered class yields null rather than an exception.
		if (cachesState == CacheState.Initialized) {
			return caches.get(p_cacheClass);
		} else {
			throw new MWRuntimeException(
					String.format("无法获取[%1$s]的缓冲池对象，因为缓冲尚未初始化。",
							p_cacheClass.getName()));
		}
	}

	/**
	 * 获取当前缓冲池状态。
	 * 
	 * @return
	 */
	public CacheState getCacheState() {
		return this.cachesState;
	}

	public CacheState reloadCache() {
		// A reload already in progress makes this a no-op returning Initializing; the check and
		// the set are one step, so of two concurrent calls only one proceeds.
		synchronized (this) {
			if (cachesState == CacheState.Initializing) {
				return cachesState;
			}

			cachesState = CacheState.Initializing;
		}

		// The class set is copied before caches is cleared, so the same classes are re-registered
		// with fresh empty pools. The old pool objects are dropped without being cleared, so a
		// caller still holding one keeps its old rows.
		Enumeration<Class> keys = caches.keys();
		Class[] clss = new Class[caches.size()];
		int i = 0;
		while (keys.hasMoreElements()) {
			clss[i++] = keys.nextElement();
		}
		// 重新加载之前事件处理
		try {
			beforeReloadCache();
		} catch (Exception e) {
			Platform.getPlatform().getLogger()
					.error("缓存重载事件处理失败：", e);
		}

		caches.clear();
		for (Class c : clss) {
			register(c);
		}

		initializeAll();

		return cachesState;
	}

	/**
	 * 缓存加载后事件处理
	 */
	private void afterCached() {
		if (cachesState == CacheState.Initialized) {
			Object[] impls = ExtensionManager.getExtensionManager()
					.createExtensionImplObjs("/framework/cacheEventHandler");

			// 调用缓存事件处理实现类
			for (Object impl : impls) {
				if (impl instanceof CacheEventHandler) {
					CacheEventHandler h = (CacheEventHandler) impl;
					h.afterCached();
				}
			}
		}
	}

	/**
	 * 缓存重载之前事件处理
	 */
	private void beforeReloadCache() {
		Object[] impls = ExtensionManager.getExtensionManager()
				.createExtensionImplObjs("/framework/cacheEventHandler");

		// 调用缓存事件处理实现类
		for (Object impl : impls) {
			if (impl instanceof CacheEventHandler) {
				CacheEventHandler h = (CacheEventHandler) impl;
				h.beforeReloadCache();
			}
		}
	}

	public int getCacheSize() {
		int size = 0;
		for (Map.Entry<Class, BusinessEntityCache> entry : caches.entrySet()) {
			size += entry.getValue().cache.size();
		}
		return size;
	}

	/**
	 * Drops every pool without clearing it and resets the state, so get throws until initializeAll
	 * runs again.
	 */
	public void unLoadAll() {
		caches.clear();
		cachesState = CacheState.UnInitialize;
	}

	/**
	 * Nothing is loaded when the singleton is created; loading is left to initializeAll or
	 * reloadCache.
	 */
	@Override
	public void load() {
		// do nothing
	}

	@Override
	public void unload() {
		unLoadAll();
	}
}
