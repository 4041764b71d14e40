/*
 * Static helpers that turn JDBC values into a small set of Java types. toCommonType first passes
 * the value through DbmsSpecificImpl, then converts it according to the target java.sql.Types
 * code, and finally narrows any BigDecimal that is still left. getDbTypeName maps a Types code to
 * a portable type name. clobToString reads a whole Clob and is also used by DataTable when it
 * loads result sets. The class holds no state and cannot be instantiated.
 */
package dorvizo.pi3000.framework.data;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * 数据库取值与Java类型之间的转换，以及与数据库无关的类型名称。
 */
public final class DbTypeConverter {
	private DbTypeConverter() {
	}

	/**
	 * 将数据库取得的值转换为业务实体成员可接受的通用Java类型。
	 * <ul>
	 * <li>Oracle的oracle.sql.*值先由{@link DbmsSpecificImpl#toCommonType(Object, int)}转为标准Java类型；</li>
	 * <li>INTEGER、SMALLINT、TINYINT：数值转为Integer；BIGINT：转为Long；</li>
	 * <li>DOUBLE：转为Double；FLOAT、REAL：转为Float；</li>
	 * <li>NUMERIC、DECIMAL及其他类型上的BigDecimal：能放入int的整数转为Integer，放入long的整数转为Long，否则转为Double；</li>
	 * <li>DATE、TIME、TIMESTAMP：java.util.Date转为java.sql.Timestamp；</li>
	 * <li>字符类型与CLOB：Clob读出为String，数值转为其字符串形式；</li>
	 * <li>BIT、BOOLEAN：数值非0为true。</li>
	 * </ul>
	 * 其他值原样返回；不返回BigDecimal。
	 * 
	 * @param p_value
	 *            数据库取得的值，可以为null
	 * @param p_sqlType
	 *            目标的java.sql.Types类型
	 * @return 转换后的值，null仍为null
	 */
	public static Object toCommonType(Object p_value, int p_sqlType) {
		// The driver-specific step runs first, so the switch below only sees standard Java types;
		// a null result is returned at once.
		Object value = DbmsSpecificImpl.toCommonType(p_value, p_sqlType);
		if (value == null)
			return null;

		switch (p_sqlType) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			// intValue drops any fraction and wraps on overflow: 3.7 gives 3, and a Long of
			// 3000000000 gives -1294967296.
			if (value instanceof Number)
				return Integer.valueOf(((Number) value).intValue());
			// A value that is not a Number leaves the switch and is returned unchanged at the end.
			break;
		case Types.BIGINT:
			if (value instanceof Number)
				return Long.valueOf(((Number) value).longValue());
			break;
		case Types.DOUBLE:
			if (value instanceof Number)
				return Double.valueOf(((Number) value).doubleValue());
			break;
		case Types.FLOAT:
		case Types.REAL:
			if (value instanceof Number)
				return Float.valueOf(((Number) value).floatValue());
			break;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			// Timestamp is excluded because it is already a Date subclass; copying it through
			// getTime would lose nanoseconds beyond the millisecond.
			if (value instanceof java.util.Date && !(value instanceof Timestamp))
				return new Timestamp(((java.util.Date) value).getTime());
			break;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			if (value instanceof Clob)
				return clobToString((Clob) value);
			// toPlainString avoids exponent notation, so a BigDecimal of 1E+3 becomes "1000"
			// rather than "1E+3".
			if (value instanceof BigDecimal)
				return ((BigDecimal) value).toPlainString();
			if (value instanceof Number)
				return value.toString();
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			// Any nonzero value is true, including fractions such as 0.5.
			if (value instanceof Number)
				return Boolean.valueOf(((Number) value).doubleValue() != 0);
			break;
		default:
			break;
		}

		// This is reached for NUMERIC, DECIMAL and unlisted types, and for values that did not
		// match their case above, so no BigDecimal is returned.
		if (value instanceof BigDecimal)
			return narrow((BigDecimal) value);
		return value;
	}

	/**
	 * 将表示数据库空值的对象转换为null。DataTable与JDBC都以Java的null表示SQL NULL，没有单独的空值对象，
	 * 因此null仍为null，其他值原样返回。
	 * 
	 * @param p_value
	 *            值
	 * @return 空值为null，否则为原值
	 */
	public static Object validateDbNullToNull(Object p_value) {
		return p_value;
	}

	/**
	 * 获取与数据库无关的类型名称（与utility.DBIndependentTypeConverter相互对应）：CHAR、VARCHAR、INT32、DECIMAL、
	 * TIMESTAMP、BLOB、CLOB；不认识的类型为VARCHAR。
	 * 
	 * @param p_sqlType
	 *            java.sql.Types类型
	 * @return 类型名称
	 */
	public static String getDbTypeName(int p_sqlType) {
		switch (p_sqlType) {
		case Types.CHAR:
		case Types.NCHAR:
			return "CHAR";
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.BIT:
		case Types.BOOLEAN:
			return "INT32";
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return "DECIMAL";
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "TIMESTAMP";
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return "BLOB";
		case Types.CLOB:
		case Types.NCLOB:
			return "CLOB";
		default:
			// Unlisted codes, including LONGVARCHAR and NVARCHAR, fall back to VARCHAR.
			return "VARCHAR";
		}
	}

	/**
	 * A whole number becomes Integer or Long when it fits, anything else Double.
	 */
	private static Object narrow(BigDecimal p_value) {
		// intValueExact fails on a nonzero fraction or out of int range. For example, 5.00 gives
		// Integer 5, 3000000000 gives Long, and 5.5 gives Double.
		try {
			return Integer.valueOf(p_value.intValueExact());
		} catch (ArithmeticException e) {
		}
		try {
			return Long.valueOf(p_value.longValueExact());
		} catch (ArithmeticException e) {
		}
		// A Double holds only about 15 to 17 significant digits, so longer values are rounded.
		return Double.valueOf(p_value.doubleValue());
	}

	/**
	 * 读出CLOB的全部内容。
	 */
	static String clobToString(Clob p_clob) {
		try {
			Reader reader = p_clob.getCharacterStream();
			try {
				StringBuilder sb = new StringBuilder();
				// The Clob is read in 4096-character chunks until read returns -1, so there is no
				// limit on its length.
				char[] buf = new char[4096];
				int n;
				while ((n = reader.read(buf)) != -1) {
					sb.append(buf, 0, n);
				}
				return sb.toString();
			} finally {
				// The finally block closes the reader even if a read fails.
				reader.close();
			}
		} catch (SQLException e) {
			// Both SQL and I/O failures are wrapped in the unchecked DataAccessException, so
			// callers do not need to declare them.
			throw new DataAccessException("读取CLOB内容失败。", e);
		} catch (IOException e) {
			throw new DataAccessException("读取CLOB内容失败。", e);
		}
	}
}
