package dorvizo.pi3000.framework.dblock;

import java.util.Date;

/**
 * 锁记录：对应mwt_td_tasklock表的一行，附带查询时的数据库当前时间。
 */
public class LockRecord {
	/** 锁ID（LOCK_ID） */
	private String id;
	/** 获取次数（ACC_COUNT） */
	private Integer accCount;
	/** 标志（FLAG） */
	private String flag;
	/** 最后修改时间（LAST_MODIFY） */
	private Date lastModify;
	/** 查询时的数据库当前时间 */
	private Date now;

	/**
	 * @return 锁ID
	 */
	public String getId() {
		// Plain getters and setters; the rules that matter are on accCount and now.
		return id;
	}

	/**
	 * @param p_id
	 *            锁ID
	 */
	public void setId(String p_id) {
		this.id = p_id;
	}

	/**
	 * @return 获取次数
	 */
	public Integer getAccCount() {
		// Integer, not int: null when not set, so check before unboxing.
		return accCount;
	}

	/**
	 * @param p_accCount
	 *            获取次数
	 */
	public void setAccCount(Integer p_accCount) {
		this.accCount = p_accCount;
	}

	/**
	 * @return 标志
	 */
	public String getFlag() {
		return flag;
	}

	/**
	 * @param p_flag
	 *            标志
	 */
	public void setFlag(String p_flag) {
		this.flag = p_flag;
	}

	/**
	 * @return 最后修改时间
	 */
	public Date getLastModify() {
		return lastModify;
	}

	/**
	 * @param p_lastModify
	 *            最后修改时间
	 */
	public void setLastModify(Date p_lastModify) {
		this.lastModify = p_lastModify;
	}

	/**
	 * @return 查询时的数据库当前时间
	 */
	public Date getNow() {
		// Comes from the database in the same query as lastModify, so now minus lastModify
		// measures age on one clock and ignores the JVM clock.
		return now;
	}

	/**
	 * @param p_now
	 *            查询时的数据库当前时间
	 */
	public void setNow(Date p_now) {
		this.now = p_now;
	}
}
