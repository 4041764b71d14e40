/*
 * Keeps per-thread server debug timings and a short per-thread list of SQL row-limit notes. Debug
 * mode for a thread is on only between initVal, which installs an empty key-to-log map, and
 * clearVal, which sets it back to null. The log methods check isDebugging first and do nothing
 * when it is off. addBeginServerLog stamps a start time under a key, and addEndServerLog stamps
 * the end time on the same key, so the two calls must share a key and run in that order.
 * getDebugServerLogs flattens the map into sorted string rows, and addDebugServerLogs loads rows
 * of that layout back in.
 */
package dorvizo.pi3000.framework.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * 线程级服务端调试日志
 * 
 */
public class ThreadServerDebugLogManager {
	public final static String LOG_TYPE_SQL = "SQL";
	public final static String LOG_TYPE_XMLRPC = "XMLRPC";
	public final static String LOG_TYPE_SCRIPT = "SCRIPT";
	public final static String LOG_TYPE_CUSTOMER = "CUSTOMER";
	
	/**
	 * A null initial value means a thread that never called initVal is not debugging; the map
	 * holds one entry per key.
	 */
	private static ThreadLocal<HashMap<String, ThreadServerDebugLog>> sqlDebugLogManager = new ThreadLocal<HashMap<String, ThreadServerDebugLog>>() {
        protected HashMap<String, ThreadServerDebugLog> initialValue() {
            return null; 
        }
	};

	/**
	 * 开始计算性能时间，把日志加入到列表中
	 * 
	 * @param p_key
	 *            id
	 * @param p_type
	 *            种类
	 * @param p_content
	 *            内容
	 */
	public static void addBeginServerLog(String p_key, String p_type,
			String p_content) {
		if (!isDebugging()) {
			return;
		}
		if (StringUtil.isNullOrEmpty(p_key) || StringUtil.isNullOrEmpty(p_type)) {
			return;
		}
		HashMap<String, ThreadServerDebugLog> logsMap = sqlDebugLogManager.get();
		if (logsMap == null) {
			return;
		}		
		// Timestamps are stored as text, and getDebugServerLogs parses them back with this same
		// pattern to compute durations. A second call with the same key replaces the earlier
		// entry, and the end time stays null until addEndServerLog runs.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");

		String time = simpleDateFormat.format(Calendar.getInstance().getTime());
		ThreadServerDebugLog log = new ThreadServerDebugLog(p_key, p_type,
				time, null, p_content);
		logsMap.put(p_key, log);
	}

	public static void addEndServerLog(String p_key) {
		if (!isDebugging()) {
			return;
		}
		if (StringUtil.isNullOrEmpty(p_key)) {
			return;
		}
		HashMap<String, ThreadServerDebugLog> logsMap = sqlDebugLogManager
				.get();
		if (logsMap == null) {
			return;
		}
		// An end call for a key that was never begun is ignored.
		if (logsMap.containsKey(p_key)) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");

			String time = simpleDateFormat.format(Calendar.getInstance()
					.getTime());
			logsMap.get(p_key).setEndTime(time);
		}
	}
	
    private static ThreadLocal<List<String>> sqlRowsLimitsInfo = new ThreadLocal<List<String>>() {
        protected List<String> initialValue() {
            return new ArrayList<String>();
        }
	};
	
	public static void addSqlRowLimitInfo(String info) {
		// Drops the oldest note once more than five are held, so the list keeps at most six: size
		// 6, remove gives 5, add gives 6.
		if (sqlRowsLimitsInfo.get().size() > 5) {
			sqlRowsLimitsInfo.get().remove(0);
		}
		sqlRowsLimitsInfo.get().add(info);
	}
	
	/**
	 * Returns the thread's live list, not a copy; clearSqlRowLimitsInfo empties that same list.
	 */
	public static List<String> getSqlRowLimitsInfo() {
		return sqlRowsLimitsInfo.get();
	}
	
	public static void clearSqlRowLimitsInfo() {
		sqlRowsLimitsInfo.get().clear();
	}
	
	/**
	 * 是否在调试
	 * 
	 * @return 当前线程已初始化日志表时为true
	 */
	public static boolean isDebugging() {
		return sqlDebugLogManager.get() != null;
	}

	/**
	 * 获取SQL记录的数据
	 * 
	 * @return 拷贝数据
	 */
	public static ArrayList<String[]> getDebugServerLogs() {
		if (!isDebugging()) {
			return new ArrayList<String[]>();
		}
		HashMap<String, ThreadServerDebugLog> logsMap = sqlDebugLogManager.get();
		ArrayList<ThreadServerDebugLog> logsList = new ArrayList<ThreadServerDebugLog>();
		ArrayList<String[]> retList = new ArrayList<String[]>();
		if (logsMap == null || logsMap.values() == null) {
			return retList;
		}

		logsList.addAll(logsMap.values());
		// 将各个时间段排序
		Collections.sort(logsList);
		// Any failure stops the loop, for example parsing the null end time of a log that was
		// never ended, and the rows built so far are returned.
		try {
			Calendar beginCal = Calendar.getInstance();
			Calendar endCal = Calendar.getInstance();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
			for (ThreadServerDebugLog log : logsList) {
				String time;
				// A row with no stored time gets its duration as end minus begin in milliseconds;
				// for example, begin 10:00:00 and end 10:00:02 give 2000.
				if (StringUtil.isNullOrEmpty(log.getTime())) {
					beginCal.setTime(simpleDateFormat.parse(log.getBeginTime()));
					endCal.setTime(simpleDateFormat.parse(log.getEndTime()));
					time = String.valueOf(endCal.getTimeInMillis()
							- beginCal.getTimeInMillis());
				} else {
					time = log.getTime();
				}
				// Row layout is key, type, begin, end, duration, content, and addDebugServerLogs
				// reads rows back in this order.
				String[] strLog = { log.getKey(), log.getType(),
						log.getBeginTime(), log.getEndTime(), time,
						log.getContent() };
				retList.add(strLog);
			}
		} catch (Exception e) {
			// ignore exception
		}
		return retList;

	}
	
	/**
	 * 将数据记录到线程中
	 * 
	 * @param p_logs
	 *            数据
	 */
	public static void addDebugServerLogs(ArrayList<String[]> p_logs) {
		if (!isDebugging()) {
			return;
		}
		if (p_logs == null) {
			return;
		}
		if (p_logs.size() == 0) {
			return;
		}
		HashMap<String, ThreadServerDebugLog> logsMap = sqlDebugLogManager
				.get();
		for (String[] tmplog : p_logs) {
			// Rows have the layout of getDebugServerLogs: the content is at index 5.
			ThreadServerDebugLog log = new ThreadServerDebugLog(tmplog[0],
					tmplog[1], tmplog[2], tmplog[3], tmplog[5]);
			// A row whose key is already present replaces that entry, and the duration column is
			// not carried over.
			logsMap.put(log.getKey(), log);
		}

	}

	/**
	 * 初始化变量
	 */
	public static void initVal() {
		// Replaces any existing map, so calling it again discards the logs already gathered on
		// this thread.
		sqlDebugLogManager.set(new HashMap<String, ThreadServerDebugLog>());
	}

	/**
	 * 清除变量
	 */
	public static void clearVal() {
		// Turns debugging off for this thread and drops the logs it held.
		sqlDebugLogManager.set(null);
	}
}
