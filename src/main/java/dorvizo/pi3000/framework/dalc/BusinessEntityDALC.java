/*
 * Data access layer for one business entity type that routes writes to the database and keeps the
 * entity cache in step. add, update and delete each run in the same order: write through a fresh
 * DAO, then notify every IAfterSyncHandler found at the /framework/UserExchange extension point,
 * then update the cache when caching applies. Reads go to the cache or to the DAO depending on the
 * isCache checks, whether the cache manager holds the class, and whether the context is a model
 * design client. needQueryTTE is copied onto each DAO built for a read.
 */
package dorvizo.pi3000.framework.dalc;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.archive.base.IAchvDataAccess;
import dorvizo.pi3000.framework.audit.LocalLogManager;
import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.businessentity.BusinessEntityCollection;
import dorvizo.pi3000.framework.businessentity.StandardBusinessEntity;
import dorvizo.pi3000.framework.cache.BusinessEntityCache;
import dorvizo.pi3000.framework.cache.BusinessEntityCacheManager;
import dorvizo.pi3000.framework.cache.IAfterSyncHandler;
import dorvizo.pi3000.framework.dao.BusinessEntityDAO;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.extension.ExtensionManager;
import dorvizo.pi3000.framework.ormapping.CacheConfig;
import dorvizo.pi3000.framework.ormapping.ColumnMapping;
import dorvizo.pi3000.framework.ormapping.Condition;
import dorvizo.pi3000.framework.ormapping.ORMappingHelper;
import dorvizo.pi3000.framework.ormapping.Order;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StaxUtil;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

public class BusinessEntityDALC<T extends BusinessEntity> implements IAchvDataAccess
{
	/**
	 * Used only by the condition-based reads; the per-entity methods build their DAO and look up
	 * the cache from p_entity.getClass() instead.
	 */
	protected Class entityClass;
	/**
	 * Starts false and is passed to the DAO on reads only; writes never forward it.
	 */
	private boolean needQueryTTE;

	public BusinessEntityDALC(Class p_entityClass)
	{
		entityClass = p_entityClass;
		needQueryTTE = false;
	}

	public Class getEntityClass()
	{
		return entityClass;
	}

	public boolean isNeedQueryTTE()
	{
		return needQueryTTE;
	}

	public void setNeedQueryTTE(boolean needQueryTTE)
	{
		this.needQueryTTE = needQueryTTE;
	}

	/**
	 * Enforces the model count limit before inserting. A limit of 0 or less disables the check.
	 * With a limit of 10 and 10 existing entities, 10 <= 10 rejects the add, so at most limit rows
	 * can exist.
	 */
	public void add(T p_entity)
	{
        String modelName=entityClass.getSimpleName();
        // The limit is looked up by the class simple name, so entity classes sharing a simple name
        // share one limit.
        int limit=Platform.getPlatform().getModelLimit(modelName);
        
		//判断数量是否超限
		if (isCache(p_entity) && BusinessEntityCacheManager.getSingleton().contains(p_entity.getClass()))
		{
			BusinessEntityCache<T> cache = BusinessEntityCacheManager.getSingleton().get(p_entity.getClass());
			if (limit>0 && limit<=cache.size())
			{
				throw new MWRuntimeException("[MWError-00001]"+"无法创建新模型元素:"+modelName+",数量超出证书限制");
			}
		}
		else
		{
			// When the type is not cached the count comes from a count query over the whole mapped
			// table instead of the cache size.
			String sql = "select count(1) from " + ORMappingHelper.getTableName(p_entity.getClass());
			DataTable dt = DataAccessServiceFactory.create().executeQuery(sql);
			// The count query returns a single row holding the number of rows in the table.
			if (limit>0 && limit<=((Number) dt.getRow(0).getValue(0)).intValue())
			{
				throw new MWRuntimeException("[MWError-00001]"+"无法创建新模型元素:"+modelName+",数量超出证书限制");
			}
		}
		
		/* 调用DAO把数据更新到数据库 */
		BusinessEntityDAO<T> dao = new BusinessEntityDAO<T>(p_entity.getClass());
		// The database insert happens first, so handlers and the cache only ever see an entity
		// that was already stored.
		dao.add(p_entity);

		/* 执行相关插入后置扩展功能 */
		Object[] impls = ExtensionManager.getExtensionManager().createExtensionImplObjs("/framework/UserExchange");
		for (Object impl : impls)
		{
			if (impl instanceof IAfterSyncHandler)
			{
				IAfterSyncHandler h = (IAfterSyncHandler) impl;
				h.afterAdd(p_entity);
			}
		}

		/* 缓存操作 */
		if (isCache(p_entity) && BusinessEntityCacheManager.getSingleton().contains(p_entity.getClass()))
		{
			try
			{	
				BusinessEntityCache<T> cache = BusinessEntityCacheManager.getSingleton().get(p_entity.getClass());	
				cache.add(p_entity);
			}
			catch (Exception e)
			{
				// The message reports that the row is already in the database but missing from the
				// cache; a cache failure surfaces as this runtime exception rather than being
				// ignored.
				throw new MWRuntimeException(String.format("数据[%1$s]成功插入数据库后，更新缓冲失败，导致不同步。", p_entity.getKey().toString()), e);
			}
		}
		
	}

	/**
	 * Decides caching per instance. It returns false when the cache manager does not hold the
	 * class and true when the class has no CacheConfig. Otherwise it finds the column named by
	 * extOptField, reads that field as XML and checks its IsCache element: empty, missing or "T"
	 * (any case) means cached, any other value, for example "F", means not. If no column matches,
	 * it returns true.
	 */
	private boolean isCache(T p_entity)
	{
		if (!BusinessEntityCacheManager.getSingleton().contains(p_entity.getClass()))
		{
			return false;
		}

		CacheConfig cc = p_entity.getClass().getAnnotation(CacheConfig.class);
		if (cc == null)
		{
			return true;
		}
		else
		{/* 根据实体配置去解析实体Ext_opt属性值获取是否缓存 */
			ConcurrentHashMap<Field, ColumnMapping> mapping = ORMappingHelper.getMemberFieldMapping(p_entity.getClass());
			for (Map.Entry<Field, ColumnMapping> item : mapping.entrySet())
			{
				if (item.getValue().columnName().equalsIgnoreCase(cc.extOptField()))
				{
					String xml = (String) ORMappingHelper.getFieldValue(p_entity, item.getKey());
					String isCache = StaxUtil.getElementValue(xml, "IsCache");
					if (StringUtil.isNullOrEmpty(isCache) || "T".equalsIgnoreCase(isCache))
					{
						return true;
					}
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Class-level variant used by reads that have no instance to inspect: true only when the
	 * manager holds the class and the class has no CacheConfig, so every CacheConfig-annotated
	 * class gives false here.
	 */
	private boolean isCache(Class clz)
	{
		if (!BusinessEntityCacheManager.getSingleton().contains(clz))
		{
			return false;
		}

		CacheConfig cc = (CacheConfig) clz.getAnnotation(CacheConfig.class);
		if (cc == null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Fills p_entity by key and returns whether it was found. On a model design client, a type
	 * that is not cached unconditionally is read straight from the database. In every other case a
	 * managed type is answered from the cache alone, and a cache miss returns false with no
	 * database fallback.
	 */
	public boolean get(T p_entity)
	{
		BusinessEntityDAO<T> dao = new BusinessEntityDAO<T>(p_entity.getClass());
		if (dao instanceof IAchvDataAccess)
		{
			dao.setNeedQueryTTE(isNeedQueryTTE());
		}
		if (!isCache(p_entity.getClass()))
		{
			if(new LocalLogManager().getContext().isModelDesignClient())
			{
				return dao.get(p_entity);
			}
		}
		
		if (BusinessEntityCacheManager.getSingleton().contains(p_entity.getClass()))
		{
			BusinessEntityCache<T> cache = BusinessEntityCacheManager.getSingleton().get(p_entity.getClass());
			if (!cache.contains(p_entity))
			{
				return false;
			}
			return cache.get(p_entity);
		}
		else
		{
			return dao.get(p_entity);
		}
	}

	public BusinessEntityCollection get(Condition p_condition, Order... p_orders)
	{
		// The cache is used when the type is cached unconditionally, or whenever the caller is not
		// a model design client and the manager holds the class; otherwise the query goes to the
		// DAO.
		if (isCache(entityClass) || !(new LocalLogManager().getContext().isModelDesignClient()))
		{
			if (BusinessEntityCacheManager.getSingleton().contains(entityClass))
			{
				BusinessEntityCache<T> cache = BusinessEntityCacheManager.getSingleton().get(entityClass);
				return cache.get(p_condition, p_orders);
			}
		}
		BusinessEntityDAO<T> dao = new BusinessEntityDAO<T>(entityClass);
		if (dao instanceof IAchvDataAccess)
		{
			dao.setNeedQueryTTE(isNeedQueryTTE());
		}
		return dao.get(p_condition, p_orders);
	}

	public BusinessEntityCollection get(Condition p_condition)
	{
		return get(p_condition, new Order[0]);
	}

	/**
	 * Passes a null condition with the given ordering through the same cache-or-DAO choice as the
	 * condition query.
	 */
	public BusinessEntityCollection getAll(Order... p_orders)
	{
		return get(null, p_orders);
	}

	/**
	 * For StandardBusinessEntity, the last modify time is set to now when the per-thread flag in
	 * UpdateContext is on, which is its default. When the flag is off, the caller's timestamp is
	 * kept and only a null one is filled in.
	 */
	public void update(T p_entity)
	{
		/* 如果是StandardBusinessEntity类型，则直接填上最后修改时间 */
		if (p_entity instanceof StandardBusinessEntity)
		{
			StandardBusinessEntity st = (StandardBusinessEntity) p_entity;
			if (new UpdateContext().isUpdateLastModify())
			{
				st.setLastModifyTime(new Timestamp(new java.util.Date().getTime()));
			}
			else
			{
				if (st.getLastModifyTime() == null)
				{
					st.setLastModifyTime(new Timestamp(new java.util.Date().getTime()));
				}
			}
		}

		/* 调用DAO把数据更新到数据库 */
		BusinessEntityDAO<T> dao = new BusinessEntityDAO<T>(p_entity.getClass());
		dao.update(p_entity);

		/* 执行相关更新后置扩展功能 */
		Object[] impls = ExtensionManager.getExtensionManager().createExtensionImplObjs("/framework/UserExchange");
		for (Object impl : impls)
		{
			if (impl instanceof IAfterSyncHandler)
			{
				IAfterSyncHandler h = (IAfterSyncHandler) impl;
				h.afterUpdate(p_entity);
			}
		}

		/* 缓存操作 */
		if (isCache(p_entity) && BusinessEntityCacheManager.getSingleton().contains(p_entity.getClass()))
		{
			try
			{	
				BusinessEntityCache<T> cache = BusinessEntityCacheManager.getSingleton().get(p_entity.getClass());	
				cache.update(p_entity);			
			}
			catch (Exception e)
			{
				throw new MWRuntimeException(String.format("数据[%1$s]成功更新至数据库后，更新缓冲失败，导致不同步。", p_entity.getKey().toString()), e);
			}
		}
	}

	/**
	 * No modification-time or model-limit handling applies here; the database delete, the handlers
	 * and the cache removal follow the same order as add.
	 */
	public void delete(T p_entity)
	{

		/* 调用DAO把数据更新到数据库 */
		BusinessEntityDAO<T> dao = new BusinessEntityDAO<T>(p_entity.getClass());
		dao.delete(p_entity);

		/* 执行相关删除后置扩展功能 */
		Object[] impls = ExtensionManager.getExtensionManager().createExtensionImplObjs("/framework/UserExchange");
		for (Object impl : impls)
		{
			if (impl instanceof IAfterSyncHandler)
			{
				IAfterSyncHandler h = (IAfterSyncHandler) impl;
				h.afterDelete(p_entity);
			}
		}

		/* 缓存操作 */
		if (isCache(p_entity) && BusinessEntityCacheManager.getSingleton().contains(p_entity.getClass()))
		{
			try
			{	
				BusinessEntityCache<T> cache = BusinessEntityCacheManager.getSingleton().get(p_entity.getClass());	
				cache.delete(p_entity);	
			}
			catch (Exception e)
			{
				throw new MWRuntimeException(String.format("数据[%1$s]成功删除自数据库后，更新缓冲失败，导致不同步。", p_entity.getKey().toString()), e);
			}
		}
	}
	
	
	/**
	 * Records a deletion in MWT_IS_DELMODEL, but only for classes marked LogModelDelete and only
	 * when the global config row Global.RecordModelDelete holds "true" in any case; a missing row
	 * means no record.
	 */
	private void logDeleteModel(T p_entity)
	{	
		if (p_entity.getClass().getAnnotation(LogModelDelete.class) == null)
		{
			return;
		}		
		/* 查询是否存在记录全局配置值 */
		IDataAccessService ds = DataAccessServiceFactory.create();
		String sql = "select GLBCFG_VALUE from " + Platform.getPlatform().getModelSchema() + ".MWT_IS_GLBCFG where GLBCFG_KEY='Global.RecordModelDelete'";
		DataTable dt = ds.executeQuery(sql);
		if (dt.getRows().size() == 0)
		{
			return;
		}
		String logDel = (String) dt.getRow(0).getValue("GLBCFG_VALUE");
		if (!StringUtil.equalsIgnoreCase("true", logDel))
		{
			return;
		}

		String key = p_entity.getKey().getKeyStringMap();
		String type = p_entity.getClass().getSimpleName();
		XmlRpcSerializable xs = p_entity.getClass().getAnnotation(XmlRpcSerializable.class);
		// The subsystem is the part of the XmlRpcSerializable alias before the dot, so an alias of
		// "framework.ModelSnapShot" gives "framework".
		String subSys = StringUtil.substringBefore(xs.alias(), ".");

		Timestamp delTime = new Timestamp(System.currentTimeMillis());
		sql = "insert into " + Platform.getPlatform().getModelSchema() + ".MWT_IS_DELMODEL(model_key,model_type,MODEL_DELTIME,model_subsys) values(?,?,?,?)";
		// Parameters are bound by position, so they must be added in the same order as the four
		// placeholders: key, type, time, subsystem.
		DataParameterCollection dps = new DataParameterCollection();
		DataParameter p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(key);
		dps.add(p);
		p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(type);
		dps.add(p);
		p = new DataParameter();
		p.setDataType(Types.TIMESTAMP);
		p.setValue(delTime);
		dps.add(p);
		p = new DataParameter();
		p.setDataType(Types.VARCHAR);
		p.setValue(subSys);
		dps.add(p);
		try
		{
			ds.executeNonQuery(sql, dps);
		}
		catch (Exception e)
		{
			// A failed insert is only logged, so the deletion record is best effort and does not
			// stop the caller.
			Platform.getPlatform().getLogger().error("添加删除" + type + "记录出错！", e);
		}
	}	

	/**
	 * Removes the entity from the cache without touching the database or the handlers, and skips
	 * the per-instance isCache check, so it acts whenever the manager holds the class.
	 */
	public void deleteCache(T p_entity)
	{
		if (BusinessEntityCacheManager.getSingleton().contains(p_entity.getClass()))
		{
			try
			{	
				BusinessEntityCache<T> cache = BusinessEntityCacheManager.getSingleton().get(p_entity.getClass());	
				cache.delete(p_entity);	
			}
			catch (Exception e)
			{
				throw new MWRuntimeException(String.format("数据[%1$s]成功删除自数据库后，更新缓冲失败，导致不同步。", p_entity.getKey().toString()), e);
			}
		}
	}
	
}
