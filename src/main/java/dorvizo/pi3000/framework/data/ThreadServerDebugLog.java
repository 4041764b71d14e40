package dorvizo.pi3000.framework.data;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 一条线程级服务端调试日志（如一次SQL执行）。时间为"yyyy-MM-dd HH:mm:ss.SSSSSS"格式的字符串，
 * 与{@link ThreadServerDebugLogManager}一致；按开始时间排序。
 */
public class ThreadServerDebugLog implements Comparable<ThreadServerDebugLog>, Serializable {
	private static final long serialVersionUID = -6573027155806917474L;

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSS";

	private String key;

	private String type;

	private String beginTime;

	private String endTime;

	private String content;

	/**
	 * 构造器
	 * 
	 * @param p_key
	 *            日志标识
	 * @param p_type
	 *            种类，如ThreadServerDebugLogManager.LOG_TYPE_SQL
	 * @param p_beginTime
	 *            开始时间
	 * @param p_endTime
	 *            结束时间，尚未结束时为null
	 * @param p_content
	 *            内容，如SQL语句
	 */
	public ThreadServerDebugLog(String p_key, String p_type, String p_beginTime, String p_endTime,
			String p_content) {
		key = p_key;
		type = p_type;
		beginTime = p_beginTime;
		endTime = p_endTime;
		content = p_content;
	}

	/**
	 * 获取日志标识
	 * 
	 * @return 日志标识
	 */
	public String getKey() {
		return key;
	}

	/**
	 * 获取种类
	 * 
	 * @return 种类
	 */
	public String getType() {
		return type;
	}

	/**
	 * 获取开始时间
	 * 
	 * @return 开始时间
	 */
	public String getBeginTime() {
		return beginTime;
	}

	/**
	 * 获取结束时间
	 * 
	 * @return 结束时间，尚未结束时为null
	 */
	public String getEndTime() {
		return endTime;
	}

	/**
	 * 设置结束时间
	 * 
	 * @param p_endTime
	 *            结束时间
	 */
	public void setEndTime(String p_endTime) {
		endTime = p_endTime;
	}

	/**
	 * 获取用时：结束时间与开始时间相差的毫秒数。
	 * 
	 * @return 用时（毫秒）的字符串，尚未结束或时间无法解析时为null
	 */
	public String getTime() {
		if (beginTime == null || endTime == null)
			return null;
		try {
			// Parsed the same way as ThreadServerDebugLogManager, which reads the SSSSSS digits as
			// milliseconds.
			SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
			long begin = format.parse(beginTime).getTime();
			long end = format.parse(endTime).getTime();
			// The result is negative if the end precedes the begin; no check is made.
			return String.valueOf(end - begin);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 获取内容
	 * 
	 * @return 内容
	 */
	public String getContent() {
		return content;
	}

	/**
	 * 按开始时间比较（时间字符串为定长格式，按字符串比较即按时间先后）；没有开始时间的排在前面，开始时间相同时按标识比较。
	 */
	@Override
	public int compareTo(ThreadServerDebugLog p_other) {
		int c = compare(beginTime, p_other.beginTime);
		if (c != 0)
			return c;
		// The key breaks ties between logs that share a start time, so a sorted set keeps both
		// when their keys differ.
		return compare(key, p_other.key);
	}

	private static int compare(String p_a, String p_b) {
		if (p_a == null)
			return p_b == null ? 0 : -1;
		if (p_b == null)
			return 1;
		// Plain string order matches time order only while both strings follow the fixed-width
		// pattern.
		return p_a.compareTo(p_b);
	}
}
