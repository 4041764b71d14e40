/*
 * Pool of JDBC connections for one connection URL. Without a data source it opens an initial set
 * of connections, wraps each one in a ConnectionWrapper carrying an in-use flag, and hands
 * wrappers out and takes them back while holding a lock on the wrapper vector. With a data source
 * it opens a connection for each request and closes it on release. allocateConnection reuses an
 * idle, valid wrapper or else opens a new connection, which is tracked only while the pool is
 * below maxSize. releaseConnction marks a pooled connection idle, adopts an unknown connection, or
 * closes it.
 */
package dorvizo.pi3000.framework.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.GUID;

public final class ConnectionPool {
	private String id;
	private String connectionUrl;
	private ConnectionUrlParser connectionUrlParser;
	private boolean hasDataSource = false;
	private Vector<ConnectionWrapper> connectionWrappers;
	private int maxSize = 0;
	
	/**
	 * Initial connection count used when the URL gives zero or less.
	 */
	private static int DEFAULT_POOL_SIZE = 5;

	public ConnectionPool(String p_url) {
		// A random id gives each pool its own hash code.
		this.id = GUID.newGUID();
		this.connectionUrl = p_url;
		this.connectionUrlParser = new ConnectionUrlParser(this.connectionUrl);
		hasDataSource = connectionUrlParser.hasDataSource();
		
		if(!hasDataSource){
			connectionWrappers = new Vector<ConnectionWrapper>();
			this.maxSize = connectionUrlParser.getPoolMaxSize();
			
			int initPoolSize = connectionUrlParser.getInitPoolSize();
			// Example: an initial size of 0 with a maximum of 3 opens 3 connections, while an
			// initial size of 8 with a maximum of 0 opens none.
			if(initPoolSize <= 0){
				initPoolSize = DEFAULT_POOL_SIZE;
			}
			if(initPoolSize > this.maxSize){
				initPoolSize = this.maxSize;
			}
			for(int i = 0; i< initPoolSize; i++){
				Connection result = ConnectionFactory.createConnection(this.connectionUrlParser);
				ConnectionWrapper cnntWrapper = new ConnectionWrapper(result, this.connectionUrlParser);
				this.connectionWrappers.add(cnntWrapper);			
			}
		}
	}

	@Override
	public int hashCode(){
		return id.hashCode();
	}
	
	public Connection allocateConnection() {
		if(hasDataSource){
			return ConnectionFactory.createConnection(this.connectionUrlParser);
		}
		
		Connection result = null;
		ConnectionWrapper resultWrapper = null;
		synchronized (this.connectionWrappers) {
			// Scanning from the end lets invalid wrappers be closed and removed without shifting
			// the indexes still to be visited.
			for (int i = this.connectionWrappers.size() - 1; i >= 0; i--) {
				ConnectionWrapper connectionWrapper = this.connectionWrappers.get(i);
				
				if (connectionWrapper.isInvalid()) {
					connectionWrapper.closeConnection();
					this.connectionWrappers.remove(i);
				} else if (!connectionWrapper.isInUse()) {
					resultWrapper = connectionWrapper;
					// The wrapper is marked in use while the lock is held, so two threads cannot
					// take the same connection.
					resultWrapper.setInUse(true);
					result = resultWrapper.getConnection();
					break;
				}
			}
		}
		
		// checkConnection runs outside the lock; if it fails, the code falls through and opens a
		// fresh connection.
		if(result != null && !resultWrapper.checkConnection()){
			result = null;
		}
		
		if (result == null) {
			result = ConnectionFactory.createConnection(this.connectionUrlParser);
			ConnectionWrapper cnntWrapper = new ConnectionWrapper(result, this.connectionUrlParser);
			cnntWrapper.setInUse(true);
			
			synchronized (this.connectionWrappers) {			
				// When the pool is full, the new connection is returned untracked;
				// releaseConnction later either adopts it or closes it.
				if (this.connectionWrappers.size() < this.maxSize) {
					this.connectionWrappers.add(cnntWrapper);
				}
			}
		}
		
		return result;
	}

	public void releaseConnction(Connection p_cnnt) {
		// Data-source connections are always closed on release; a close error is only logged as a
		// warning.
		if(hasDataSource){
			try {
				p_cnnt.close();
			} catch (SQLException e) {
				p_cnnt = null;
				Platform.getPlatform().getLogger().warn("关闭野数据库连接时发生异常。", e);
			}
			return;
		}
		
		boolean inPool = false;

		synchronized (this.connectionWrappers) {
			try{
				for (int i = this.connectionWrappers.size() - 1; i >= 0; i--) {
					ConnectionWrapper connectionWrapper = this.connectionWrappers.get(i);
					// Matching is by reference. A closed connection is dropped; an open one is
					// closed and removed while the pool is over maxSize, and otherwise just marked
					// idle.
					if (connectionWrapper.getConnection() == p_cnnt) {
						if (p_cnnt.isClosed()) {
							this.connectionWrappers.remove(i);
							return;
						}
						
						if (this.connectionWrappers.size() > this.maxSize) {							
							connectionWrapper.closeConnection();
							this.connectionWrappers.remove(i);
							inPool = true;
							break;
						} else {
							inPool = true;
							connectionWrapper.setInUse(false);
							break;
						}
					}
				}			
			}catch(Exception e){
				// 检查连接状态异常，将该连接从池中移除
				for (int i = this.connectionWrappers.size() - 1; i >= 0; i--) {
					// When reading the connection's state throws, its wrapper is removed from the
					// pool without being closed.
					ConnectionWrapper connectionWrapper = this.connectionWrappers.get(i);
					if (connectionWrapper.getConnection() == p_cnnt) {
						this.connectionWrappers.remove(i);
						p_cnnt = null;
						return;
					}
				}
			}
			
			// A connection the pool doesn't know, such as one opened while the pool was full, is
			// adopted if it is still open and there is room.
			if (!inPool && this.connectionWrappers.size() < this.maxSize) {
				try {
					if (!p_cnnt.isClosed()) {
						ConnectionWrapper cnntWrapper = new ConnectionWrapper(p_cnnt, this.connectionUrlParser);
						this.connectionWrappers.add(cnntWrapper);
						inPool = true;
					}
				} catch (SQLException e) {
					p_cnnt = null;
					return;
				}
			}
		}
		
		// Any connection not kept in the pool is closed here.
		if (!inPool) {
			try {
				p_cnnt.close();
				p_cnnt = null;
			} catch (SQLException e) {
				p_cnnt = null;
				Platform.getPlatform().getLogger().warn("关闭野数据库连接时发生异常。", e);
			}
		}
	}

	/**
	 * Closes every pooled connection, including those in use, ignoring errors, and then empties
	 * the pool.
	 */
	public void releaseAllConnection() {
		if(hasDataSource)
			return;
		
		synchronized (this.connectionWrappers) {
			for (int i = this.connectionWrappers.size() - 1; i >= 0; i--) {
				ConnectionWrapper connectionWrapper = this.connectionWrappers.get(i);
				try {
					if(!connectionWrapper.getConnection().isClosed()) {
						connectionWrapper.getConnection().close();
					}
				} catch (Exception e) {

				}				
			}
			
			this.connectionWrappers.clear();
		}
	}
	
	public int getMaxSize() {
		return this.maxSize;
	}

	public int getInitPoolSize(){
		return this.connectionUrlParser.getInitPoolSize();
	}
	
	/**
	 * Returns the total number of wrappers and the number of idle ones, in that order, or null for
	 * a data-source pool.
	 */
	public int[] getPoolInfo() {
		if(hasDataSource)
			return null;
		
		int[] info = new int[2];
		
		synchronized (this.connectionWrappers) {
			info[0] = this.connectionWrappers.size();
			int idle = 0;
			for (int i = this.connectionWrappers.size() - 1; i >= 0; i--) {
				ConnectionWrapper connectionWrapper = this.connectionWrappers.get(i);
				if(!connectionWrapper.isInUse())
					idle++;
			}
			info[1] = idle;
		}
		
		return info;
	}
}
