/*
 * Keeps the columns of a table in insertion order, keyed by the upper-cased column name. Lookups
 * through get and containsColumn upper-case the name first. put is not overridden, so an entry is
 * only found by name if it was inserted with a key from toKey, as DataTable.appendColumn does.
 */
package dorvizo.pi3000.framework.data;

import java.util.LinkedHashMap;
import java.util.Locale;

import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 数据表的列集合，按列的顺序保存，键为大写的列名，按列名查找时不区分大小写。
 */
@XmlRpcSerializable(alias = "framework.DataColumnCollection")
public class DataColumnCollection extends LinkedHashMap<String, DataColumn> {
	private static final long serialVersionUID = -5084305264451807360L;

	/**
	 * 构造一个空的列集合。
	 */
	public DataColumnCollection() {
	}

	/**
	 * 列名转换为集合中使用的键（大写）。
	 */
	static String toKey(String p_columnName) {
		// Locale.ROOT keeps the key the same whatever the default locale is, so a locale-specific
		// rule for letters such as "i" cannot change which key a name maps to.
		return p_columnName == null ? null : p_columnName.toUpperCase(Locale.ROOT);
	}

	/**
	 * 按列名获取列，不区分大小写。
	 * 
	 * @param p_columnName
	 *            列名
	 * @return 列，不存在时为null
	 */
	@Override
	public DataColumn get(Object p_columnName) {
		// Only String arguments are upper-cased; any other key type is passed to the map
		// unchanged.
		if (p_columnName instanceof String) {
			return super.get(toKey((String) p_columnName));
		}
		return super.get(p_columnName);
	}

	/**
	 * 是否包含指定的列，不区分大小写。
	 * 
	 * @param p_columnName
	 *            列名
	 * @return 包含时为true
	 */
	public boolean containsColumn(String p_columnName) {
		// A null name maps to a null key, which matches only an entry stored under null.
		return super.containsKey(toKey(p_columnName));
	}
}
