/*
 * Static date helpers that build a new SimpleDateFormat on every call, since that class is not
 * thread-safe, and that shift dates by calendar days in the JVM default zone.
 */
package dorvizo.pi3000.framework.utility;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具类。
 */
public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * 按yyyy-MM-dd解析日期（严格校验，须整串匹配）。
	 * @return 解析出的日期；p_date为null或格式无效时返回null
	 */
	public static Date parseShortDate(String p_date) {
		if (p_date == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient mode rejects impossible dates such as 2023-02-30. The index check below
		// rejects trailing text: "2023-01-05x" parses only up to index 10 while its length is 11,
		// so the result is null.
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(p_date, pos);
		if (date == null || pos.getIndex() != p_date.length()) {
			return null;
		}
		return date;
	}

	/**
	 * 格式化为带毫秒的完整时间：yyyy-MM-dd HH:mm:ss.SSS；null返回null。
	 */
	public static String formatLongestDate(Date p_date) {
		if (p_date == null) {
			return null;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(p_date);
	}

	/**
	 * 格式化为长时间：yyyy-MM-dd_HH-mm-ss。以yyyy-MM-dd开头，且不含冒号、空格，可直接用于文件名；null返回null。
	 */
	public static String formatLongtime(Date p_date) {
		if (p_date == null) {
			return null;
		}
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(p_date);
	}

	/**
	 * 按本地时区的日历日加减天数（跨夏令时仍保持同一钟点）；null返回null。
	 */
	public static Date addDays(Date p_date, long p_days) {
		if (p_date == null) {
			return null;
		}
		// ZonedDateTime.plusDays moves the local date and keeps the wall-clock time. Across a
		// daylight-saving change the elapsed time is therefore 23 or 25 hours; a negative p_days
		// moves backwards.
		return Date.from(p_date.toInstant().atZone(ZoneId.systemDefault()).plusDays(p_days).toInstant());
	}
}
