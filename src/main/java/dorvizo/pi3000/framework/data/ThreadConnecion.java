package dorvizo.pi3000.framework.data;

import java.sql.Connection;

/**
 * 线程的事务描述
 * 
 *
 */
class ThreadConnecion {
	/**
	 * 进程当前事务使用的数据库连接
	 */
	private Connection connection = null;
	/**
	 * 当前事务描述
	 */
	private String desc = null;

	/**
	 * 取得当前事务的描述
	 * 
	 * @return
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * 设置当前事务的描述
	 * 
	 * @param desc
	 *            描述
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * 取得当前事务使用的数据库连接
	 * 
	 * @return 当前连接
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * 指定当前事务使用的数据库连接
	 * 
	 * @param connection
	 *            需要设置的连接
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * 事务是否回滚
	 */
	private boolean allRolback = false;

	/**
	 * 事务嵌套层数
	 */
	private int transCount = 0;

	/**
	 * 是否处于事务中。
	 * 
	 * @return 处于事务中则返回true，否则返回false。
	 */
	public boolean isInTransaction() {
		return (transCount > 0);
	}

	/**
	 * 取得事务嵌套层数。
	 * 
	 * @return 当前事务嵌套层数。
	 */
	public int getTransactionLevels() {
		return transCount;
	}

	/**
	 * 增减一级事务
	 * 
	 * @param inTransaction
	 *            true表示增一级事务，false表示减一级事务。
	 */
	public void setInTransaction(boolean inTransaction) {
		if (inTransaction) {
			transCount++;
		} else {
			// Nothing stops the count from going below zero when decrements outnumber increments.
			transCount--;
		}
	}

	/**
	 * 将最内层的事务置为烂事务
	 */
	public void setAllRollBack() {
		// The rollback takes one level off, and the flag stays set for the rest of the thread's
		// transaction on this holder.
		transCount--;
		allRolback = true;
	}

	/**
	 * 是否嵌套事务。
	 * 
	 * @return 是嵌套事务则返回true，否则返回false。
	 */
	public boolean isTransactionNested() {
		// A count of exactly 1 is the outermost level, and only that level really commits or rolls
		// back.
		return (transCount > 1);
	}

	/**
	 * 是否全都回滚（即发生践踏，回滚的粒度等于最外层事务)
	 * 
	 * @return true表示全都回滚，false表示部分回滚。
	 */
	public boolean isAllRollback() {
		return allRolback;
	}
}
