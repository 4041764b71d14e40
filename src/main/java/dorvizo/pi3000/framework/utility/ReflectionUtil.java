/*
 * Converts configuration text into values of simple Java types. instanceSimpleClass dispatches on
 * the target class and trims the input, delegating dates to parseDate, which tries a date-time
 * pattern and then a date-only pattern. Unsupported types and unparsable text both end in
 * MWRuntimeException.
 */
package dorvizo.pi3000.framework.utility;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import dorvizo.pi3000.framework.exception.MWRuntimeException;

/**
 * 反射工具类。
 */
public final class ReflectionUtil {

	private ReflectionUtil() {
	}

	/**
	 * 将文本转换为指定的简单类型的值。支持String、数值类型及其包装类、boolean/Boolean、char/Character，
	 * 以及java.util.Date、java.sql.Timestamp、java.sql.Date（格式yyyy-MM-dd或yyyy-MM-dd HH:mm:ss）。
	 * 除String外，文本先去除首尾空白。
	 * @param p_class 目标类型
	 * @param p_value 文本值
	 * @return 转换后的值；p_value为null，或目标为非String的包装/日期类型且文本为空时返回null
	 * @throws MWRuntimeException 类型不支持或文本无法转换时
	 */
	public static Object instanceSimpleClass(Class<?> p_class, String p_value) {
		// String targets skip trimming and null handling, so "  a " and null come back unchanged.
		if (p_class == String.class) {
			return p_value;
		}
		String v = p_value == null ? "" : p_value.trim();
		if (v.length() == 0) {
			// Blank or null text cannot fill a primitive: int throws while Integer gets null.
			if (p_class.isPrimitive()) {
				throw new MWRuntimeException(String.format("不能将空值转换为基本类型[%1$s]。", p_class.getName()));
			}
			return null;
		}

		try {
			// Parsing uses the wrapper valueOf methods. " 42 " becomes 42, but "4.2" for int or
			// "300" for byte raises NumberFormatException, which is wrapped below.
			if (p_class == Integer.class || p_class == int.class) {
				return Integer.valueOf(v);
			}
			if (p_class == Long.class || p_class == long.class) {
				return Long.valueOf(v);
			}
			if (p_class == Short.class || p_class == short.class) {
				return Short.valueOf(v);
			}
			if (p_class == Byte.class || p_class == byte.class) {
				return Byte.valueOf(v);
			}
			if (p_class == Double.class || p_class == double.class) {
				return Double.valueOf(v);
			}
			if (p_class == Float.class || p_class == float.class) {
				return Float.valueOf(v);
			}
		} catch (NumberFormatException e) {
			throw new MWRuntimeException(String.format("无法将[%1$s]转换为类型[%2$s]。", p_value, p_class.getName()), e);
		}
		// Unmatched text falls through to the final throw. Only true or false, in any case, is
		// accepted, so "yes" or "1" fails.
		if (p_class == Boolean.class || p_class == boolean.class) {
			if ("true".equalsIgnoreCase(v)) {
				return Boolean.TRUE;
			}
			if ("false".equalsIgnoreCase(v)) {
				return Boolean.FALSE;
			}
		} else if (p_class == Character.class || p_class == char.class) {
			// Exactly one character must remain after trimming, so "ab" fails.
			if (v.length() == 1) {
				return Character.valueOf(v.charAt(0));
			}
		} else if (p_class == Date.class || p_class == java.sql.Timestamp.class || p_class == java.sql.Date.class) {
			Date date = parseDate(v);
			if (date != null) {
				// The parsed java.util.Date is rewrapped for the SQL types and keeps its
				// milliseconds.
				if (p_class == java.sql.Timestamp.class) {
					return new java.sql.Timestamp(date.getTime());
				}
				if (p_class == java.sql.Date.class) {
					return new java.sql.Date(date.getTime());
				}
				return date;
			}
		} else {
			// Unknown targets fail before any parsing, with a message distinct from the bad-value
			// one.
			throw new MWRuntimeException(String.format("不支持转换为类型[%1$s]。", p_class.getName()));
		}
		throw new MWRuntimeException(String.format("无法将[%1$s]转换为类型[%2$s]。", p_value, p_class.getName()));
	}

	/**
	 * 严格按yyyy-MM-dd HH:mm:ss或yyyy-MM-dd解析（须整串匹配），失败返回null。
	 */
	private static Date parseDate(String p_value) {
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(p_value, pos);
			// The whole string must be consumed. "2023-01-05" fails the first pattern and matches
			// the second, while "2023-01-05 10:00" matches neither.
			if (date != null && pos.getIndex() == p_value.length()) {
				return date;
			}
		}
		return null;
	}
}
