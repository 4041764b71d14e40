/*
 * Turns entity objects into parameterized insert, select, update and delete SQL, and reads or
 * writes their fields by reflection; the class carries TableMapping and the fields carry
 * ColumnMapping. Table names and field mappings are built lazily and held in static concurrent
 * caches until clear() is called, while the persisted subsets are rebuilt on every call. Each
 * statement builder appends one DataParameter to the caller's collection in the same loop step
 * that writes its ? placeholder, so parameters line up with placeholders. Column order follows
 * hash-map iteration, not field declaration order.
 */
package dorvizo.pi3000.framework.ormapping;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.ReflectionUtil;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * 该类实现数据库表到业务实体的映射
 */
public final class ORMappingHelper
{
    /**
     * 表示“无值”的日期时刻：0001-01-01 00:00:00
     */
    private static final long NO_DATE_TIME = Timestamp.valueOf("0001-01-01 00:00:00").getTime();

    /**
     * Reads the field by reflection, turns the two sentinel values below into SQL NULL, and tags
     * the parameter with the dataType declared in the field's ColumnMapping.
     */
    private static DataParameter createDataParameter(Object p_entity, Map.Entry<Field, ColumnMapping> p_entry)
    {
        DataParameter param = new DataParameter();
        Object value = getFieldValue(p_entity, p_entry.getKey());
        // A number equal to Integer.MIN_VALUE is treated as "no value" and bound as SQL NULL.
        if (value instanceof Number && ((Number) value).doubleValue() == Integer.MIN_VALUE) {
            // The test goes through doubleValue, so any Number equal to -2147483648 becomes null,
            // such as a Long or a Double, not just an Integer.
            value = null;
        }
        // A date at the instant 0001-01-01 00:00:00 is also treated as "no value".
        if (value instanceof Date && ((Date) value).getTime() == NO_DATE_TIME) {
            // NO_DATE_TIME is parsed by Timestamp.valueOf in the JVM's default time zone, so only
            // a Date at that exact local instant, to the millisecond, matches.
            value = null;
        }
        param.setValue(value);
        param.setDataType(p_entry.getValue().dataType());
        return param;
    }

    /**
     * 该方法根据ORMapping元数据信息，生成where条件，这里只包括主键字段对应列。
     * 
     * @param p_entity
     *            业务实体。
     * @param p_params
     *            参与参数化构造的参数集合。
     * @return 以主键字段为条件的where子句。
     */
    private static String getPrimaryKeyWhereClause(Object p_entity, DataParameterCollection p_params)
    {
        // Emits one column = ? per primary-key field and appends the matching parameter in the
        // same step; key columns ID and VER give where ID = ? and VER = ?.
        ConcurrentHashMap<Field, ColumnMapping> mapping = getPrimaryMemberFieldMapping(p_entity.getClass());
        StringBuffer sb = new StringBuffer();
        sb.append("where ");
        int pos = mapping.size();
        for (Map.Entry<Field, ColumnMapping> entry : mapping.entrySet()) {
            sb.append(entry.getValue().columnName());
            sb.append(" = ?");
            // Pre-decrement puts and between terms only: with two keys pos goes to 1 and then 0,
            // so and follows the first column alone.
            if (--pos > 0)
                sb.append(" and ");

            p_params.add(createDataParameter(p_entity, entry));
        }
        return sb.toString();
    }

    private static String getInsertColumnClause(Object p_entity, DataParameterCollection p_params)
    {
        // Uses every persisted column, primary keys included, since an insert must supply the key
        // values too.
        ConcurrentHashMap<Field, ColumnMapping> mapping = getPersistFieldMapping(p_entity.getClass());
        StringBuffer sbColumn = new StringBuffer();
        sbColumn.append("(");
        StringBuffer sbValue = new StringBuffer();
        sbValue.append("(");
        int pos = mapping.size();
        for (Map.Entry<Field, ColumnMapping> entry : mapping.entrySet()) {
            // pos is decremented first, so a separator is written after every column except the
            // last.
            --pos;
            sbColumn.append(entry.getValue().columnName());
            sbValue.append("?");
            if (pos > 0) {
                sbColumn.append(", ");
                sbValue.append(", ");
            }
            p_params.add(createDataParameter(p_entity, entry));
        }
        sbColumn.append(")");
        sbValue.append(")");
        String cols = sbColumn.toString();
        String value = sbValue.toString();
        if (cols.endsWith(", )")) {
            cols = cols.replace(", )", ")");
        }
        if (value.endsWith(", )")) {
            value = value.replace(", )", ")");
        }
        // For persisted columns ID and NAME this returns (ID, NAME) values (?, ?).
        return cols + " values " + value;
    }

    private static String getUpdateColumnClause(Object p_entity, DataParameterCollection p_params)
    {
        // Primary-key columns are left out of the assignment list because getUpdateStatement puts
        // them in the where clause instead.
        ConcurrentHashMap<Field, ColumnMapping> mapping = getPersistFieldMappingWithoutPK(p_entity.getClass());
        StringBuffer sb = new StringBuffer();
        int pos = mapping.size();
        for (Map.Entry<Field, ColumnMapping> entry : mapping.entrySet()) {
            --pos;
            sb.append(entry.getValue().columnName());
            sb.append(" = ?");
            if (pos > 0) {
                sb.append(", ");
            }
            p_params.add(createDataParameter(p_entity, entry));
        }
        // Returns only the assignments, without set. An entity with no persisted non-key columns
        // yields an empty string.
        return sb.toString();
    }

    /**
     * Maps each class name to its schema-qualified table name; entries stay until clear().
     */
    private static ConcurrentHashMap<String, String> classTableNameMappingCache = new ConcurrentHashMap<String, String>();
    /**
     * Keyed by the qualified table name, not the class, so two classes mapped to the same table
     * share whichever field mapping was built first.
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<Field, ColumnMapping>> memberFieldMappingCache = new ConcurrentHashMap<String, ConcurrentHashMap<Field, ColumnMapping>>();
    private static ConcurrentHashMap<String, ConcurrentHashMap<Field, ColumnMapping>> primaryMemberFieldMappingCache = new ConcurrentHashMap<String, ConcurrentHashMap<Field, ColumnMapping>>();

    /**
     * 从类对象中获取业务实体映射的表名称
     * 
     * @param p_class
     *            需要类对象
     * @return 业务实体映射的表名称
     */
    public static String getTableName(Class<?> p_class)
    {
        String className = p_class.getName();

        // containsKey followed by put is not atomic: two first calls may both build the name, and
        // the later put overwrites the entry.
        if (!classTableNameMappingCache.containsKey(className)) {
            TableMapping tm = p_class.getAnnotation(TableMapping.class);
            if (tm == null) {
                // Nothing is cached on failure, so every call for a class without the annotation
                // throws again.
                throw new MWRuntimeException(String.format("类型[%1$s]未实现TableMapping，无法获取数据库表的名称。", className));
            }
            // The schema is read once per class: for schema S and fullTableName T the cached name
            // is S.T. Later schema changes are seen only after clear().
            classTableNameMappingCache.put(className, Platform.getPlatform().getModelSchema() + "." + tm.fullTableName());
            return classTableNameMappingCache.get(className);
        }
        else {
            return classTableNameMappingCache.get(className);
        }

    }

    /**
     * 从类对象中获取相应表的字段的映射关系,包括非持久化的字段
     * 
     * @param p_class
     *            类对象
     * @return 类字段与表列的映射
     */
    public static ConcurrentHashMap<Field, ColumnMapping> getMemberFieldMapping(Class p_class)
    {
        String tableName = getTableName(p_class);

        if (!memberFieldMappingCache.containsKey(tableName)) {
            ConcurrentHashMap<Field, ColumnMapping> mapping = new ConcurrentHashMap<Field, ColumnMapping>();
            // getDeclaredFields covers only fields declared on this class, so annotated fields
            // inherited from a superclass are not mapped.
            Field[] fs = p_class.getDeclaredFields();
            for (Field field : fs) {
                ColumnMapping cm = field.getAnnotation(ColumnMapping.class);
                if (cm != null) {
                    mapping.put(field, cm);
                }
            }
            // The cached map itself is returned, so callers share it and any change they make
            // affects later statements for this table.
            memberFieldMappingCache.put(tableName, mapping);
            return mapping;
        }
        else {
            return memberFieldMappingCache.get(tableName);
        }
    }

    /**
     * 获取主键字段与列的映射
     * 
     * @param p_class
     *            类对象
     * @return 主键字段与列的映射
     */
    public static ConcurrentHashMap<Field, ColumnMapping> getPrimaryMemberFieldMapping(Class p_class)
    {
        String tableName = getTableName(p_class);
        if (!primaryMemberFieldMappingCache.containsKey(tableName)) {
            ConcurrentHashMap<Field, ColumnMapping> mapping = new ConcurrentHashMap<Field, ColumnMapping>();
            // Filters the full mapping, so a key field with isDBPersist false is still part of the
            // primary key.
            for (Map.Entry<Field, ColumnMapping> entry : getMemberFieldMapping(p_class).entrySet()) {
                if (entry.getValue().isPrimaryKey()) {
                    mapping.put(entry.getKey(), entry.getValue());
                }
            }
            primaryMemberFieldMappingCache.put(tableName, mapping);
            return mapping;
        }
        else {
            return primaryMemberFieldMappingCache.get(tableName);
        }

    }

    /**
     * 获取业务实体的值
     * 
     * @param p_obj
     *            业务实体对象
     * @param p_field
     *            字段
     * @return 值
     */
    public static Object getFieldValue(Object p_obj, Field p_field)
    {
        try {
            // Needed for private fields; it is set again on each call rather than remembered.
            p_field.setAccessible(true);
            return p_field.get(p_obj);
        }
        catch (Exception e) {
            // Wraps any reflective failure, such as passing an object that is not of the field's
            // declaring class, in MWRuntimeException with the class and field names.
            throw new MWRuntimeException(String.format("获取业务实体[%1$s]的字段[%2$s]的值时发生异常。", p_obj.getClass().getName(), p_field.getName()), e);
        }
    }

    /**
     * 设置业务实体字段的值
     * 
     * @param p_obj
     *            业务实体对象
     * @param p_field
     *            字段
     * @param p_value
     *            值
     */
    public static void setFieldValue(Object p_obj, Field p_field, Object p_value)
    {
        try {
            p_field.setAccessible(true);
            // Field.set rejects null for a primitive field, so a default for the type is written
            // in its place.
            if (p_value == null && p_field.getType().isPrimitive()) {
                // 获取字段类型，判断对不同的字段类型,设置相同初始化的实例
                if (p_field.getType().equals(char.class)) {
                    // A char field gets a space, not the zero character.
                    p_field.set(p_obj, " ".toCharArray()[0]);
                }
                else if (p_field.getType().equals(byte.class)) {
                    p_field.set(p_obj, (new byte[] { 0x0 })[0]);
                }
                else if (p_field.getType().equals(boolean.class)) {
                    p_field.set(p_obj, false);
                }
                else if (p_field.getType().equals(short.class)) {
                    // byte, char and short need their own boxed values because Field.set only
                    // widens. An Integer 0 cannot be stored in them, but it widens to int, long,
                    // float or double in the branch below.
                    p_field.set(p_obj, (short) 0);
                }
                else {
                    // 如果是基本类型，应该是默认值
                    p_field.set(p_obj, 0);
                }
            }
            else
                p_field.set(p_obj, p_value);
        }
        catch (Exception e) {
            throw new MWRuntimeException(String.format("设置业务实体[%1$s]的字段[%2$s]的值时发生异常。", p_obj.getClass().getName(), p_field.getName()), e);
        }
    }

    /**
     * 根据业务实体获取到插入语句
     * 
     * @param p_entity
     *            业务实体
     * @param p_params
     *            参数
     * @return 插入语句
     */
    public static String getInsertStatement(Object p_entity, DataParameterCollection p_params)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("insert into ");
        sb.append(getTableName(p_entity.getClass()));
        sb.append(" ");
        // Example: insert into S.T (ID, NAME) values (?, ?), with p_params gaining one value per
        // column in that same order.
        sb.append(getInsertColumnClause(p_entity, p_params));
        return sb.toString();
    }

    public static String getSelectAllStatement(Class p_class)
    {
        StringBuffer sb = new StringBuffer();
        // Takes no parameters and adds no where clause; the columns are the persisted ones, joined
        // by commas with no spaces.
        sb.append("select ").append(getSelectClause(p_class)).append(" from ").append(getTableName(p_class));
        return sb.toString();
    }

    public static String getSelectPKStatement(Class p_class)
    {
        // 只查询主键字段
        ConcurrentHashMap<Field, ColumnMapping> pfs = getPrimaryMemberFieldMapping(p_class);
        String[] cols = new String[pfs.size()];
        int i = 0;
        for (Map.Entry<Field, ColumnMapping> entry : pfs.entrySet()) {
            cols[i++] = entry.getValue().columnName();
        }

        StringBuffer sb = new StringBuffer();
        // Only key columns are listed, in the map's iteration order. There is no where clause, so
        // keys of every row are selected.
        sb.append("select ").append(StringUtil.join(cols, ",")).append(" from ").append(getTableName(p_class));
        return sb.toString();
    }

    private static String getSelectClause(Class p_class)
    {
        ConcurrentHashMap<Field, ColumnMapping> pfs = getPersistFieldMapping(p_class);
        String[] cols = new String[pfs.size()];
        int i = 0;
        for (Map.Entry<Field, ColumnMapping> entry : pfs.entrySet()) {
            cols[i++] = entry.getValue().columnName();
        }
        // Non-persisted columns are dropped, so persisted ID and NAME give ID,NAME.
        return StringUtil.join(cols, ",");
    }

    public static String getSelectStatement(Object p_entity, DataParameterCollection p_params)
    {
        StringBuffer sb = new StringBuffer();
        // Selects every table column with select *, not the persisted list, and filters by the
        // entity's primary-key values.
        sb.append("select * from ");
        sb.append(getTableName(p_entity.getClass()));
        sb.append(" ");
        sb.append(getPrimaryKeyWhereClause(p_entity, p_params));
        return sb.toString();
    }

    public static String getUpdateStatement(Object p_entity, DataParameterCollection p_params)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("update ");
        sb.append(getTableName(p_entity.getClass()));
        sb.append(" set ");
        sb.append(getUpdateColumnClause(p_entity, p_params));
        sb.append(" ");
        // The assignment parameters are appended before the key parameters, matching placeholder
        // order. For update S.T set NAME = ? where ID = ?, p_params gets NAME's value and then
        // ID's.
        sb.append(getPrimaryKeyWhereClause(p_entity, p_params));
        return sb.toString();
    }

    public static String getDeleteStatement(Object p_entity, DataParameterCollection p_params)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("delete from ");
        sb.append(getTableName(p_entity.getClass()));
        sb.append(" ");
        sb.append(getPrimaryKeyWhereClause(p_entity, p_params));
        return sb.toString();
    }

    /**
     * ORMapping 的类变量，持久化至数据库的字段映射 将非数据库持久化的字段去除
     * 
     * @param p_class
     *            ORMapping 类模型
     * @return 返回 持久化类变量 和类变量对应字段映射
     */
    public static ConcurrentHashMap<Field, ColumnMapping> getPersistFieldMapping(Class p_class)
    {
        // Built fresh on each call and not cached, so the returned map belongs to the caller; only
        // the underlying full mapping is cached.
        ConcurrentHashMap<Field, ColumnMapping> map = getMemberFieldMapping(p_class);
        ConcurrentHashMap<Field, ColumnMapping> pMap = new ConcurrentHashMap<Field, ColumnMapping>();
        for (Enumeration<Field> keys = map.keys(); keys.hasMoreElements();) {
            Field key = keys.nextElement();
            if (map.get(key).isDBPersist()) {
                pMap.put(key, map.get(key));
            }
        }
        return pMap;
    }

    /**
     * ORMapping 的类变量，持久化至数据库的字段映射 将非数据库持久化的字段及主键字段去除
     * 
     * @param p_class
     *            ORMapping 类模型
     * @return 返回 持久化的非主键类变量 和类变量对应字段映射
     */
    public static ConcurrentHashMap<Field, ColumnMapping> getPersistFieldMappingWithoutPK(Class p_class)
    {
        ConcurrentHashMap<Field, ColumnMapping> map = getMemberFieldMapping(p_class);
        ConcurrentHashMap<Field, ColumnMapping> pMap = new ConcurrentHashMap<Field, ColumnMapping>();
        for (Enumeration<Field> keys = map.keys(); keys.hasMoreElements();) {
            Field key = keys.nextElement();
            // Keeps the columns that are persisted and not part of the key, the set used for
            // update assignments.
            if (map.get(key).isDBPersist() && !map.get(key).isPrimaryKey()) {
                pMap.put(key, map.get(key));
            }
        }
        return pMap;
    }

    public static void setEntityKey(BusinessEntity entity, String p_key)
    {
        ConcurrentHashMap<Field, ColumnMapping> pks = getPrimaryMemberFieldMapping(entity.getClass());
        // Parses p_key, such as ID=1,VER=2, into column text mapped to value text.
        HashMap<String, String> keys = ORMappingHelper.getPKMap(p_key);

        for (Map.Entry<Field, ColumnMapping> entry : pks.entrySet()) {
            // Lookup upper-cases the column name, so keys in p_key must be given in upper case; the
            // text is converted to the field's type, and a missing key becomes null and, for
            // primitives, the default value.
            String value = keys.get(entry.getValue().columnName().toUpperCase());
            ORMappingHelper.setFieldValue(entity, entry.getKey(), value == null ? null : ReflectionUtil.instanceSimpleClass(entry.getKey().getType(), value));
        }
    }

    /**
     * Splits on commas, then splits each part on =, taking the text before it as the key and the
     * text after it as the value.
     */
    public static HashMap<String, String> getPKMap(String p_key)
    {
        HashMap<String, String> keys = new HashMap<String, String>();

        // 主键可能由多个字段组合而成，格式为"列=值"，以逗号分隔
        String[] kstr = StringUtil.split(p_key, ",");

        for (String k : kstr) {
            String[] pk = StringUtil.split(k, "=");
            // A key repeated in p_key keeps its last value. Keys are stored as written, without
            // upper-casing.
            keys.put(pk[0], pk[1]);
        }

        return keys;
    }

    /**
     * 清空mapping内容，为重置用，慎用！！！
     */
    public static void clear()
    {
        // Empties all three caches, so later calls re-read annotations and the current model
        // schema. The three clears are separate steps, not one atomic reset.
        classTableNameMappingCache.clear();
        memberFieldMappingCache.clear();
        primaryMemberFieldMappingCache.clear();
    }

}
