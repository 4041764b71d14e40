/*
 * Null-tolerant string helpers: each method checks its arguments for null and returns a defined
 * value instead of throwing. replace and replaceOnce share one private loop that differs only in
 * its replacement limit.
 */
package dorvizo.pi3000.framework.utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 字符串工具类。所有方法均可接受null参数而不抛出异常。
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * 判断字符串是否为null或空串。
	 */
	public static boolean isNullOrEmpty(String p_str) {
		return p_str == null || p_str.length() == 0;
	}

	/**
	 * 比较两个字符串是否相等，两者均为null时视为相等。
	 */
	public static boolean equals(String p_str1, String p_str2) {
		return p_str1 == null ? p_str2 == null : p_str1.equals(p_str2);
	}

	/**
	 * 忽略大小写比较两个字符串是否相等，两者均为null时视为相等。
	 */
	public static boolean equalsIgnoreCase(String p_str1, String p_str2) {
		return p_str1 == null ? p_str2 == null : p_str1.equalsIgnoreCase(p_str2);
	}

	/**
	 * 比较两个字符串是否相等。
	 * @param p_ignoreCase 是否忽略大小写
	 */
	public static boolean equal(String p_str1, String p_str2, boolean p_ignoreCase) {
		return p_ignoreCase ? equalsIgnoreCase(p_str1, p_str2) : equals(p_str1, p_str2);
	}

	/**
	 * 判断字符串是否包含指定子串，任一参数为null时返回false。
	 */
	public static boolean contains(String p_str, String p_search) {
		// An empty p_search is found in any non-null string, so contains("abc", "") is true and
		// indexOf gives 0.
		return p_str != null && p_search != null && p_str.indexOf(p_search) >= 0;
	}

	/**
	 * 返回子串首次出现的位置，未找到或任一参数为null时返回-1。
	 */
	public static int indexOf(String p_str, String p_search) {
		if (p_str == null || p_search == null) {
			return -1;
		}
		return p_str.indexOf(p_search);
	}

	/**
	 * 判断字符串是否只由数字组成；null或空串返回false。
	 */
	public static boolean isNumeric(String p_str) {
		if (isNullOrEmpty(p_str)) {
			return false;
		}
		for (int i = 0; i < p_str.length(); i++) {
			// Character.isDigit accepts any Unicode decimal digit, including full-width digits,
			// while "-1", "1.5" and " 1" return false.
			if (!Character.isDigit(p_str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 用分隔符连接数组元素，null元素按空串处理；数组为null时返回null。
	 */
	public static String join(Object[] p_array, String p_separator) {
		if (p_array == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p_array.length; i++) {
			// The separator goes only between elements: [a, null, b] with "," gives "a,,b", an
			// empty array gives "", and a null separator just concatenates.
			if (i > 0 && p_separator != null) {
				sb.append(p_separator);
			}
			if (p_array[i] != null) {
				sb.append(p_array[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * 用分隔符连接迭代器中的元素，null元素按空串处理；迭代器为null时返回null。
	 */
	public static String join(Iterator<?> p_iterator, String p_separator) {
		if (p_iterator == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		while (p_iterator.hasNext()) {
			// Because first is cleared before next() is read, a separator precedes every element
			// after the first, including null ones.
			if (!first && p_separator != null) {
				sb.append(p_separator);
			}
			first = false;
			Object o = p_iterator.next();
			if (o != null) {
				sb.append(o);
			}
		}
		return sb.toString();
	}

	/**
	 * 替换所有出现的子串；任一参数为null或查找串为空时原样返回。
	 */
	public static String replace(String p_text, String p_search, String p_replacement) {
		// A limit of -1 never reaches 0 when decremented, so every occurrence is replaced.
		return replace(p_text, p_search, p_replacement, -1);
	}

	/**
	 * 只替换第一次出现的子串；任一参数为null或查找串为空时原样返回。
	 */
	public static String replaceOnce(String p_text, String p_search, String p_replacement) {
		return replace(p_text, p_search, p_replacement, 1);
	}

	private static String replace(String p_text, String p_search, String p_replacement, int p_max) {
		// An empty search string would match at every position, so it returns the text untouched.
		// An empty replacement is allowed and deletes the matches.
		if (isNullOrEmpty(p_text) || isNullOrEmpty(p_search) || p_replacement == null) {
			return p_text;
		}
		int start = 0;
		int end = p_text.indexOf(p_search, start);
		if (end < 0) {
			return p_text;
		}
		StringBuilder sb = new StringBuilder();
		while (end >= 0 && p_max != 0) {
			// Copies the text before the match, then the replacement, and resumes after the match,
			// so overlaps are not rescanned: replace("aaa", "aa", "b") gives "ba".
			// replace("a.b.c", ".", "-") gives "a-b-c", while replaceOnce gives "a-b.c".
			sb.append(p_text, start, end).append(p_replacement);
			start = end + p_search.length();
			if (--p_max == 0) {
				break;
			}
			end = p_text.indexOf(p_search, start);
		}
		sb.append(p_text.substring(start));
		return sb.toString();
	}

	/**
	 * 按分隔字符拆分字符串：p_separatorChars中的任一字符都是分隔符，相邻的分隔符视为一个，结果不含空串。
	 * p_separatorChars为null时按空白字符拆分；p_str为null时返回null。
	 */
	public static String[] split(String p_str, String p_separatorChars) {
		if (p_str == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		int start = -1;
		for (int i = 0; i < p_str.length(); i++) {
			char c = p_str.charAt(i);
			// An empty p_separatorChars contains no character, so the whole non-empty string
			// becomes one element.
			boolean isSep = p_separatorChars == null ? Character.isWhitespace(c)
					: p_separatorChars.indexOf(c) >= 0;
			if (isSep) {
				// start is -1 outside a token, and a separator closes any open token.
				// split(",a,,b,", ",") gives ["a", "b"], and a string of only separators gives an
				// empty array.
				if (start >= 0) {
					list.add(p_str.substring(start, i));
					start = -1;
				}
			} else if (start < 0) {
				start = i;
			}
		}
		if (start >= 0) {
			list.add(p_str.substring(start));
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 从指定位置截取到末尾；负数表示从末尾倒数，超出长度返回空串，null返回null。
	 */
	public static String substring(String p_str, int p_start) {
		if (p_str == null) {
			return null;
		}
		if (p_start < 0) {
			// A negative start counts from the end and is clamped at 0: for "abcde", -2 gives
			// "de", -10 the whole string and 7 gives "".
			p_start = Math.max(0, p_str.length() + p_start);
		}
		if (p_start > p_str.length()) {
			return "";
		}
		return p_str.substring(p_start);
	}

	/**
	 * 返回分隔符首次出现之后的部分；找不到分隔符时返回空串，p_str为null或空时原样返回。
	 */
	public static String substringAfter(String p_str, String p_separator) {
		if (isNullOrEmpty(p_str)) {
			return p_str;
		}
		if (p_separator == null) {
			return "";
		}
		// An empty separator is found at 0, so the whole string comes back; "a=b=c" with "=" gives
		// "b=c".
		int pos = p_str.indexOf(p_separator);
		if (pos < 0) {
			return "";
		}
		return p_str.substring(pos + p_separator.length());
	}

	/**
	 * 返回分隔符首次出现之前的部分；找不到分隔符或分隔符为null时返回整个字符串。
	 */
	public static String substringBefore(String p_str, String p_separator) {
		if (isNullOrEmpty(p_str) || p_separator == null) {
			return p_str;
		}
		// An empty separator is found at 0, so the result is an empty string.
		int pos = p_str.indexOf(p_separator);
		if (pos < 0) {
			return p_str;
		}
		return p_str.substring(0, pos);
	}

	/**
	 * 返回分隔符最后一次出现之前的部分；找不到分隔符或分隔符为空时返回整个字符串。
	 */
	public static String substringBeforeLast(String p_str, String p_separator) {
		// Here an empty separator returns the whole string; "a.b.c" with "." gives "a.b".
		if (isNullOrEmpty(p_str) || isNullOrEmpty(p_separator)) {
			return p_str;
		}
		int pos = p_str.lastIndexOf(p_separator);
		if (pos < 0) {
			return p_str;
		}
		return p_str.substring(0, pos);
	}

	/**
	 * 返回位于p_open与其后第一个p_close之间的部分；任一参数为null或找不到时返回null。
	 */
	public static String substringBetween(String p_str, String p_open, String p_close) {
		if (p_str == null || p_open == null || p_close == null) {
			return null;
		}
		int start = p_str.indexOf(p_open);
		if (start < 0) {
			return null;
		}
		start += p_open.length();
		// The close marker is searched only after the open marker: "x[a]y[b]" with "[" and "]"
		// gives "a", and "]a[" gives null.
		int end = p_str.indexOf(p_close, start);
		if (end < 0) {
			return null;
		}
		return p_str.substring(start, end);
	}

	/**
	 * 转换为大写，null返回null。
	 */
	public static String toUpperCase(String p_str) {
		// String.toUpperCase() applies the default locale's rules.
		return p_str == null ? null : p_str.toUpperCase();
	}

	/**
	 * 去除首尾空白，null返回null。
	 */
	public static String trim(String p_str) {
		return p_str == null ? null : p_str.trim();
	}
}
