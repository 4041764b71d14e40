/*
 * Builds query conditions that work two ways from one object: toSQL renders a where fragment and
 * appends one bound parameter per "?" in the order the placeholders appear, while isValid tests a
 * DataRow in memory with the same null semantics. The factories equal and and are the entry
 * points, and the private subclasses hold the state. Numeric equality uses Order.toDecimal, which
 * is also used when ordering numbers, so 5 and 5.0 count as the same value in both.
 */
package dorvizo.pi3000.framework.ormapping;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataRow;

/**
 * 电网系统基础数据结构模块 - 实体关联关系(Condition)，查询条件。同一条件既可生成SQL的where子句（{@link #toSQL}），
 * 也可在内存中判定一行是否满足（{@link #isValid}，供DataTable.select使用）。
 */
public abstract class Condition implements Serializable
{
    private static final long serialVersionUID = 4410985563043154612L;

    /**
     * 判定数据行是否满足本条件。
     * 
     * @param p_row
     *            数据行
     * @return 满足时为true
     */
    public abstract boolean isValid(DataRow p_row);

    /**
     * 生成SQL条件表达式，并把其中“?”对应的参数按出现顺序追加到参数集合。
     * 
     * @param p_params
     *            参数集合
     * @return SQL条件表达式，没有任何限制时为空字符串
     */
    public abstract String toSQL(DataParameterCollection p_params);

    /**
     * 字段等于指定值的条件，SQL为“字段 = ?”。
     * <p>
     * 在内存中判定时：字符串区分大小写；数值按数值大小比较（如Integer 5等于Long 5与BigDecimal 5.0）；日期按时间比较；
     * 与SQL一致，字段值或条件值为null时不满足。
     * </p>
     * 
     * @param p_field
     *            字段名（列名）
     * @param p_value
     *            值
     * @param p_sqlType
     *            值的java.sql.Types类型，用于绑定参数
     * @return 条件
     */
    public static Condition equal(String p_field, Object p_value, int p_sqlType)
    {
        return new EqualCondition(p_field, p_value, p_sqlType);
    }

    /**
     * 所有条件都满足的复合条件，SQL为“(a and b)”；为空的条件被忽略，全部为空时为空字符串。
     * 
     * @param p_conditions
     *            条件，null被忽略
     * @return 复合条件
     */
    public static Condition and(Condition... p_conditions)
    {
        // A null varargs array gives an empty conjunction, whose isValid returns true and whose
        // toSQL returns an empty string.
        AndCondition result = new AndCondition();
        if (p_conditions != null) {
            for (Condition condition : p_conditions) {
                result.add(condition);
            }
        }
        return result;
    }

    /**
     * 字段等于值的条件。
     */
    private static class EqualCondition extends Condition
    {
        private static final long serialVersionUID = -8020113596326683946L;

        /**
         * field is written verbatim into the SQL and is also the key passed to DataRow.getValue;
         * sqlType reaches only the bound parameter and plays no part in isValid.
         */
        private String field;

        private Object value;

        private int sqlType;

        EqualCondition(String p_field, Object p_value, int p_sqlType)
        {
            field = p_field;
            value = p_value;
            sqlType = p_sqlType;
        }

        @Override
        public boolean isValid(DataRow p_row)
        {
            return valueEquals(p_row.getValue(field), value);
        }

        @Override
        public String toSQL(DataParameterCollection p_params)
        {
            // The parameter is added at the moment its placeholder is produced. For
            // and(equal("A",1,…), equal("B","x",…)) the collection receives 1 then "x", matching
            // "(A = ? and B = ?)". A null value still adds a parameter.
            DataParameter param = new DataParameter();
            param.setValue(value);
            param.setDataType(sqlType);
            p_params.add(param);
            return field + " = ?";
        }

        private static boolean valueEquals(Object p_rowValue, Object p_value)
        {
            // As in SQL, "= NULL" matches nothing.
            if (p_rowValue == null || p_value == null)
                return false;
            // Integer 5 and BigDecimal 5.0 become decimals whose compareTo is 0, even though
            // BigDecimal.equals would reject the differing scale. NaN, infinity or an unknown
            // Number type yields null, and the code falls back to equals.
            if (p_rowValue instanceof Number && p_value instanceof Number) {
                BigDecimal d1 = Order.toDecimal((Number) p_rowValue);
                BigDecimal d2 = Order.toDecimal((Number) p_value);
                if (d1 != null && d2 != null)
                    return d1.compareTo(d2) == 0;
                return p_rowValue.equals(p_value);
            }
            // Two Timestamps go through Timestamp.equals, which also weighs nanoseconds. Any other
            // mix of Date types compares milliseconds only.
            if (p_rowValue instanceof Date && p_value instanceof Date) {
                if (p_rowValue instanceof Timestamp && p_value instanceof Timestamp)
                    return p_rowValue.equals(p_value);
                return ((Date) p_rowValue).getTime() == ((Date) p_value).getTime();
            }
            return p_rowValue.equals(p_value);
        }
    }

    /**
     * 所有条件都满足的复合条件。
     */
    private static class AndCondition extends CompositeCondition
    {
        private static final long serialVersionUID = 2318630468264930412L;

        @Override
        public boolean isValid(DataRow p_row)
        {
            // Stops at the first child that fails. An empty list, or one holding only nulls,
            // matches every row.
            for (Condition condition : conditions) {
                if (condition != null && !condition.isValid(p_row))
                    return false;
            }
            return true;
        }

        @Override
        public String toSQL(DataParameterCollection p_params)
        {
            StringBuilder sb = new StringBuilder();
            for (Condition condition : conditions) {
                if (condition == null)
                    continue;
                // Children that render null or empty, such as a nested empty and, are dropped, so
                // no stray "and" appears.
                String sql = condition.toSQL(p_params);
                if (sql == null || sql.length() == 0)
                    continue;
                if (sb.length() > 0)
                    sb.append(" and ");
                sb.append(sql);
            }
            // Bracketed so that NotCondition's "not " prefix applies to the whole conjunction.
            if (sb.length() == 0)
                return "";
            // A single surviving child is still bracketed, e.g. "(A = ?)".
            return "(" + sb.toString() + ")";
        }
    }
}
