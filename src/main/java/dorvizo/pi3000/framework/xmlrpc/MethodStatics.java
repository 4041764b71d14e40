package dorvizo.pi3000.framework.xmlrpc;

import java.io.Serializable;

/**
 * 方法调用统计信息：调用次数及平均、最大、最小用时（单位：纳秒）。
 * <p>
 * 次数、平均、最大、最小值由调用方通过setter维护（见XmlRpcInvoker），
 * {@link #processCallTime(long)} 另外累计总用时。
 * </p>
 */
public class MethodStatics implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 方法名 */
	private String name;
	/** 调用次数 */
	private int count;
	/** 平均用时（纳秒） */
	private long avg;
	/** 最大用时（纳秒） */
	private long max;
	/** 最小用时（纳秒） */
	private long min;
	/** 累计总用时（纳秒） */
	private long total;

	/**
	 * 记录一次调用的用时，累加到总用时中。
	 * 
	 * @param p_time
	 *            本次调用用时（纳秒）
	 */
	public synchronized void processCallTime(long p_time) {
		// Only total is updated under the instance lock. The setters for count, avg, max and min
		// are not synchronized. A long holds about 292 years of nanoseconds.
		this.total += p_time;
	}

	/**
	 * @return 方法名
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param p_name
	 *            方法名
	 */
	public void setName(String p_name) {
		this.name = p_name;
	}

	/**
	 * @return 调用次数
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param p_count
	 *            调用次数
	 */
	public void setCount(int p_count) {
		this.count = p_count;
	}

	/**
	 * @return 平均用时（纳秒）
	 */
	public long getAvg() {
		return avg;
	}

	/**
	 * @param p_avg
	 *            平均用时（纳秒）
	 */
	public void setAvg(long p_avg) {
		this.avg = p_avg;
	}

	/**
	 * @return 最大用时（纳秒）
	 */
	public long getMax() {
		return max;
	}

	/**
	 * @param p_max
	 *            最大用时（纳秒）
	 */
	public void setMax(long p_max) {
		this.max = p_max;
	}

	/**
	 * @return 最小用时（纳秒）
	 */
	public long getMin() {
		return min;
	}

	/**
	 * @param p_min
	 *            最小用时（纳秒）
	 */
	public void setMin(long p_min) {
		this.min = p_min;
	}
}
