/*
 * Holds read-only copies of database tables in memory, keyed by upper-cased table name and filled
 * by loaders found at an extension path. select, getTableSchema, getCacheItemSize and
 * getDbFieldsType read a cached table, and a table name that is null, empty or not cached counts
 * as absent. remove deletes the matching rows, and refresh removes them and then queries the
 * database again to append fresh copies. reload empties the map before loading it again.
 */
package dorvizo.pi3000.framework.cache;

import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataColumn;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataRowCollection;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.extension.ExtensionManager;
import dorvizo.pi3000.framework.ormapping.Condition;
import dorvizo.pi3000.framework.ormapping.Order;
import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;
import dorvizo.pi3000.framework.utility.StringUtil;

public class ROCacheManager implements ISingletonObject {
	public static final String ROCACHE_EXTENSION_PATH = "/framework/rocacheloader";
	/**
	 * Keys are always upper case, so lookups ignore the case of the table name.
	 */
	private ConcurrentHashMap<String, CacheElement> caches = new ConcurrentHashMap<>();

	public static ROCacheManager getInstance() {
		return (ROCacheManager) SingletonObjectFactory.getInstance(ROCacheManager.class);
	}

	@Override
	public void load() {
		Object[] impls = ExtensionManager.getExtensionManager().createExtensionImplObjs(ROCACHE_EXTENSION_PATH);
		for (Object obj : impls) {
			ICustomerROCacheCreator roc = (ICustomerROCacheCreator) obj;
			try {
				DataTable dt = roc.load();
				// A loader that returns null adds nothing to the cache.
				if (dt != null) {
					CacheElement c = new CacheElement();
					c.setKey(roc.getTableName().toUpperCase());
					c.setDataTable(dt);
					// If two loaders use the same table name, the later one replaces the earlier.
					caches.put(roc.getTableName().toUpperCase(), c);
				}
			} catch (Exception e) {
				// One failing loader aborts the loop, but the tables loaded before it stay cached.
				throw new MWRuntimeException(roc.getTableName().toUpperCase() + "加载错误！", e);
			}
		}
	}

	/**
	 * Has no effect when the table is not cached. Removing the rows first keeps the re-query from
	 * duplicating them.
	 */
	public void refresh(String tableName, String key, String value) {
		// 1.先移除value所在行
		remove(tableName, key, value);
		// 2.再重新加载
		CacheElement cache = getCacheElement(tableName);
		if (cache != null) {
			// 转义单引号，防止拼接SQL时注入
			String safeValue = value == null ? null : value.replace("'", "''");
			// For example, key CODE and value A'B give "where CODE='A''B'".
			String sql = "select * from " + tableName + " where " + key + "='" + safeValue + "'";
			DataTable dt = DataAccessServiceFactory.create().executeQuery(sql);
			DataTable d = cache.getDataTable();
			// Each database row is appended as a new row of the cached table and its data is
			// copied.
			for (DataRow row : dt.getRows()) {
				DataRow r = d.appendRow();
				r.copyData(row);
			}
		}
	}

	// 将key字段=value的数据从缓存中移除
	public void remove(String tableName, String key, String value) {
		CacheElement cache = getCacheElement(tableName);
		if (cache != null) {
			DataTable dt = cache.getDataTable();
			// Walks backwards so removing row i does not shift the rows still to be checked.
			for (int i = dt.getRows().size() - 1; i >= 0; i--) {
				DataRow r = dt.getRow(i);
				// Comparison ignores case, and the key column's value is cast to String, so that
				// column must hold strings.
				if (StringUtil.equalsIgnoreCase(value, (String) r.getValue(key))) {
					dt.removeRow(i);
				}
			}
		}
	}

	public void reload() {
		// Between the clear and the end of load, lookups find no tables.
		caches.clear();
		this.load();
	}

	@Override
	public void unload() {
		caches.clear();
	}

	public DataRowCollection select(String tableName, Condition p_condition, Order... p_orders) {
		CacheElement cache = this.getCacheElement(tableName);

		if (cache != null) {
			DataTable dt = cache.getDataTable();
			return dt.select(p_condition, p_orders);
		}

		return null;
	}

	public int getDbFieldsType(String tableName, String field) {
		CacheElement c = this.getCacheElement(tableName);
		if (c != null) {
			return c.getDataTable().getColumn(field).getColumnType();
		}
		// Reached only when the table is not cached, although the message names the field.
		throw new MWRuntimeException(tableName.toUpperCase() + "不包含[" + field + "]字段!");
	}

	private CacheElement getCacheElement(String tableName) {
		if (StringUtil.isNullOrEmpty(tableName)) {
			return null;
		}
		String ucTableName = tableName.toUpperCase();
		return this.caches.get(ucTableName);
	}

	public DataTable getTableSchema(String tableName) {
		CacheElement c = this.getCacheElement(tableName);
		if (c != null) {
			// The result has the cached table's column definitions but no rows.
			DataTable dt = new DataTable(tableName.toUpperCase());
			for (int i = 0; i < c.getDataTable().getColumns().size(); i++) {
				DataColumn cc = c.getDataTable().getColumn(i);
				DataColumn dc = dt.appendColumn(cc.getColumnName());
				dc.setColumnType(cc.getColumnType());
				dc.setCaption(cc.getCaption());
				dc.setDefaultValue(cc.getDefaultValue());
				dc.setExpression(cc.getExpression());
				dc.setNullable(cc.isNullable());
				dc.setPrecision(cc.getPrecision());
				dc.setPrimaryKey(cc.isPrimaryKey());
				dc.setReadOnly(cc.isReadOnly());
				dc.setScale(cc.getScale());
			}
			return dt;
		}
		return null;
	}

	public int getCacheItemSize(String viewName) {
		CacheElement c = this.getCacheElement(viewName);
		if (c != null) {
			return c.getDataTable().getRows().size();
		}
		return 0;
	}
}
