/*
 * Keeps one pooled connection per thread and per JDBC URL, together with a transaction nesting
 * level, so repeated calls on one thread reuse the same connection. getConnection lends it, or
 * replaces it when it is missing or broken. returnConnection commits and releases it, but only
 * outside a transaction. beginTrans, commit and rollback raise and lower the nesting level and
 * touch the database only at the outermost level. A rollback at an inner level marks the whole
 * transaction for rollback, and from then on getConnection and commit refuse to continue. All
 * state sits in a ThreadLocal holder, so a connection must be returned on the thread that took it.
 */
package dorvizo.pi3000.framework.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import dorvizo.pi3000.framework.platform.Platform;

/**
 * 单线程数据库连接管理器
 */
public class LocalConnectionManager {
	/**
	 * 连接持有（单线程数据访问会话）
	 */
	private static ThreadLocal<ConnectionHolder> holder = new ThreadLocal<ConnectionHolder>() {
		protected ConnectionHolder initialValue() {
			return new ConnectionHolder();
		}
	};

	/**
	 * 取得新的可用的数据库连接
	 * 
	 * @param p_url
	 *            JDBC连接字串
	 */
	public Connection getConnection(String p_url) {
		ConnectionHolder ch = holder.get();
		// This thread has no connection for the URL yet, so one is allocated from the pool and the
		// holder is read again.
		if (ch.getConnection(p_url) == null) {
			initConnectionHolder(p_url, null);
			ch = holder.get();
		} else {
			// Once an inner level has rolled back, every further use inside the transaction fails
			// until the outermost level rolls back.
			if (ch.isInTransaction(p_url) && ch.isAllRollback(p_url)) { // 事务已回滚则抛出异常
				throw new DataAccessException("内层事务已回滚，需要全部回滚");
			}
			try {
				// Outside a transaction a closed connection is quietly replaced. Inside one, a
				// replacement would drop the work already done, so the call fails instead.
				if (ch.getConnection(p_url).isClosed()) { // 连接已关闭
					if (ch.isInTransaction(p_url)) { // 事务中则抛出异常
						throw new DataAccessException("连接已关闭:可能已被强制回收");
					}
					initConnectionHolder(p_url, null);
					ch = holder.get(); 
				}
			} catch (SQLException e) {
				throw new DataAccessException("无法检查连接状态", e);
			}
			// CheckConnectionBeforeUse defaults to false. When it is true, each reuse runs a test
			// query. A failed check reallocates the connection outside a transaction and rethrows
			// inside one.
			boolean isCheckConn = Platform.getPlatform().getConfig()
					.getBooleanValue("CheckConnectionBeforeUse", false); //取配置文件检查连接属性
			if(isCheckConn) { //配置文件需要检查连接属性为true的时候，进行连接有效性检查
				try {
					checkConnection(ch.getConnection(p_url), p_url); //检查连接有效性，无效不能执行
				} catch (Exception e) {
					if (ch.isInTransaction(p_url)) 
						throw e; //事务中则抛出异常
					initConnectionHolder(p_url, null); //初始化连接
					ch = holder.get();
				}
			}
		}
		
		return ch.getConnection(p_url);
	}

	/**
	 * 取得当前事务的描述
	 * 
	 * @param p_url
	 *            JDBC连接字串
	 */
	public String getTransactionDesc(String p_url) {
		ConnectionHolder ch = holder.get();
		if (ch.getConnection(p_url) == null) {
			return null;
		}
		return ch.getTransactionDesc(p_url);
	}

	/**
	 * 检查数据库连接有效性
	 * 
	 * @param conn
	 * @param p_url
	 * @return
	 */
	public boolean checkConnection(Connection conn, String p_url) {
		// Picks the ConnectionTest query for the URL's DBMS type and runs it. Success returns true
		// and any failure is wrapped in DataAccessException, so the method never returns false.
		ConnectionUrlParser parser = new ConnectionUrlParser(p_url); //连接串解析器
		String checkSql = Platform.getPlatform().getResource().getDBSS("ConnectionTest", //测试连接的SQL语句
				parser.getDbmsType().toString()); //根据数据库类型从资源中寻找
		Statement sm = null;
		try {
			sm = conn.createStatement();
			sm.executeQuery(checkSql);
			return true;
		} catch (Exception e) {
			throw new DataAccessException ("数据库连接检查失败:", e);
		} finally {
			try {
				if (sm != null)
					sm.close();//关闭Statement
			} catch (Exception e) {
				Platform.getPlatform().getLogger().warn("检查数据库连接有效性时发生关闭Statement的异常。");
			}
		}
	}

	/**
	 * 初始化连接持有信息
	 * 
	 * @param url
	 * @param desc
	 */
	private void initConnectionHolder(String url, String desc) {
		Connection conn = ConnectionPoolManager.getConnectionPool(url).allocateConnection();
		ConnectionHolder ch = holder.get();
		ch.setConnection(url, conn, desc);
	}

	/**
	 * 归还数据库连接
	 * 
	 * @param p_url
	 *            对应的连接字符串
	 * @param connection
	 *            需要归还的连接
	 */
	public void returnConnection(String p_url, Connection connection) {
		ConnectionHolder ch = holder.get();
		// Inside a transaction the connection stays held until commit or rollback. Outside one,
		// pending work on a non-autocommit connection is committed first.
		if (!ch.isInTransaction(p_url)) {
			try {
				if (ch.getConnection(p_url) != null && !ch.getConnection(p_url).getAutoCommit()) {
					ch.getConnection(p_url).commit();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				Platform.getPlatform().getLogger().error("在非事务情况下自动提交数据库操作发生异常", e);
				throw new DataAccessException("在非事务情况下自动提交数据库操作发生异常", e);
			} finally {
				// The finally block releases the connection even when that commit throws.
				if (ch.getConnection(p_url) != null) {
					returnConnectionWithoutCommit(p_url);
				}
			}
		}
	}

	/**
	 * 判断是否有未归还的数据库连接。
	 * 
	 * <p>
	 * 该方法为测试用例而提供。
	 * </p>
	 * 
	 * @return 如果有连接遗漏则返回true，否则返回false。
	 */
	public boolean hasLeak() {
		ConnectionHolder ch = holder.get();
		return ch.hasLeak();
	}

	/**
	 * 释放数据库连接，回收连接
	 */
	public void forceRelease() {
		ConnectionHolder ch = holder.get();
		if (ch != null) {
			ch.clear();
		}
	}

	/**
	 * 打印当前线程持有的连接
	 * @param p_url
	 */
	public void printConnectionID(String p_url) { // 测试方法，打印链接的ID
		ConnectionHolder ch = holder.get();
		System.out.println(ch.getConnection(p_url).toString() + "[" + p_url + "]");
	}

	/**
	 * 开始数据库事务
	 * 
	 * @param p_url
	 *            开始事务的URL
	 */
	public void beginTrans(String p_url) {
		// sts[0] is this method and sts[1] its caller, so sts[2] is the caller's caller. The
		// description then reads like Cls.method:42行.
		Throwable t = new Throwable();
		StackTraceElement[] sts = t.getStackTrace();
		String callMethod = sts[2].getClassName() + "." + sts[2].getMethodName() + ":"
				+ sts[2].getLineNumber() + "行";
		beginTrans(p_url, callMethod);
	}

	/**
	 * 开始数据库事务
	 * 
	 * @param p_url
	 *            开始事务的URL
	 * @param transcationDesc
	 *            事务描述
	 */
	public void beginTrans(String p_url, String transcationDesc) {
		// Already in a transaction, so only one nesting level is added. The description is
		// recorded only at the outermost level.
		if (holder.get().isInTransaction(p_url)) {
			ConnectionHolder ch = holder.get();
			ch.setInTransaction(p_url, true);
			return; // 嵌套事务
		}
		if (holder.get().getConnection(p_url) == null) { // 还没取得连接
			initConnectionHolder(p_url, transcationDesc); // 获得连接
		}
		ConnectionHolder ch = holder.get();
		ch.setInTransaction(p_url, true); // 设置事务标志为真
		// If autocommit cannot be switched off, the level and the holder entry are undone, so the
		// thread is not left half inside a transaction.
		try {
			ch.getConnection(p_url).setAutoCommit(false); // 禁用自动提交
		} catch (SQLException e) {
			ch.setInTransaction(p_url, false);
			ch.setConnection(p_url, null, null);
			throw new DataAccessException("关闭数据库连接的自动提交功能时发生异常", e);
		}
	}

	/**
	 * 归还数据库连接，在归还前恢复对该连接提交的设置
	 * 
	 * @param p_url
	 *            对应的连接字符串
	 */
	private void returnConnectionWithoutCommit(String p_url) {
		ConnectionHolder ch = holder.get();
		try {
			// Autocommit is restored before release so that the next borrower of the pooled
			// connection gets the default mode. A failure here is only printed.
			ch.getConnection(p_url).setAutoCommit(true); // 启用自动提交
		} catch (SQLException e) {
			System.out.println("启用数据库连接的自动提交功能:" + e.getMessage());
		}
		ConnectionPoolManager.getConnectionPool(p_url).releaseConnction(ch.getConnection(p_url));
		ch.setConnection(p_url, null, null);
	}

	/**
	 * 提交事务的处理。
	 * 
	 * @param p_url
	 *            事务的JDBC URL
	 * @throws SQLException
	 *             提交时可能和数据库相关的异常
	 */
	public void commit(String p_url) throws SQLException {
		ConnectionHolder ch = holder.get();
		// Steps in order: refuse if an inner level rolled back; lower the level if nested;
		// otherwise commit and, even when the commit throws, clear the level and return the
		// connection. For example, after two beginTrans calls the first commit only lowers the
		// level from 2 to 1, and the second commit does the real commit.
		if (ch != null && ch.getConnection(p_url) != null) {
			if (ch.isAllRollback(p_url)) {
				throw new DataAccessException("内层事务已回滚！");
			}
			if (ch.isTransactionNested(p_url)) { // 嵌套事务
				ch.setInTransaction(p_url, false);
				return;
			}
			try {
				ch.getConnection(p_url).commit();
			} finally {
				ch.setInTransaction(p_url, false);
				try {
					returnConnectionWithoutCommit(p_url);
				} finally {
					ch.setConnection(p_url, null, null);
				}
			}
		} else {
			throw new SQLException("当前事务没有分配数据库连接");
		}
	}

	/**
	 * 判断一个事务是否有践踏行为
	 * 
	 * @param p_url
	 *            事务所对应的链接
	 * @return true表示全部回滚，false表示部分回滚。
	 */
	public boolean isAllRollback(String p_url) {
		ConnectionHolder ch = holder.get();
		if (ch != null && ch.getConnection(p_url) != null) {
			return ch.isAllRollback(p_url);
		}
		return false; // 当前事务没有分配数据库连接
	}

	/**
	 * 一次性回滚所有已打开的事务，每执行一次回滚只管一层事务。
	 * 
	 * @param p_url
	 *            开始事务的连接串
	 * @throws SQLException
	 *             回滚时可能和数据库相关的异常
	 */
	public void rollback(String p_url) throws SQLException {
		ConnectionHolder ch = holder.get();
		if (ch != null && ch.getConnection(p_url) != null) {
			// A nested rollback leaves the database alone and marks the transaction as
			// all-rollback. The outer commit then throws, and only the outermost rollback really
			// rolls back.
			if (ch.isTransactionNested(p_url)) { // 嵌套事务
				ch.setAllRollBack(p_url);
				return;
			}
			try {
				ch.getConnection(p_url).rollback();
			} finally {
				ch.setInTransaction(p_url, false);
				try {
					returnConnectionWithoutCommit(p_url);
				} finally {
					ch.setConnection(p_url, null, null);
				}
			}
		} else {
			throw new SQLException("当前事务没有分配数据库连接");
		}
	}

	/**
	 * 判断当前是否在事务中。
	 * 
	 * @return 当前在事务中则返回true，否则返回false。
	 */
	public boolean isInTransaction(String p_url) {
		if (holder == null) {
			return false;
		}
		return holder.get().isInTransaction(p_url);
	}
}
