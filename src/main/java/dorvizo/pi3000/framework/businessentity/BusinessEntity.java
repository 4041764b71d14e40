/*
 * Base for column-mapped entities. It copies them by Java serialization and moves values between
 * them and DataRow objects by reflection over the fields that ORMappingHelper maps to columns.
 * clone() makes the deep copy that clone(BusinessEntity) and fillDataRow read from, so neither
 * reads its source object directly. fromDataRow converts each column value to the mapped JDBC type
 * before storing it. getKey builds a BusinessEntityKey from the primary-key fields, while
 * subclasses supply equals and isSame.
 */
package dorvizo.pi3000.framework.businessentity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DbTypeConverter;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.ormapping.ColumnMapping;
import dorvizo.pi3000.framework.ormapping.ORMappingHelper;

/**
 * 业务实体抽象基类<br>
 * 
 */
public abstract class BusinessEntity implements Serializable, Cloneable {

	public BusinessEntity() {
	}

	public abstract boolean equals(Object p_obj);

	public abstract boolean isSame(BusinessEntity p_businessEntity);

	/**
	 * Deep copy made by writing this object to a byte buffer and reading it back, so every field
	 * reachable from it must be Serializable. Any failure is rethrown as MWRuntimeException with
	 * the cause kept.
	 */
	public BusinessEntity clone() {
		ByteArrayOutputStream byteOut = null;
		ObjectOutputStream out = null;
		try {
			byteOut = new ByteArrayOutputStream();
			out = new ObjectOutputStream(byteOut);
			out.writeObject(this);

			ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
			ObjectInputStream in = new ObjectInputStream(byteIn);
			return (BusinessEntity) in.readObject();
		} catch (Exception e) {
			throw new MWRuntimeException("BusinessEntity.clone()失败。", e);
		} finally {
			try {
				if (out != null)
					out.close();
				if (byteOut != null)
					byteOut.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 从另外一个业务实体对象复制成员属性值至此对象。
	 * 
	 * @param p_businessEntity
	 *            业务实体对象。
	 */
	public void clone(BusinessEntity p_businessEntity) {
		// Values are read from a serialized copy of the source, so mutable values are not shared
		// with it. getDeclaredFields lists only fields declared by the source's own runtime class,
		// not inherited ones.
		BusinessEntity entity = p_businessEntity.clone();
		Field[] fs = entity.getClass().getDeclaredFields();

		ConcurrentHashMap<Field, ColumnMapping> mapping = ORMappingHelper.getMemberFieldMapping(getClass());
		for (Field field : fs) {
			// Only fields in this class's column mapping are copied. A Field matches only when its
			// declaring class, name and type are the same.
			ColumnMapping cm = mapping.get(field);
			if (cm == null)
				continue;

			Object fieldValue = ORMappingHelper.getFieldValue(entity, field);
			ORMappingHelper.setFieldValue(this, field, fieldValue);
		}
	}

	/**
	 * 从DataRow对象中根据实体对象的属性定义逐个赋值至此对象的属性。
	 * 
	 * @param p_row
	 *            DataRow对象。
	 */
	public void fromDataRow(DataRow p_row) {
		DataRow row = p_row.clone();
		Field[] fs = getClass().getDeclaredFields();

		ConcurrentHashMap<Field, ColumnMapping> mapping = ORMappingHelper.getMemberFieldMapping(getClass());
		for (Field field : fs) {
			ColumnMapping cm = mapping.get(field);
			if (cm == null)
				continue;
			// Column presence is checked on the caller's row. A field whose column is absent keeps
			// its current value.
			if (!p_row.getTable().getColumns().containsColumn(cm.columnName()))
				continue;

			Object fieldValue = DbTypeConverter.toCommonType(row.getValue(cm.columnName()), cm.dataType());
			// 如果是DatabaseNull对象，则直接置为null值。
			fieldValue = DbTypeConverter.validateDbNullToNull(fieldValue);

			// Numeric columns may arrive as BigDecimal and are narrowed by the mapped JDBC type.
			// For example, 12.7 mapped as INTEGER becomes 12, because intValue drops the fraction.
			// A BigDecimal under any other mapped type raises an error.
			if (fieldValue instanceof BigDecimal) {
				BigDecimal decimal = (BigDecimal) fieldValue;
				switch (cm.dataType()) {
				case java.sql.Types.INTEGER:
					fieldValue = decimal.intValue();
					break;
				case java.sql.Types.DOUBLE:
					fieldValue = decimal.doubleValue();
					break;
				case java.sql.Types.FLOAT:
					fieldValue = decimal.floatValue();
					break;
				default:
					throw new MWRuntimeException(String.format("O-R Mapping框架不支持将实体成员定义为JDBC Type[%1$d]。",
							cm.dataType()));
				}
			}

			ORMappingHelper.setFieldValue(this, field, fieldValue);
		}
	}

	/**
	 * 将业务实体成员属性值填充至DataRow对象。
	 * 
	 * @param p_row
	 *            DataRow对象。
	 */
	public void fillDataRow(DataRow p_row) {
		BusinessEntity entity = clone();
		Field[] fs = entity.getClass().getDeclaredFields();

		ConcurrentHashMap<Field, ColumnMapping> mapping = ORMappingHelper.getMemberFieldMapping(getClass());
		for (Field field : fs) {
			ColumnMapping cm = mapping.get(field);
			if (cm == null)
				continue;
			if (!p_row.getTable().getColumns().containsColumn(cm.columnName()))
				continue;

			// Values come from a serialized copy of this entity. Columns of p_row that no mapped
			// field names are left untouched.
			Object fieldValue = ORMappingHelper.getFieldValue(entity, field);
			p_row.setValue(cm.columnName(), fieldValue);
		}
	}

	/**
	 * 获取业务实体的主键信息对象。
	 * 
	 * @return 主键信息对象。
	 * @see BusinessEntityKey
	 */
	public BusinessEntityKey getKey() {
		return new BusinessEntityKey(this);
	}
}
