/*
 * Keeps, for each connection URL, the connection currently in a transaction, together with its
 * description and transaction flags, in ThreadConnecion records. Callers register or look up a
 * connection by URL and toggle the explicit-transaction and roll-back-all flags. Finally they call
 * clear, which ends any open transaction, hands each connection back to its URL's pool and empties
 * the map. hasLeak reports whether any entry is still registered.
 */
package dorvizo.pi3000.framework.data;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * 事务连接持有者
 * <p>
 * 提供安全的类取并维护当前线程持有的事务连接.
 * 
 */
class ConnectionHolder {
	private ConcurrentHashMap<String, ThreadConnecion> conns = new ConcurrentHashMap<String, ThreadConnecion>();

	/**
	 * 获取事务连接
	 * 
	 * @param p_url 数据库连接URL
	 * @return 如果已存在则返回，否则返回null
	 */	
	public Connection getConnection(String p_url) {
		ThreadConnecion tc = conns.get(p_url);
		if (tc != null) {
			return tc.getConnection();
		} else {
			return null;
		}
	}

	/**
	 * 设置事务连接
	 * 
	 * @param p_url 数据库连接URL
	 * @param p_conn 当前事务连接，为null时移除
	 * @param desc 事务描述
	 */	
	public void setConnection(String p_url, Connection p_conn, String desc) {
		// Null is the only way to drop one URL's entry; a non-null connection replaces any
		// existing entry, discarding its flags.
		if (p_conn == null) {
			conns.remove(p_url);
		} else {
			ThreadConnecion tc = new ThreadConnecion();
			tc.setConnection(p_conn);
			tc.setDesc(desc);
			conns.put(p_url, tc);
		}
	}

	/**
	 * 获取事务描述
	 * 
	 * @param p_url 数据库连接URL
	 * @return 事务描述，无事务连接时返回null
	 */
	public String getTransactionDesc(String p_url) {
		ThreadConnecion tc = conns.get(p_url);
		if (tc == null) {
			return null;
		} else {
			return tc.getDesc();
		}
	}

	/**
	 * 判断事务是否嵌套
	 * 
	 * @param p_url 数据库连接URL
	 * @return 存在事务连接且事务嵌套时返回true，否则返回false
	 */
	public boolean isTransactionNested(String p_url) {
		// A URL with no entry reports false here, and likewise from isInTransaction and
		// isAllRollback.
		if (conns.containsKey(p_url)) {
			ThreadConnecion tc = conns.get(p_url);
			return tc.isTransactionNested();
		}
		return false;
	}

	/**
	 * 设置事务是否显式提交模式。
	 * 
	 * @param p_url 数据库连接URL
	 * @param inTrans
	 */
	public void setInTransaction(String p_url, boolean inTrans) {
		// Ignored when no connection is registered for the URL, so setConnection must come first.
		if (conns.containsKey(p_url))
			conns.get(p_url).setInTransaction(inTrans);
	}
	
	public void setAllRollBack(String p_url) {
		if (conns.containsKey(p_url))
			conns.get(p_url).setAllRollBack();
	}

	/**
	 * 判断事务是否为显式提交模式
	 * 
	 * @param p_url 数据库连接URL
	 * @return 如果为事务自动提交返回false，否则返回true
	 */
	public boolean isInTransaction(String p_url) {
		if (conns.containsKey(p_url))
			return conns.get(p_url).isInTransaction();
		return false;
	}

	/**
	 * 清除全部的事务连接，并提交或回滚未结束的事务
	 */
	public void clear() {
		// The finally block empties the map even if a commit or a pool release throws part way
		// through.
		try{
			for (Map.Entry<String, ThreadConnecion> entry : conns.entrySet()) {
				Connection conn = entry.getValue().getConnection();
				if (conn == null)
					continue;
				try{
					// Closed connections, and those whose state cannot be read, are skipped and
					// not handed back to the pool.
					if (entry.getValue().getConnection().isClosed())
						continue;
				}catch(Exception e){
					continue;
				}
				
				// An open transaction is rolled back if roll-back-all was marked and committed
				// otherwise; a failed commit falls back to rollback, and auto-commit is switched
				// back on in every case before the release.
				if (entry.getValue().isInTransaction()) {
					try {
						if (entry.getValue().isAllRollback()){
							conn.rollback();
						}
						else {
							conn.commit();
						}
						
					} catch (Exception e) { 
						try{
							conn.rollback();
						}catch(Exception ex){
						}
					}finally{
						try{
							conn.setAutoCommit(true);
						}catch(Exception e){
						}
					}
					
					// A transaction still open at this point is logged as a leaked connection, but
					// only when it has a description.
					if (!StringUtil.isNullOrEmpty(entry.getValue().getDesc()))
						Platform.getPlatform().getLogger().error("数据库连接泄漏,事务描述:" + entry.getValue().getDesc());
					
				}
				
				// getConnectionPool creates the URL's pool if none exists yet.
				ConnectionPoolManager.getConnectionPool(entry.getKey()).releaseConnction(conn);				
			}
		}finally{
			this.conns.clear();
		}
	}

	/**
	 * 是否有事务泄漏
	 * 
	 */
	public boolean hasLeak() {
		// True while any URL has an entry, whether or not a transaction is open on it.
		return (conns.size() > 0);
	}
	
	public boolean isAllRollback(String p_url) {
		if (conns.containsKey(p_url))
			return conns.get(p_url).isAllRollback();
			
		return false;
	}
}
