package dorvizo.pi3000.framework.dblock;

import java.util.Date;

/**
 * 时间锁申请结果：是否申请到锁、加锁时间及未申请到时的说明。
 */
public class TimeLock {
	/** 是否申请到锁 */
	private boolean locked;
	/** 说明（未申请到锁的原因） */
	private String desc;
	/** 加锁时间（数据库时间） */
	private Date lockTime;

	/**
	 * @return 是否申请到锁
	 */
	public boolean isLocked() {
		// A boolean field starts false, so a new instance means not locked until setLocked(true)
		// is called.
		return locked;
	}

	/**
	 * @param p_locked
	 *            是否申请到锁
	 */
	public void setLocked(boolean p_locked) {
		this.locked = p_locked;
	}

	/**
	 * @return 说明
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * @param p_desc
	 *            说明
	 */
	public void setDesc(String p_desc) {
		this.desc = p_desc;
	}

	/**
	 * @return 加锁时间
	 */
	public Date getLockTime() {
		// Database time, so compare it only with other database times such as LockRecord.getNow.
		return lockTime;
	}

	/**
	 * @param p_lockTime
	 *            加锁时间
	 */
	public void setLockTime(Date p_lockTime) {
		this.lockTime = p_lockTime;
	}
}
