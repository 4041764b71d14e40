/*
 * Pairs a pooled JDBC connection with the parser holding its settings, and tracks whether it is
 * checked out, since when, and whether it failed a health check. setInUse(true) stamps the start
 * time that isTimeout compares with the parser's POOLTIMEOUT minutes; checkConnection runs the
 * DBMS-specific test query read from platform resources under ConnectionTest and marks the wrapper
 * invalid on failure. isInvalid combines both signals, and closeConnection closes the connection
 * while only logging errors.
 */
package dorvizo.pi3000.framework.data;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.resource.ResourceException;

public final class ConnectionWrapper {
	private Connection connection;
	private ConnectionUrlParser connectionUrlParser;
	private Timestamp startUseTime;
	private boolean inUse;
	private boolean invalid;
	private String checkSql;
	@SuppressWarnings("unused")
	private int timeout;

	public ConnectionWrapper(Connection p_cnnt, ConnectionUrlParser p_connectionUrlParser) {
		this.connection = p_cnnt;
		this.connectionUrlParser = p_connectionUrlParser;
		this.inUse = false;
		this.invalid = false;
		this.checkSql =
				Platform.getPlatform().getResource().getDBSS("ConnectionTest",
						p_connectionUrlParser.getDbmsType().toString());
	}

	public Connection getConnection() {
		return this.connection;
	}

	/**
	 * Elapsed time is truncated to whole minutes, so with POOLTIMEOUT=2 a connection used 179 s
	 * counts as 2 and is not timed out, while 180 s counts as 3 and is; idle wrappers never time
	 * out.
	 */
	public boolean isTimeout() {
		if (this.startUseTime == null) {
			return false;
		}
		int timeout = this.connectionUrlParser.getTimeout();
		long usedTime = (System.currentTimeMillis() - this.startUseTime.getTime()) / 1000 / 60;
		return usedTime > timeout;
	}

	public boolean isInUse() {
		return this.inUse;
	}

	public void setInUse(boolean p_inUse) {
		// Clearing first means releasing the wrapper also stops its timeout clock.
		this.startUseTime = null;
		this.inUse = p_inUse;
		if (this.inUse) {
			this.startUseTime = new Timestamp(System.currentTimeMillis());
		}
	}

	public boolean isInvalid() {
		return this.invalid || this.isTimeout();
	}

	/**
	 * The invalid flag is only ever set, never reset, so once a check fails this wrapper stays
	 * invalid; a ResourceException propagates without marking it.
	 */
	public boolean checkConnection() {
		Statement sm = null;
		try {
			sm = this.getConnection().createStatement();
			sm.executeQuery(this.checkSql);
		} catch (ResourceException e) {
			throw e;
		} catch (Exception e) {
			this.invalid = true;
			Platform.getPlatform().getLogger().warn("数据库连接池中存在无效的数据库连接，将被移除。", e);
		} finally {
			// A failure closing the statement is only logged and does not change the result.
			try {
				if (sm != null)
					sm.close();
			} catch (Exception e) {
				Platform.getPlatform().getLogger().warn("检查数据库连接有效性时发生关闭Statement的异常。");
			}
		}
		return !this.invalid;
	}

	public void closeConnection() {
		try {
			this.getConnection().close();
		} catch (Exception e) {
			Platform.getPlatform().getLogger().warn("关闭超时的数据库连接时发生异常。", e);
		}
	}
}
