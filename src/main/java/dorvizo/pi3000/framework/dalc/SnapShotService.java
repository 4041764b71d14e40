/*
 * Builds and compares key snapshots of an entity table for XML-RPC clients. getSnapShot resolves
 * an alias to an entity class, selects only the name and primary key columns through getSnapSql,
 * and collects each row's key string plus its name. checkSnapShot takes that result and compares
 * it with the client's keys. For composite keys it replaces the names with descriptions of
 * referenced entities, built by getForeignEntity and parseEntityName.
 */
package dorvizo.pi3000.framework.dalc;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.businessentity.BusinessEntityCollection;
import dorvizo.pi3000.framework.businessentity.StandardBusinessEntity;
import dorvizo.pi3000.framework.cache.BusinessEntityService;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.ormapping.ColumnMapping;
import dorvizo.pi3000.framework.ormapping.ORMappingHelper;
import dorvizo.pi3000.framework.service.BusinessInvokeResult;
import dorvizo.pi3000.framework.utility.StringCollection;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcDescription;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcMethod;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 快照服务
 * 
 */
public class SnapShotService
{
	@XmlRpcMethod(alias = "framework.SnapShotService.getSnapShot")
	public BusinessInvokeResult getSnapShot(String p_alias)
	{
		BusinessInvokeResult result = new BusinessInvokeResult();
		IDataAccessService ds = DataAccessServiceFactory.create();

		Class clz = XmlRpcDescription.getCurrent().getType(p_alias);
		String sql = getSnapSql(clz);
		DataTable dt = ds.executeQuery(sql);

		ModelSnapShot sp = new ModelSnapShot();
		sp.setAlias(p_alias);
		StringCollection sc = new StringCollection();
		StringCollection scNames = new StringCollection();
		try
		{
			for (DataRow row : dt.getRows())
			{
				// A fresh instance per row is filled from the partial row only so its key string
				// and name can be read.
				BusinessEntity entity = (BusinessEntity) clz.newInstance();
				entity.fromDataRow(row);
				sc.add(entity.getKey().getKeyStringMap());
				//如果是标准类型则获取名称，如果不是则赋值为空
				if (entity instanceof StandardBusinessEntity)
				{
					scNames.add(((StandardBusinessEntity) entity).getName());
				}
				else
				{
					scNames.add("");
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while reading rows gives an unsuccessful result with a hint and no
			// snapshot value.
			result.setSuccessful(false);
			result.setResultHint("生成快照出错：" + e.toString());
			return result;
		}

		sp.setEntityKeys(sc);
		sp.setEntityNames(scNames);
		result.setSuccessful(true);
		result.setResultValue(sp);
		return result;
	}

	/**
	 * Builds a query over the name column, present only for StandardBusinessEntity, followed by
	 * the primary key columns, then drops the trailing comma. With name column NAME and key ID it
	 * gives "select NAME,ID from <table>". Any exception, including an empty column list, leaves
	 * the result null.
	 */
	public String getSnapSql(Class p_clz)
	{
		String selectStr = "";
		String sql = null;
		try
		{
			BusinessEntity entity = (BusinessEntity) p_clz.newInstance();
			//StandardBusinessEntity拿name属性
			if (entity instanceof StandardBusinessEntity)
			{
				ConcurrentHashMap<Field, ColumnMapping> persistFieldsNoPk = ORMappingHelper.getPersistFieldMappingWithoutPK(p_clz);
				Iterator<Map.Entry<Field, ColumnMapping>> iter = persistFieldsNoPk.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry<Field, ColumnMapping> entry = iter.next();
					if (entry.getKey().getName().equals("name"))
					{
						selectStr = entry.getValue().columnName() + ",";
						break;
					}
				}
			}

			ConcurrentHashMap<Field, ColumnMapping> pfs = ORMappingHelper.getPrimaryMemberFieldMapping(p_clz);
			for (Map.Entry<Field, ColumnMapping> entry : pfs.entrySet())
			{
				selectStr += entry.getValue().columnName() + ",";
			}

			selectStr = selectStr.substring(0, selectStr.length() - 1);
			sql = String.format("select %s from %s", selectStr, ORMappingHelper.getTableName(p_clz));
		}
		catch (Exception ex)
		{

		}
		return sql;
	}

	@XmlRpcMethod(alias = "framework.SnapShotService.checkSnapShot")
	public BusinessInvokeResult checkSnapShot(String p_alias, StringCollection p_keys)
	{
		// Leaves entityKeys holding only rows the client lacks, and entityNew holding client keys
		// the table lacks. With table keys {1,2,3} and client keys {2,4}, entityNew is {4} and
		// entityKeys is {1,3}.
		BusinessInvokeResult result = getSnapShot(p_alias);
		if (!result.isSuccessful())
		{
			return result;
		}
		ModelSnapShot sp = (ModelSnapShot) result.getResultValue();

		StringCollection sc = sp.getEntityKeys();

		StringCollection newEntities = new StringCollection();
		for (String id : p_keys)
		{
			if (!sc.contains(id))
			{
				newEntities.add(id);
			}
		}
		sp.setEntityNew(newEntities);

		// Iterating backwards keeps indexes stable while removing, so keys and names stay aligned.
		for(int i=sc.size()-1;i>=0;i--)
		{
			String key = sc.get(i);
			if (p_keys.contains(key))
			{
				sc.remove(i);
				sp.getEntityNames().remove(i);
			}
		}

		// A key counts as composite only when the first client key contains a comma after position
		// 0; an empty key list never does.
		boolean compositeKey = p_keys.size() > 0 && p_keys.get(0).indexOf(",") > 0;

		if (compositeKey)
		{
			for (int i = 0; i < sp.getEntityKeys().size(); i++)
			{
				sp.getEntityNames().set(i, parseEntityName(getForeignEntity(p_alias, sp.getEntityKeys().get(i))));
			}
		}

		result.setSuccessful(true);
		result.setResultValue(sp);
		return result;
	}

	/**
	 * Produces "alias=name," for each entity, trailing comma included, and casts every entity to
	 * StandardBusinessEntity.
	 */
	public String parseEntityName(BusinessEntityCollection entities)
	{
		StringBuffer buf = new StringBuffer();
		for (BusinessEntity entity : entities)
		{
			buf.append(entity.getClass().getAnnotation(XmlRpcSerializable.class).alias()).append("=")
					.append(((StandardBusinessEntity) entity).getName()).append(",");
		}
		return buf.toString();
	}

	/**
	 * Loads the entity with p_key and, for every persistent field whose ColumnMapping has a
	 * refAlias, loads the referenced entity using a key "COLUMN=value". COLUMN is the first
	 * primary key column of the referenced class in map iteration order, in upper case, and value
	 * comes from that field. Any exception ends the loop quietly and returns whatever was
	 * collected so far.
	 */
	public static BusinessEntityCollection getForeignEntity(String p_alias, String p_key)
	{
		BusinessEntityCollection entities = new BusinessEntityCollection();
		Class clz = XmlRpcDescription.getCurrent().getType(p_alias);
		try
		{
			BusinessEntity mainEntity = (BusinessEntity) clz.newInstance();
			ORMappingHelper.setEntityKey(mainEntity, p_key);
			mainEntity = BusinessEntityService.getInstance().getEntity(mainEntity);

			ConcurrentHashMap<Field, ColumnMapping> map = ORMappingHelper.getPersistFieldMapping(clz);
			for (Map.Entry<Field, ColumnMapping> entry : map.entrySet())
			{
				ColumnMapping cm = entry.getKey().getAnnotation(ColumnMapping.class);
				if (StringUtil.isNullOrEmpty(cm.refAlias()))
				{
					continue;
				}
				Class refClass = XmlRpcDescription.getCurrent().getType(cm.refAlias());

				String key = ORMappingHelper.getPrimaryMemberFieldMapping(refClass).entrySet().iterator().next().getValue().columnName().toUpperCase()
						+ "=" + ORMappingHelper.getFieldValue(mainEntity, entry.getKey());

				BusinessEntity entity = (BusinessEntity) refClass.newInstance();
				ORMappingHelper.setEntityKey(entity, key);
				entity = BusinessEntityService.getInstance().getEntity(entity);
				entities.add(entity);
			}
		}
		catch (Exception e)
		{
		}
		return entities;
	}
}
