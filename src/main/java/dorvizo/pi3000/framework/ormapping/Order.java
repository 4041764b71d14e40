package dorvizo.pi3000.framework.ormapping;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

import dorvizo.pi3000.framework.data.DataRow;

/**
 * 电网系统基础数据结构模块 - 实体关联关系(Order)，按一个字段排序。既可生成SQL的order by子句字段（{@link #toSQL()}），
 * 也可在内存中比较两行（{@link #compare(DataRow, DataRow)}，供DataTable.select使用）。
 */
public abstract class Order implements Serializable
{
    private static final long serialVersionUID = -5120996212530316858L;

    /**
     * 排序字段名，生成SQL时原样使用，在内存中比较时按列名（不区分大小写）取值。
     */
    protected String fieldName;

    /**
     * 使用指定的字段名构造排序。
     * 
     * @param p_fieldName
     *            字段名
     */
    public Order(String p_fieldName)
    {
        fieldName = p_fieldName;
    }

    /**
     * 生成order by子句中的一项，如"NAME asc"，不含"order by"与逗号。
     * 
     * @return order by子句中的一项
     */
    public abstract String toSQL();

    /**
     * 在内存中按本排序比较两行。
     * 
     * @param p_row1
     *            第一行
     * @param p_row2
     *            第二行
     * @return 第一行应排在前面时为负数，相同为0，否则为正数
     */
    public abstract int compare(DataRow p_row1, DataRow p_row2);

    /**
     * 按升序比较两个字段值：null最小；数值按数值大小比较（Integer与Long、BigDecimal可相互比较）；日期按时间先后；
     * 字符串按字符顺序（区分大小写）；其他可比较的同类值按其自身顺序，否则按字符串形式比较。
     * 
     * @param p_value1
     *            第一个值
     * @param p_value2
     *            第二个值
     * @return 第一个值较小时为负数，相同为0，否则为正数
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected static int compareValues(Object p_value1, Object p_value2)
    {
        // Null sorts first: null against null is 0, and null against anything else is -1.
        if (p_value1 == null)
            return p_value2 == null ? 0 : -1;
        if (p_value2 == null)
            return 1;
        if (p_value1 instanceof Number && p_value2 instanceof Number) {
            BigDecimal d1 = toDecimal((Number) p_value1);
            BigDecimal d2 = toDecimal((Number) p_value2);
            if (d1 != null && d2 != null)
                return d1.compareTo(d2);
            // At least one side is NaN, infinite or an unknown Number type. Double.compare puts
            // NaN after everything, including positive infinity.
            return Double.compare(((Number) p_value1).doubleValue(), ((Number) p_value2).doubleValue());
        }
        if (p_value1 instanceof Date && p_value2 instanceof Date) {
            // Timestamp.compareTo includes nanoseconds; against a plain Date only milliseconds
            // count.
            if (p_value1 instanceof Timestamp && p_value2 instanceof Timestamp)
                return ((Timestamp) p_value1).compareTo((Timestamp) p_value2);
            return Long.compare(((Date) p_value1).getTime(), ((Date) p_value2).getTime());
        }
        // Only Comparables of the same class use their own order. Other mixes, such as String
        // against Boolean, compare by toString text.
        if (p_value1 instanceof Comparable && p_value1.getClass() == p_value2.getClass())
            return ((Comparable) p_value1).compareTo(p_value2);
        return p_value1.toString().compareTo(p_value2.toString());
    }

    /**
     * The exact decimal value of a number, or null for NaN, infinity and unknown Number types.
     */
    static BigDecimal toDecimal(Number p_number)
    {
        // Returned as is; callers use compareTo, so 5.0 and 5 compare equal.
        if (p_number instanceof BigDecimal)
            return (BigDecimal) p_number;
        if (p_number instanceof Integer || p_number instanceof Long || p_number instanceof Short
                || p_number instanceof Byte)
            return BigDecimal.valueOf(p_number.longValue());
        if (p_number instanceof BigInteger)
            return new BigDecimal((BigInteger) p_number);
        if (p_number instanceof Double || p_number instanceof Float) {
            double d = p_number.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                return null;
            // toString keeps the value as written, so 2.5f and 2.5 both give 2.5.
            return new BigDecimal(p_number.toString());
        }
        // Other Number types, such as AtomicLong, return null and the callers fall back.
        return null;
    }
}
