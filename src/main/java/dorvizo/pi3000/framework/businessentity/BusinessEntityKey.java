/*
 * Holds an entity's primary key as a map from upper-cased column name to the value's string form.
 * It is built either from an entity's mapped primary-key fields or from a DataRow using a class's
 * mapping. Equality and hashing use only these strings, so a key from an entity matches a key from
 * its row when the values print alike. Construction fails on any null key value, or when the class
 * maps no primary-key field.
 */
package dorvizo.pi3000.framework.businessentity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.ormapping.ColumnMapping;
import dorvizo.pi3000.framework.ormapping.ORMappingHelper;
import dorvizo.pi3000.framework.utility.StringCollection;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * 业务实体对象主键信息封装类。<br>
 * 
 * 
 */
public class BusinessEntityKey implements Serializable, Cloneable {
	private static final long serialVersionUID = -6692458255713770383L;
	/**
	 * Values are stored as toString(), so an Integer 5 and a String "5" give equal keys.
	 */
	private ConcurrentHashMap<String, String> keyValueTable = new ConcurrentHashMap<String, String>();

	public BusinessEntityKey(BusinessEntity p_entity) {
		ConcurrentHashMap<Field, ColumnMapping> keyMappings = ORMappingHelper
				.getPrimaryMemberFieldMapping(p_entity.getClass());
		for (Map.Entry<Field, ColumnMapping> entry : keyMappings.entrySet()) {
			try {
				Object v = ORMappingHelper.getFieldValue(p_entity, entry.getKey());
				// This throw happens inside the try, so the catch below rewraps it with the entity
				// and field name attached.
				if (v == null)
					throw new MWRuntimeException("业务实体对象的主键信息不能为空。");
				keyValueTable.put(entry.getValue().columnName().toUpperCase(), v.toString());
			} catch (Exception e) {
				throw new MWRuntimeException("生成业务实体主键信息对象失败:" + p_entity.toString() + ",entry=" + entry.getKey().getName(),
						e);
			}
		}
		// An entity class with no mapped primary-key field is rejected here instead of yielding an
		// empty key.
		if (keyValueTable.isEmpty())
			throw new MWRuntimeException("当前业务实体对象不包含任何主键信息。" + p_entity.getClass().getName());
	}

	/**
	 * Builds the key for p_class straight from a row, without creating an entity. Every mapped
	 * primary-key column must hold a non-null value in p_row.
	 */
	public BusinessEntityKey(Class p_class, DataRow p_row) {
		ConcurrentHashMap<Field, ColumnMapping> keyMappings = ORMappingHelper.getPrimaryMemberFieldMapping(p_class);
		for (Map.Entry<Field, ColumnMapping> entry : keyMappings.entrySet()) {
			try {
				Object v = p_row.getValue(entry.getValue().columnName());
				if (v == null)
					throw new MWRuntimeException("业务实体对象的主键信息不能为空。");
				keyValueTable.put(entry.getValue().columnName().toUpperCase(), v.toString());
			} catch (Exception e) {
				throw new MWRuntimeException("生成业务实体主键信息对象失败。", e);
			}
		}
		if (keyValueTable.isEmpty())
			throw new MWRuntimeException("当前业务实体对象不包含任何主键信息。");
	}

	public boolean equals(Object p_obj) {
		if (p_obj instanceof BusinessEntityKey) {
			BusinessEntityKey key = (BusinessEntityKey) p_obj;
			// Both keys must have the same columns, and every entry of the other key must match here.
			if (key.keyValueTable.size() != keyValueTable.size())
				return false;
			for (Map.Entry<String, String> entry : key.keyValueTable.entrySet()) {
				if (!keyValueTable.containsKey(entry.getKey()) || !keyValueTable.get(entry.getKey()).equals(entry.getValue())) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 返回主键值按逗号分割的字符串.
	 * 
	 * @return 主键按逗号分隔的字符串<br/> 样例:d0e6c96f6d014dc89104df51b9b82b14或d0e6c96f6d014dc89104df51b9b82b14,d0e6c96f6d014dc89104df51b9b82b14
	 */
	public String getKeyString() {
		StringCollection sc = new StringCollection();
		// Values follow ConcurrentHashMap iteration order, not mapping order, so with several key
		// columns the order in the string is not fixed.
		for (Map.Entry<String, String> entry : keyValueTable.entrySet()) {
			sc.add(entry.getValue());
		}
		return StringUtil.join(sc.iterator(), ",");
	}

	public String getKeyStringMap() {
		StringBuffer buf = new StringBuffer();
		int i = 1;
		for (Map.Entry<String, String> entry : keyValueTable.entrySet()) {
			buf.append(entry.getKey() + "=" + entry.getValue());
			// The counter puts a comma between pairs but not after the last one, e.g. ID=1,TYPE=A.
			if (i != keyValueTable.size()) {
				buf.append(",");
			}
			i++;
		}
		return buf.toString();
	}

	public int hashCode() {
		int hash = 0;
		for (Map.Entry<String, String> entry : keyValueTable.entrySet()) {
			// Summing the value hashes makes the result independent of iteration order. Equal keys
			// hold equal values, so this agrees with equals.
			hash += entry.getValue().hashCode();
		}
		return hash;
	}

	@Override
	public String toString() {
		// Column names are sorted case-insensitively by insertion, so the output is stable. For
		// example, TYPE=A and ID=1 give ID=1;TYPE=A; with a trailing semicolon.
		ArrayList<String> keys = new ArrayList<String>();
		for (Map.Entry<String, String> entry : keyValueTable.entrySet()) {
			String key = entry.getKey();
			boolean inserted = false;
			for (int i = 0; i < keys.size(); i++) {
				if (key.compareToIgnoreCase(keys.get(i)) < 0) {
					keys.add(i, key);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				keys.add(key);
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			sb.append(keys.get(i)).append("=").append(keyValueTable.get(keys.get(i))).append(";");
		}
		return sb.toString();
	}

}
