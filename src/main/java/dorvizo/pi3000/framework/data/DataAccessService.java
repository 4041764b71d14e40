/*
 * Wraps JDBC for one connection URL: each query, update, batch or stored-procedure call gets a
 * connection from allocateConnection and builds a Statement, PreparedStatement or
 * CallableStatement. Parameter values are bound through setStatementParameterValue, and a finally
 * block closes the statement and hands the connection back through releaseConnection. The URL
 * comes from setConnectionUrl or, lazily, from the platform config, and can be set only once; it
 * also fixes the DBMS type used for SYBASEIQ handling and DBSS lookup. Batch methods that reach
 * execution run between beginTrans and commit and roll back on failure. Query results are copied
 * into a DataTable capped by getRowsLimit.
 */
package dorvizo.pi3000.framework.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorvizo.pi3000.framework.archive.base.IAchvDataAccess;
import dorvizo.pi3000.framework.cache.BusinessEntityCacheManager;
import dorvizo.pi3000.framework.cache.CacheState;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.GUID;
import dorvizo.pi3000.framework.utility.StringCollection;
import dorvizo.pi3000.framework.utility.StringUtil;

/**
 * 数据存取对象。
 */
public class DataAccessService implements IDataAccessService, IAchvDataAccess {
	/**
	 * Set at most once; getConnectionUrl fills it from the "Database.ConnectionString" config
	 * value when it is still empty.
	 */
	private String connectionUrl;                     				  // 连接字符串。
	/**
	 * When isHoldConnection is true, allocateConnection keeps returning one pooled connection and
	 * releaseConnection ignores returns, so the connection stays open until releaseHoldConnection.
	 */
	private boolean isHoldConnection = false,    					  // 是否一直持有连接池分配的Connection。
			               		  needQueryTTE;	    					  // 是否需要查询数据表的存在Z信息
	/**
	 * Allocated on the first allocateConnection in hold mode and reset to null when it is handed
	 * back to the pool.
	 */
	private Connection holdConnection = null;         				  // 持有的Connection（仅当isHoldConnection为true时使用）。
	/**
	 * Built lazily from the URL by getConnectionUrlParser and then reused for every DBMS-type
	 * lookup.
	 */
	private ConnectionUrlParser connectionUrlParser = null; 		  // 连接字符串解析对象。

	/**
	 * 一直持有连接池分配的Connection。
	 * @param isHoldConnection { 标识，若需要一直持有连接池分配的Connection，则设置为true。}
	 */
	public void setHoldConnection(boolean isHoldConnection) {
		// Only switches the mode; a connection already held is handed back solely by
		// releaseHoldConnection.
		this.isHoldConnection = isHoldConnection;
	}

	/**
	 * {@inheritDoc}
	 */
	public void releaseHoldConnection() {
		// The pooled connection is returned only if hold mode is on and one was actually
		// allocated.
		if (isHoldConnection && this.holdConnection != null) {
			ConnectionPoolManager.getConnectionPool(getConnectionUrl())
					.releaseConnction(this.holdConnection);
			this.holdConnection = null;
		}
		// Cleared in every case, so later allocations go through the local connection manager.
		isHoldConnection = false;
	}

	/**
	 * Created on first use and replaced by setConnectionUrl; commit, rollback and
	 * printConnectionID read this field directly, so something must have created it first (for
	 * example beginTrans).
	 */
	private LocalConnectionManager lcm = null;

	private LocalConnectionManager getLocalConnectionManager() {
		if (lcm == null) lcm = new LocalConnectionManager();
		return lcm;
	}

	/**
	 * 分配连接。
	 * @return { 分配好的Connection对象。}
	 */
	public Connection allocateConnection() {
		// In hold mode the same Connection object is returned to every caller until
		// releaseHoldConnection.
		if (isHoldConnection) {
			if (holdConnection == null) {
				holdConnection = ConnectionPoolManager
						.getConnectionPool(getConnectionUrl())
						.allocateConnection();
			}
			return holdConnection;
		}
		// Outside hold mode the per-URL LocalConnectionManager supplies the connection.
		return getLocalConnectionManager().getConnection(getConnectionUrl());
	}

	/**
	 * 释放连接。
	 * @param p_connection { 连接对象。 }
	 */
	public void releaseConnection(Connection p_connection) {
		// A held connection must not be returned here, since later calls keep using it.
		if (isHoldConnection) return;
		getLocalConnectionManager().returnConnection(getConnectionUrl(),
				p_connection);
	}

	/**
	 * 创建JDBC Statement的实例。
	 * @param p_connection { 连接对象。 }
	 * @return { 返回新开的JDBC Statement实例。 }
	 */
	private Statement createStatement(Connection p_connection) {
		try {
			// SQLException is rethrown as DataAccessException; no throws clause is declared, so
			// callers receive it unchecked.
			return p_connection.createStatement();
		} catch (SQLException e) {
			throw new DataAccessException("创建Statement时发生异常。", e);
		}
	}

	/**
	 * 创建JDBC PreparedStatement的实例。
	 * @param p_connection { 连接对象。 }
	 * @param p_sql { 已编辑好的SQL语句。 }
	 * @return { 返回新开的JDBC PreparedStatement实例。 }
	 */
	private PreparedStatement createPreparedStatement(Connection p_connection,
			String p_sql) {
		try {
			return p_connection.prepareStatement(p_sql);
		} catch (SQLException e) {
			throw new DataAccessException(String.format("创建PreparedStatement[%1$s]时发生异常。", p_sql), e);
		}
	}

	/**
	 * 创建存储过程JDBC CallableStatement的实例。
	 * @param p_connection { 连接对象。 }
	 * @param p_procedureName { 存储过程名。 }
	 * @return { 返回新开的JDBC CallableStatement实例。}
	 */
	private CallableStatement createCallableStatemnet(Connection p_connection,
			String p_procedureName, DataParameterCollection p_params) {
		try {
			// Autocommit is turned off for SYBASEIQ before preparing the call; callStoreProcedure
			// turns it back on in its finally block.
			if (this.getDatabaseProductName().equals("SYBASEIQ")) {
				p_connection.setAutoCommit(false);
			}
			String returnString = "";
			// A Return parameter is recognised only in position 0, and it becomes the "? = "
			// prefix of the call escape.
			if (p_params.size() > 0
					&& p_params.get(0).getDirection().equals(
							DataParameterDirection.Return)) {
				returnString = "? = ";
			}
			String paramString = "";
			int index = 1;
			// Worked case: with parameters [Return, In, Out] returnString is "? = ", index starts
			// at 2, and the loop adds one ", ?", giving "{? = call p (?, ?)}". With [In, In] the
			// result is "{ call p (?, ?)}".
			if (returnString.equals("") && p_params.size() > 0) {
				paramString = "(?";
				index = 1;
			}
			if (!returnString.equals("") && p_params.size() > 1) {
				paramString = "(?";
				index = 2;
			}
			for (int i = index; i < p_params.size(); i++) {
				paramString += ", ?";
			}
			// With no parameters besides a Return no parentheses are written, giving "{ call p }".
			if (!paramString.equals("")) {
				paramString += ")";
			}
			CallableStatement sm = p_connection.prepareCall(String.format(
					"{%1$s call %2$s %3$s}", returnString, p_procedureName,
					paramString));
			DataParameter dp;
			// Positions run from 1 over all parameters, including a leading Return, so index i
			// always matches the i-th placeholder of the escape.
			for (int i = 1; i <= p_params.size(); i++) {
				dp = p_params.get(i - 1);
				if (dp.getDirection().equals(DataParameterDirection.In)
						|| dp.getDirection().equals(DataParameterDirection.InOut)) {
					// Only In and InOut carry an input value.
					setStatementParameterValue(p_connection, sm, i, dp);
				}
				// Out, InOut and Return are all registered as outputs, using the parameter's own
				// SQL type.
				if (!dp.getDirection().equals(DataParameterDirection.In)) {
					sm.registerOutParameter(i, dp.getDataType());
				}
			}
			return sm;
		} catch (SQLException e) {
			throw new DataAccessException("创建Statement时发生异常。", e);
		}
	}

	/**
	 * 为带有参数的执行SQL语句的参数进行参数赋值。
	 * @param p_cnnt
	 *            { Connection实例，用于转换大对象。 }
	 * @param p_sm
	 *            { PreparedStatement 实例。 }
	 * @param p_paramIndex
	 *            { 当前需要绑定参数位置。 }
	 * @param p_param
	 *            { 当前需要绑定的参数。 }
	 */
	private void setStatementParameterValue(Connection p_cnnt, PreparedStatement p_sm,
			int p_paramIndex, DataParameter p_param) {
		try {
			// A null value binds SQL NULL typed by the parameter's data type; on SYBASEIQ, BLOB
			// and CLOB nulls are bound as VARBINARY and VARCHAR instead.
			if (p_param.getValue() == null) {
				if (p_param.getDataType() == java.sql.Types.BLOB
					&& "SYBASEIQ".equals(this.getDatabaseProductName())){
						p_sm.setNull(p_paramIndex, java.sql.Types.VARBINARY);
				}
				else if(p_param.getDataType() == java.sql.Types.CLOB
					&& "SYBASEIQ".equals(this.getDatabaseProductName())){
						p_sm.setNull(p_paramIndex, java.sql.Types.VARCHAR);
				}
				else{
					p_sm.setNull(p_paramIndex, p_param.getDataType());
				}
			} else {
				// A CLOB value that is not a Clob is converted with toString() and streamed, using
				// the string's char count as the length.
				if (p_param.getDataType() == java.sql.Types.CLOB) {
					if(p_param.getValue() instanceof Clob){
						p_sm.setClob(p_paramIndex, (Clob) p_param.getValue());
					} else {
						String sValue = p_param.getValue().toString();
						Reader r = new StringReader(sValue);
						p_sm.setCharacterStream(p_paramIndex, r, sValue.length());
					}
				} else if ((p_param.getDataType() == java.sql.Types.BINARY)
						&& p_param.getValue() instanceof InputStream) {
					InputStream inputStream = (InputStream) p_param.getValue();
					p_sm.setBinaryStream(p_paramIndex, inputStream, inputStream.available());
				} else if (p_param.getDataType() == java.sql.Types.BLOB) {
					// A BLOB value must be either a byte[], which is wrapped in a stream of its
					// full length, or a Blob; any other type raises MWRuntimeException.
					if(p_param.getValue() instanceof byte[]){
						byte[] bytes = (byte[])p_param.getValue();
						p_sm.setBinaryStream(p_paramIndex, new ByteArrayInputStream(bytes), bytes.length);
					}
					else if(p_param.getValue() instanceof Blob){
						p_sm.setBlob(p_paramIndex, (Blob)p_param.getValue());
					}else{
						throw new MWRuntimeException("不正确的BLOB类型参数！");
					}
				} else {
					// All remaining types are left to the driver's setObject mapping.
					p_sm.setObject(p_paramIndex, p_param.getValue());
				}
			}
		} catch (Exception e) {
			// The catch covers any Exception, so the MWRuntimeException for a wrong BLOB value
			// also arrives as DataAccessException.
			throw new DataAccessException("为 PreparedStatement 绑定参数时失败。", e);
		}
	}

	/**
	 * 关闭Java.sql.Statement对象。
	 * @param p_sm { 查询对象。}
	 */
	public void closeStatement(Statement p_sm) {
		try {
			// Null is accepted, so finally blocks can call this even when statement creation
			// failed.
			if (p_sm != null) p_sm.close();
		} catch (SQLException e) {
			throw new DataAccessException("关闭Statement时发生异常。", e);
		}
	}

	/**
	 * 关闭Java.sql.ResultSet对象。
	 * @param p_rs { ResultSet对象。}
	 */
	public void closeResultSet(ResultSet p_rs) {
		try {
			// Null is accepted for the same reason as in closeStatement.
			if (p_rs != null) p_rs.close();
		} catch (SQLException e) {
			throw new DataAccessException("关闭ResultSet时发生异常。", e);
		}
	}

	/**
	 * 获取连接字符串解析对象。
	 * @return { 连接字符串解析对象。}
	 */
	private ConnectionUrlParser getConnectionUrlParser() {
		if (connectionUrlParser == null) {
			// Calling getConnectionUrl here may load the URL from config or throw when none is
			// configured.
			connectionUrlParser = new ConnectionUrlParser(getConnectionUrl());
		}
		return connectionUrlParser;
	}

	/**
	 * 初始化DataAccessService实例。
	 */
	public DataAccessService() {
		connectionUrl = null;
		this.connectionUrlParser = null;
		needQueryTTE = false;
	}

	/**
	 * 设置是否需要查询数据表的存在Z信息
	 * @param needQueryTTE
	 */
	public void setNeedQueryTTE(boolean needQueryTTE) {
		this.needQueryTTE = needQueryTTE;
	}

	/**
	 * 返回是否需要查询数据表的存在Z信息
	 * @return { 检测是否需要查询数据表的存在Z信息标志}
	 */
	public boolean isNeedQueryTTE() {
		return this.needQueryTTE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDatabaseProductName() {
		// The returned string is compared against "SYBASEIQ" in several places and is passed to
		// the DBSS lookup.
		return getConnectionUrlParser().getDbmsType().toString();
	}

	/**
	 * 获取连接字符串。
	 *
	 * @return { 当前当模块使用的连接字符串。}
	 */
	@Override
	public String getConnectionUrl() {
		if (StringUtil.isNullOrEmpty(connectionUrl)) {
			setConnectionUrl(Platform.getPlatform().getConfig().getValue(
					"Database.ConnectionString"));
			// Throws if neither setConnectionUrl nor the config supplied a non-empty URL.
			if (StringUtil.isNullOrEmpty(connectionUrl)) {
				throw new InvalidConnectionUrlException("");
			}
		}
		return connectionUrl;
	}

	/**
	 * 设置当前数据访问对象的连接字符串。
	 */
	public void setConnectionUrl(String p_url) {
		// A second call throws, so the URL and the connection manager tied to it stay fixed for
		// the life of the service.
		if (this.connectionUrl != null) {
			throw new DataAccessException(String.format("当前数据访问对象已设置了连接字符串，不能更改。", this.connectionUrl));
		}
		this.connectionUrl = p_url;
		// A fresh manager replaces any one made earlier, so connections are obtained for the new
		// URL.
		lcm = new LocalConnectionManager();
	}

	/**
	 * {@inheritDoc}
	 */
	public int executeNonQuery(String p_sql) {
		// A "DBSS<name>" marker in the SQL is resolved before execution.
		p_sql = parseDBSS(p_sql);
		Statement sm = null;
		Connection connection = allocateConnection();
		try {
			sm = createStatement(connection);
			try {
				int ret;
				if (ThreadServerDebugLogManager.isDebugging()) {
					String key = "DataAccessService.executeNonQuery(String):" + GUID.newGUID();
					ThreadServerDebugLogManager.addBeginServerLog(key, "SQL", p_sql);
					ret = sm.executeUpdate(p_sql);
					ThreadServerDebugLogManager.addEndServerLog(key);
				} else {
					ret = sm.executeUpdate(p_sql);
				}
				return ret;
			} catch (SQLException e) {
				throw new DataAccessException(String.format("执行SQL[%1$s]时发生异常。", p_sql), e);
			}
		} finally {
			try {
				// The nested finally releases the connection even if closing the statement throws.
				closeStatement(sm);
			} finally {
				releaseConnection(connection);
			}
		}
	}

	@Override
	public int[] batchExecuteNonQuery(StringCollection p_sqls) {
		// A null or empty collection yields null, not an empty array.
		if (p_sqls == null || p_sqls.size() == 0){
			return null;
		}

		String sqls = "";
		StringCollection checkedSqls = new StringCollection();
		boolean hasAdded = false;

		for (String sql : p_sqls) {
			// Null or empty entries are skipped and counted neither in the batch nor in the
			// result.
			if (StringUtil.isNullOrEmpty(sql)) {
				continue;
			}
			// The check trims and upper-cases the SQL; " select a from t" becomes "SELECT A FROM
			// T" and is rejected. Only a "SELECT " prefix followed by a space is caught.
			String upSql = StringUtil.toUpperCase(sql.trim());
			// 不能包括select
			if ( upSql.startsWith("SELECT ")) {
				throw new DataAccessException("批量SQL不能包括SELECT命令");
			}
			checkedSqls.add(sql);
			if (StringUtil.isNullOrEmpty(sqls)) {
				sqls = sql;
			} else {
				// The comma-joined string serves only as the debug-log text; the batch itself is
				// built from checkedSqls.
				sqls = sqls + "," + sql;
			}
			hasAdded = true;
		}
		// 没有合法的SQL
		if (!hasAdded) {
			// When every entry was blank, an all-zero array of the input size is returned and
			// nothing is executed.
			return new int[p_sqls.size()];
		}

		Statement sm = null;
		int[] ret;
		// The transaction is begun before the connection is allocated, and commit follows
		// executeBatch.
		beginTrans();
		Connection connection = allocateConnection();
		try {
			// The connection's own createStatement is called, so a SQLException here reaches the
			// catch below and triggers rollback.
			sm = connection.createStatement();
			for (String s : checkedSqls) {
				sm.addBatch(s);
			}
			if (ThreadServerDebugLogManager.isDebugging()) {
				String key = "DataAccessService.batchExecuteNonQuery(StringCollection):" + GUID.newGUID();
				ThreadServerDebugLogManager.addBeginServerLog(key, "SQL", sqls);
				ret = sm.executeBatch();
				ThreadServerDebugLogManager.addEndServerLog(key);
			} else {
				ret = sm.executeBatch();
			}
			commit();
		} catch (SQLException e) {
			rollback();
			// The error message joins all input SQL, including entries that were skipped.
			throw new DataAccessException(String.format("执行批量SQL[%s]时发生异常" , StringUtil.join(p_sqls.toArray(),",")), e);
		} finally {
			// Close failures are swallowed so that the connection is still released.
			try {
				closeStatement(sm);
			} catch (Exception e) {
			}
			releaseConnection(connection);
		}
		return ret;
	}

	@Override
	public int[] batchExecuteNonQuery(String p_sql, DataParameterCollection[] dps) {
		if (StringUtil.isNullOrEmpty(p_sql)){
			return null;
		}
		String upSql = StringUtil.toUpperCase(p_sql.trim());
		// 不能包括select
		if ( upSql.startsWith("SELECT ")) {
			throw new DataAccessException("不能批量执行SELECT命令[" + p_sql +"]");
		}

		// At least one parameter set is required; each set is bound to positions 1..size and added
		// as one batch entry.
		if (dps == null || dps.length == 0){
			throw new DataAccessException("缺少批量执行的参数");
		}

		PreparedStatement sm = null;
		beginTrans();
		Connection connection = allocateConnection();
		try {
			sm = createPreparedStatement(connection, p_sql);
			for (DataParameterCollection dc : dps){
				for (int i = 0; i < dc.size(); i++) {
						setStatementParameterValue(connection, sm, i + 1, dc.get(i));
				}
				sm.addBatch();
			}
			int[] ret = null;
			if (ThreadServerDebugLogManager.isDebugging()) {
				String key = "DataAccessService.batchExecuteNonQuery(String, DataParameterCollection[]):" + GUID.newGUID();
				ThreadServerDebugLogManager.addBeginServerLog(key, "SQL", p_sql);
				ret = sm.executeBatch();
				ThreadServerDebugLogManager.addEndServerLog(key);
			} else {
				ret = sm.executeBatch();
			}
			commit();
			return ret;
		} catch (Exception e) {
			rollback();
			throw new DataAccessException(String.format("执行批量SQL[%s]时发生异常", p_sql), e);
		} finally {
			try {
				closeStatement(sm);
			} catch (Exception e) {
			}
			releaseConnection(connection);
		}
	}

	@Override
	public int[] batchExecuteNonQuery(List<SqlDataParameterCollection> p_sqlList) {
		int[] ret = null;
		PreparedStatement sm = null;
		beginTrans();
		Connection connection = allocateConnection();
		try {
			for (SqlDataParameterCollection sqlDP : p_sqlList) { // 遍历sql
				DataParameterCollection[] dps=sqlDP.getDpcs();
				// The statement of the previous SQL is closed before the next one is prepared, and
				// the finally block closes the last.
				closeStatement(sm);
				sm = createPreparedStatement(connection, sqlDP.getSql());
				for (DataParameterCollection dc : dps){ // 遍历参数
					for (int i = 0; i < dc.size(); i++) {
						setStatementParameterValue(connection, sm, i + 1, dc.get(i));
					}
					sm.addBatch();
	                // executeBatch runs once per parameter set, and ret is overwritten each time.
	                // The method returns the counts of the last execution, or null when no set was
	                // executed.
	                ret = sm.executeBatch();
				}
			}
			commit();
			return ret;
		} catch (Exception ex) {
			rollback();
			throw new DataAccessException(String.format("执行批量时发生异常") ,ex);
		} finally {
			try {
				closeStatement(sm);
			} catch (Exception e) {
			}
			releaseConnection(connection);
		}
	}

	@Override
	public int[] batchExecuteNonQuery(StringCollection p_sqls, DataParameterCollection[] dps) {
		// One update count per SQL; each SQL is paired with the parameter collection at the same
		// index.
		int[] ret  = new int[p_sqls.size()];
		if (p_sqls.size() != dps.length){
			throw new DataAccessException("批量SQL条数和参数个数不匹配!");
		}

		if (dps == null || dps.length == 0){
			throw new DataAccessException("缺少批量执行的参数");
		}

		PreparedStatement sm = null;
		beginTrans();
		Connection connection = allocateConnection();
		try {
			for (int i = 0; i < p_sqls.size(); i++) { // 遍历sql
				closeStatement(sm);
				sm = createPreparedStatement(connection, p_sqls.get(i));
				DataParameterCollection dc = dps[i]; //遍历参数
				// A null collection runs its SQL with no parameters bound.
				if(dc!=null) {
					for (int j = 0; j < dc.size(); j++) {
						setStatementParameterValue(connection, sm, j + 1, dc.get(j));
					}
				}
				// Each SQL runs once through executeUpdate rather than as a JDBC batch; all share
				// the transaction begun above.
				ret[i] = sm.executeUpdate();
			}
			commit();
			return ret;
		} catch (Exception e) {
			rollback();
			throw new DataAccessException(String.format("执行批量SQL[%s]时发生异常", p_sqls.toString()), e);
		} finally {
			try {
				closeStatement(sm);
			} catch (Exception e) {
			}
			releaseConnection(connection);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int executeNonQuery(String p_sql, DataParameterCollection p_params) {
		p_sql = parseDBSS(p_sql);
		p_params.toString();
		PreparedStatement sm = null;
		Connection connection = allocateConnection();
		try {
			sm = createPreparedStatement(connection, p_sql);
			try {
				try {
					if (p_params != null) {
						for (int i = 0; i < p_params.size(); i++) {
							setStatementParameterValue(connection, sm, i + 1, p_params
									.get(i));
						}
					}
				} catch (Exception e) {
					throw new DataAccessException(String.format(
							"SQL[%1$s]参数绑定失败。", p_sql), e);
				}
				int ret;
				if (ThreadServerDebugLogManager.isDebugging()) {
					String key = "DataAccessService.executeNonQuery(String, DataParameterCollection):" + GUID.newGUID();
					ThreadServerDebugLogManager.addBeginServerLog(key, "SQL", p_sql);
					ret = sm.executeUpdate();
					ThreadServerDebugLogManager.addEndServerLog(key);
				} else {
					ret = sm.executeUpdate();
				}
				return ret;
			} catch (SQLException e) {
				// Execution errors include the bound values from getParametersString.
				throw new DataAccessException(String.format(
						"执行SQL[%1$s]时发生异常。参数为[%2$s]", p_sql,
						getParametersString(p_params)), e);
			}
		} finally {
			try {
				closeStatement(sm);
			} finally {
				releaseConnection(connection);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int executeNonQuery(String p_sql, DataParameter... p_params) {
		// The varargs are copied into a collection and the work is delegated.
		DataParameterCollection dpc = new DataParameterCollection();
		for (DataParameter dp : p_params) {
			dpc.add(dp);
		}
		return executeNonQuery(p_sql, dpc);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataTable executeQuery(String p_sql) {
		p_sql = parseDBSS(p_sql);
		Statement sm = null;
		ResultSet rs = null;
		Connection connection = allocateConnection();
		try {
			try {
				// Read-only is only a hint; a driver refusing it is ignored, as is a refused fetch
				// size below.
				connection.setReadOnly(true);
			} catch (SQLException e) {
			}
			// A forward-only, read-only cursor is enough because DataTable reads the rows once.
			sm = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			try {
				sm.setFetchSize(128);
			} catch (SQLException e) {
			}
			if (ThreadServerDebugLogManager.isDebugging()) {
				String key = "DataAccessService.executeQuery(String):" + GUID.newGUID();
				ThreadServerDebugLogManager.addBeginServerLog(key, "SQL", p_sql);
				rs = sm.executeQuery(p_sql);
				ThreadServerDebugLogManager.addEndServerLog(key);
			} else {
				rs = sm.executeQuery(p_sql);
			}
			// The DataTable is built while the ResultSet is still open, since the finally block
			// closes it.
			return new DataTable(rs, p_sql, getRowsLimit());
		} catch (SQLException e) {
			throw new DataAccessException(String
					.format("执行SQL[%1$s]时发生异常。", p_sql), e);
		} finally {
			try {
				closeResultSet(rs);
				closeStatement(sm);
			} finally {
				try {
					// Read-only is reset before release so that the next user of the connection
					// can write.
					connection.setReadOnly(false);
				} catch (SQLException e) {
				}
				releaseConnection(connection);
			}
		}
	}

	@Override
	public DataTable queryForDataTable(String p_sql) {
		// Unlike executeQuery, the SQL is sent as is, so a "DBSS<name>" marker is not resolved.
		Statement sm = null;
		ResultSet rs = null;
		Connection connection = allocateConnection();
		try {
			try {
				connection.setReadOnly(true);
			} catch (SQLException e) {
			}
			sm = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			try {
				sm.setFetchSize(128);
			} catch (SQLException e) {
			}
			if (ThreadServerDebugLogManager.isDebugging()) {
				// The debug key reuses the executeQuery(String) label.
				String key = "DataAccessService.executeQuery(String):" + GUID.newGUID();
				ThreadServerDebugLogManager.addBeginServerLog(key, "SQL", p_sql);
				rs = sm.executeQuery(p_sql);
				ThreadServerDebugLogManager.addEndServerLog(key);
			} else {
				rs = sm.executeQuery(p_sql);
			}
			return new DataTable(rs, p_sql, getRowsLimit());
		} catch (SQLException e) {
			throw new DataAccessException(String
					.format("执行SQL[%1$s]时发生异常。", p_sql), e);
		} finally {
			try {
				closeResultSet(rs);
				closeStatement(sm);
			} finally {
				try {
					connection.setReadOnly(false);
				} catch (SQLException e) {
				}
				releaseConnection(connection);
			}
		}
	}

	public DataTable executeQuery(String p_sql, int rowLimit){
		// Same flow as executeQuery(String), except that the row cap is chosen from rowLimit and
		// getRowsLimit below.
		p_sql = parseDBSS(p_sql);
		Statement sm = null;
		ResultSet rs = null;
		Connection connection = allocateConnection();
		try {
			try {
				connection.setReadOnly(true);
			} catch (SQLException e) {
			}
			sm = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			try {
				sm.setFetchSize(128);
			} catch (SQLException e) {
			}
			if (ThreadServerDebugLogManager.isDebugging()) {
				String key = "DataAccessService.executeQuery(String, int):" + GUID.newGUID();
				ThreadServerDebugLogManager.addBeginServerLog(key, "SQL", p_sql);
				rs = sm.executeQuery(p_sql);
				ThreadServerDebugLogManager.addEndServerLog(key);
			} else {
				rs = sm.executeQuery(p_sql);
			}
			int limit = getRowsLimit();
			// The caller's limit applies when positive and below the configured limit (or no limit,
			// -1, is configured); otherwise the configured limit applies. With a configured limit
			// of 10000, rowLimit 500 gives 500 and 20000 gives 10000.
			if (rowLimit > 0 && (limit < 0 || rowLimit < limit)){
				return new DataTable(rs, p_sql, rowLimit);
			}
			return new DataTable(rs, p_sql, limit);
		} catch (SQLException e) {
			throw new DataAccessException(String
					.format("执行SQL[%1$s]时发生异常。", p_sql), e);
		} finally {
			try {
				closeResultSet(rs);
				closeStatement(sm);
			} finally {
				try {
					connection.setReadOnly(false);
				} catch (SQLException e) {
				}
				releaseConnection(connection);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public DataTable executeQuery(String p_sql, DataParameterCollection p_params) {
		// Parameterised form of executeQuery; the statement is prepared before the fetch size and
		// the values are set.
		p_sql = parseDBSS(p_sql);
		PreparedStatement sm = null;
		ResultSet rs = null;
		Connection connection = allocateConnection();
		try {
			try {
				connection.setReadOnly(true);
			} catch (SQLException e) {
			}
			sm = createPreparedStatement(connection, p_sql);
			try {
				sm.setFetchSize(128);
			} catch (SQLException e) {
			}
			try {
				try {
					if (p_params != null) {
						for (int i = 0; i < p_params.size(); i++) {
							setStatementParameterValue(connection, sm, i + 1, p_params.get(i));
						}
					}
				} catch (Exception e) {
					throw new DataAccessException(String.format("SQL[%1$s]参数绑定失败。",
							p_sql), e);
				}
				if (ThreadServerDebugLogManager.isDebugging()) {
					String key = "DataAccessService.executeQuery(String, DataParameterCollection):" + GUID.newGUID();
					ThreadServerDebugLogManager.addBeginServerLog(key, "SQL", p_sql);
					rs = sm.executeQuery();
					ThreadServerDebugLogManager.addEndServerLog(key);
				} else {
					rs = sm.executeQuery();
				}
				// The row cap comes only from getRowsLimit; the caller cannot pass one here.
				return new DataTable(rs, p_sql, getRowsLimit());
			} catch (SQLException e) {
				throw new DataAccessException(String.format(
						"执行SQL[%1$s]时发生异常。参数为[%2$s]", p_sql,
						getParametersString(p_params)), e);
			}
		} finally {
			try {
				closeResultSet(rs);
				closeStatement(sm);
			} finally {
				try {
					connection.setReadOnly(false);
				} catch (SQLException e) {
				}
				releaseConnection(connection);
			}
		}
	}

	/**
	 * Values are joined with commas and nulls written as "null"; values 5, null, "a" give
	 * "5,null,a".
	 */
	private String getParametersString(DataParameterCollection p_params){
		StringCollection ps = new StringCollection();
		for (DataParameter p : p_params) {
			if (p.getValue() != null) {
				ps.add(p.getValue().toString());
			} else {
				ps.add("null");
			}
		}
		return StringUtil.join(ps.toArray(), ",");
	}

	/**
	 * {@inheritDoc}
	 */
	public DataTable executeQuery(String p_sql, DataParameter... p_params) {
		DataParameterCollection dpc = new DataParameterCollection();
		for (DataParameter dp : p_params) {
			dpc.add(dp);
		}
		return executeQuery(p_sql, dpc);
	}

	/**
	 * {@inheritDoc}
	 */
	public void callStoreProcedure(String p_procedureName) {
		// No parameters produce the escape "{ call p }".
		callStoreProcedure(p_procedureName, new DataParameter[] {});
	}

	/**
	 * {@inheritDoc}
	 */
	public DataParameterCollection callStoreProcedure(String p_procedureName,
			DataParameterCollection p_params) {
		CallableStatement sm = null;
		Connection connection = allocateConnection();
		try {
			// Building the CallableStatement also binds inputs and registers outputs.
			sm = createCallableStatemnet(connection, p_procedureName, p_params);
			try {
				if (ThreadServerDebugLogManager.isDebugging()) {
					String key = "DataAccessService.callStoreProcedure(String, DataParameterCollection):" + GUID.newGUID();
					ThreadServerDebugLogManager.addBeginServerLog(key, "SQL", p_procedureName);
					sm.executeUpdate();
					ThreadServerDebugLogManager.addEndServerLog(key);
				} else {
					sm.executeUpdate();
				}
				// The result holds, in order, the clone() of every input parameter; for non-In
				// directions the value is replaced by getObject at the same 1-based index.
				DataParameterCollection dpc = new DataParameterCollection();
				for (int i = 1; i <= p_params.size(); i++) {
					DataParameter dp = p_params.get(i - 1).clone();
					if (!dp.getDirection().equals(DataParameterDirection.In)) {
						dp.setValue(sm.getObject(i));
					}
					dpc.add(dp);
				}
				return dpc;
			} catch (SQLException e) {
				throw new DataAccessException(String.format("执行存储过程[%1$s]时发生异常。",
						p_procedureName), e);
			}
		} finally {
			try {
				// Restores the autocommit that createCallableStatemnet turned off for SYBASEIQ;
				// failures are ignored so that close and release still run.
				if (this.getDatabaseProductName().equals("SYBASEIQ")) {
					try {
						connection.setAutoCommit(true);
					} catch (SQLException e) {
					}
				}
				closeStatement(sm);
			} finally {
				releaseConnection(connection);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataParameterCollection callStoreProcedure(String p_procedureName,
			DataParameter... p_params) {
		DataParameterCollection dpc = new DataParameterCollection();
		for (DataParameter dp : p_params) {
			dpc.add(dp);
		}
		return callStoreProcedure(p_procedureName, dpc);
	}

	/**
	 * 解析SQL字符串中对DBSS的调用的命令，并执行相关的解析命令，返回SQL字符串。
	 * @param p_sql {  待解析校验的SQL字符串。}
	 * @return { 解析后的SQL字符串。}
	 */
	public String parseDBSS(String p_sql) {
		// Only the first "DBSS<name>" match counts, and the name may be empty.
		Pattern pattern = Pattern.compile("DBSS<(\\w*)>");
		Matcher matcher = pattern.matcher(p_sql);
		if (matcher.find()) {
			// On a match the whole SQL is replaced by the platform resource text for that name and
			// the current DBMS type; the text around the marker is dropped.
			return Platform.getPlatform().getResource().getDBSS(
					matcher.group(1), getDatabaseProductName());
		}
		return p_sql;
	}

	@Override
	public void beginTrans() {
		// On a new service getConnectionUrl replaces lcm; the manager's state is per thread, so
		// either instance serves.
		getLocalConnectionManager().beginTrans(getConnectionUrl());
	}

	@Override
	public void beginTrans(String desc) {
		// Same as beginTrans(), with a description passed to the manager.
		getLocalConnectionManager().beginTrans(getConnectionUrl(), desc);
	}

	@Override
	public void commit() {
		try {
			// Reads lcm directly, so beginTrans or another call that created lcm must come first;
			// SQLException becomes DataAccessException.
			lcm.commit(getConnectionUrl());
		} catch (SQLException e) {
			throw new DataAccessException ("提交异常", e);
		}
	}

	@Override
	public void rollback() {
		try {
			// Same precondition on lcm as commit.
			lcm.rollback(getConnectionUrl());
		} catch (SQLException e) {
			throw new DataAccessException("回滚异常", e);
		}
	}

	public void printConnectionID(){
		// Same precondition on lcm as commit.
		lcm.printConnectionID(getConnectionUrl());
	}

	// 输出SQL执行时间
	private void debugSqlPerf(long end, String p_sql){
		// end is divided by 1,000,000, so it is treated as nanoseconds; 2,500,000 logs as 2ms
		// after integer division.
		Platform.getPlatform().getLogger().info(p_sql + "----------,用时" + end / 1000000 + "ms");
	}

	/**
	 * 获取SQL执行后结果集克隆的最大记录数限制; -1代表不限制
	 * @return { 最大记录数限制 }
	 */
	private int getRowsLimit(){
		// -1 means no limit; 10000 is used when a limit applies but none or a bad one is
		// configured.
		int defaultMaxRows = 10000,
				rowLimit = -1;
		// Reads the field directly, so the URL must already be loaded; callers allocate a
		// connection first, which loads it. In-memory URLs are never limited.
		if(connectionUrl.startsWith("jdbc:mwdbc:mem"))
			return rowLimit;
		// A limit applies only once the business-entity cache is Initialized and the platform
		// enables row-limit checks; otherwise -1 is returned.
		if(BusinessEntityCacheManager.getSingleton().getCacheState().equals(CacheState.Initialized)
				&& Platform.getPlatform().getCheckRowLimit()){
			// A fresh parser is used here rather than the cached one.
			ConnectionUrlParser parser = new ConnectionUrlParser(getConnectionUrl());
			String rl = parser.getMaxRows();
			if(StringUtil.isNullOrEmpty(rl)){
				return defaultMaxRows;
			}
			try {
				// Worked values: a maxRows of "5000" gives 5000, "0" or "-3" give 10000, and "abc"
				// fails parsing and gives 10000.
				rowLimit = Integer.parseInt(rl);
				if(rowLimit <= 0){
					rowLimit = defaultMaxRows;
				}
			} catch (Exception e) {
				rowLimit = defaultMaxRows;
			}
		}
		return rowLimit;
	}
}
