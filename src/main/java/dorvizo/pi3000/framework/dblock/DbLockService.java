/*
 * Implements a named lock shared between servers through rows of the mwt_td_tasklock table, taking
 * every time from the database clock. getLock reads the row for a lock ID through queryLockRecord.
 * With no row it inserts one through createLock, and when the row's last_modify is at least the
 * timeout older than the database's current time it takes the row over through updateLock.
 * updateLock succeeds only if last_modify still holds the value just read, so two servers racing
 * on the same expired lock cannot both win. Each SQL statement is chosen by database product name,
 * with sysdate used for unlisted products.
 */
package dorvizo.pi3000.framework.dblock;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * 数据库锁服务
 */
public class DbLockService {
	// 当前模型方案
	private String schema = Platform.getPlatform().getModelSchema();
	
	
	/**
	 * 获取当前数据库时间
	 * 
	 * @return 数据库当前时间
	 */
	public Date getDataBaseTime() {

		// 执行获取当前时间SQL
		String dbmsType = DataAccessServiceFactory.create()
				.getDatabaseProductName();
		// The SQL text comes from the platform resource by key and product name, and the first
		// column of the first result row must be a Timestamp.
		String sql = Platform.getPlatform().getResource()
				.getDBSS("GetDbDateTime", dbmsType);
		if (StringUtil.isNullOrEmpty(sql)) {
			Platform.getPlatform().getLogger()
					.error("没有找到GetDbDateTime SQL定义,无法申请时间锁!");
			throw new MWRuntimeException("没有找到GetDbDateTime SQL定义,无法申请时间锁!");
		}

		// 执行SQL
		DataTable dt = DataAccessServiceFactory.create().executeQuery(sql);
		// Converts the Timestamp to a plain Date holding the same millisecond value.
		return new Date(((Timestamp) dt.getRow(0).getValue(0)).getTime());
	}

	/**
	 * 尝试获取锁
	 * 
	 * @param lockID
	 *            锁ID
	 * @param timeout
	 *            超时时间
	 * @return 锁实例
	 */
	public TimeLock getLock(String lockID, long timeout) {
		TimeLock lock = new TimeLock();

		// 获取当前锁记录
		LockRecord record = queryLockRecord(lockID);

		// 记录为空,锁无效创建锁
		if (record == null) {
			return createLock(lockID);
		}

		// 计算超时时间
		if (record.getNow().getTime() - record.getLastModify().getTime() >= timeout) {
			return updateLock(record);
		} else {
			lock.setDesc("无法申请锁,锁还没有超时");
			lock.setLocked(false);
			return lock;
		}
	}

	/**
	 * 查询当前锁记录
	 * 
	 * @param lockID
	 *            锁ID
	 * @return 锁记录
	 */
	public LockRecord queryLockRecord(String lockID) {
		// 查询参数
		DataParameter lockIdParam = new DataParameter();
		lockIdParam.setDataType(Types.VARCHAR);
		lockIdParam.setValue(lockID);

		String dbmsType = DataAccessServiceFactory.create().getDatabaseProductName();
		String sql = null;
		// now_time returns the database's current time alongside the row, for the timeout check in
		// getLock.
		if ("ORACLE".equals(dbmsType)) {
			sql = "select " + this.schema + ".mwt_td_tasklock.*,sysdate as now_time from " + this.schema
					+ ".mwt_td_tasklock where lock_id=?";
		} else if ("SYBASEIQ".equals(dbmsType)) {
			sql = "select " + this.schema + ".mwt_td_tasklock.*,now(*) as now_time from " + this.schema
					+ ".mwt_td_tasklock where lock_id=?";
		} else if ("KINGBASE".equals(dbmsType)) {
			sql = "select " + this.schema + ".mwt_td_tasklock.*,now() as now_time from " + this.schema
					+ ".mwt_td_tasklock where lock_id=?";
		} else {
			sql = "select " + this.schema + ".mwt_td_tasklock.*,sysdate as now_time from " + this.schema
					+ ".mwt_td_tasklock where lock_id=?";
		}

		// 执行查询
		IDataAccessService ds = DataAccessServiceFactory.create();

		DataTable dt = ds.executeQuery(sql, lockIdParam);
		// 记录为空
		if (dt.getRows().size() == 0) {
			return null;
		}

		// 创建对象
		LockRecord record = new LockRecord();
		record.setId((String) dt.getRow(0).getValue("LOCK_ID"));
		record.setAccCount((Integer) dt.getRow(0).getValue("ACC_COUNT"));
		record.setFlag((String) dt.getRow(0).getValue("FLAG"));
		// last_modify is kept exactly as read, because updateLock matches on it.
		record.setLastModify((Date) dt.getRow(0).getValue("last_modify"));
		record.setNow((Date) dt.getRow(0).getValue("now_time"));
		return record;
	}

	/**
	 * 修改锁时间
	 * 
	 * @param lockRecord
	 *            当前时间锁
	 * @return 时间锁
	 */
	public TimeLock updateLock(LockRecord lockRecord) {
		IDataAccessService ds = DataAccessServiceFactory.create();
		// 更新锁
		TimeLock lock = new TimeLock();

		// 修改SQL
		DataParameter lockIdParam = new DataParameter();
		lockIdParam.setDataType(Types.VARCHAR);
		lockIdParam.setValue(lockRecord.getId());

		DataParameter lastModifyParam = new DataParameter();
		lastModifyParam.setDataType(Types.TIMESTAMP);
		// Passes the value read by queryLockRecord as a Timestamp, converting a plain Date if
		// needed, so the where clause compares it against the column.
		lastModifyParam.setValue(lockRecord.getLastModify() instanceof Timestamp ? lockRecord.getLastModify()
				: new Timestamp(lockRecord.getLastModify().getTime()));

		String dbmsType = DataAccessServiceFactory.create().getDatabaseProductName();
		String sql = null;
		if ("ORACLE".equals(dbmsType)) {
			sql = "update "+this.schema+".mwt_td_tasklock set last_modify=sysdate,acc_count=acc_count+1 where lock_id=? and last_modify=?";
		} else if ("SYBASEIQ".equals(dbmsType)) {
			sql = "update "+this.schema+".mwt_td_tasklock set last_modify=now(*),acc_count=acc_count+1 where lock_id=? and last_modify=?";
		} else if ("KINGBASE".equals(dbmsType)) {
			sql = "update "+this.schema+".mwt_td_tasklock set last_modify=now(),acc_count=acc_count+1 where lock_id=? and last_modify=?";
		} else {
			sql = "update "+this.schema+".mwt_td_tasklock set last_modify=sysdate,acc_count=acc_count+1 where lock_id=? and last_modify=?";
		}

		// The update matches only if last_modify is unchanged since the read. A competitor that
		// updated first leaves zero rows, which is reported as failure.
		int updateRows = ds.executeNonQuery(sql, lockIdParam, lastModifyParam);

		// 成功
		if (updateRows == 1) {
			lock.setLocked(true);
			// The lock time is the database time read before the update, not the new last_modify.
			lock.setLockTime(lockRecord.getNow());
		} else {
			// 未申请到预期
			lock.setLocked(false);
			lock.setDesc("无法申请锁,其他服务已抢先");
		}

		return lock;
	}

	/**
	 * 创建时间锁(增加记录)
	 * 
	 * @param lockID
	 *            时间锁ID
	 * @return 时间锁
	 */
	public TimeLock createLock(String lockID) {
		DataParameter lockIdParam = new DataParameter();
		lockIdParam.setDataType(Types.VARCHAR);
		lockIdParam.setValue(lockID);
		TimeLock lock = new TimeLock();

		IDataAccessService ds = DataAccessServiceFactory.create();

		// Any exception in this block, for example when the insert cannot add the row, is reported
		// as not locked rather than thrown.
		try {
			String dbmsType = DataAccessServiceFactory.create().getDatabaseProductName();
			String sql = null;
			if ("ORACLE".equals(dbmsType)) {
				sql = "insert into "+this.schema+".mwt_td_tasklock(lock_id,flag,last_modify,acc_count) values(?,'L',sysdate,1)";
			} else if ("SYBASEIQ".equals(dbmsType)) {
				sql = "insert into "+this.schema+".mwt_td_tasklock(lock_id,flag,last_modify,acc_count) values(?,'L',now(*),1)";
			} else if ("KINGBASE".equals(dbmsType)) {
				sql = "insert into "+this.schema+".mwt_td_tasklock(lock_id,flag,last_modify,acc_count) values(?,'L',now(),1)";
			} else {
				sql = "insert into "+this.schema+".mwt_td_tasklock(lock_id,flag,last_modify,acc_count) values(?,'L',sysdate,1)";
			}

			// 申请到了
			ds.executeNonQuery(sql, lockIdParam);
			lock.setLocked(true);
			// The lock time comes from a separate database query after the insert. If that query
			// fails, the catch also reports the lock as not acquired, even though the row was
			// inserted.
			lock.setLockTime(getDataBaseTime());
			return lock;
		} catch (Exception e) {
			// 未申请到
			lock.setLocked(false);
			lock.setDesc("其他用户已申请了锁");
			return lock;
		}
	}

}
