/*
 * Opens JDBC connections from a URL read by ConnectionUrlParser. When the URL names a data source,
 * that source is looked up through JNDI and asked for a connection. Otherwise the driver class is
 * loaded and DriverManager connects with the parsed user name and password. Every failure is
 * rethrown as a DataAccessException.
 */
package dorvizo.pi3000.framework.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;

public abstract class ConnectionFactory {
	public static Connection createConnection(String p_url) {
		ConnectionUrlParser parser = new ConnectionUrlParser(p_url);
		return createConnection(parser);
	}
	
	public static Connection createConnection(ConnectionUrlParser p_urlParser){
		// The data-source branch returns early, so the driver, credential and Oracle settings
		// below apply only to direct connections.
		if (p_urlParser.hasDataSource()){
			String dss = p_urlParser.getDataSource();
			
			try{
				InitialContext ic = new InitialContext();
				
				DataSource ds = (DataSource)ic.lookup(dss); 
				
				return ds.getConnection();
			}catch(Exception e){
				// The failure is logged before being rethrown, so it is recorded even if a caller
				// swallows the exception.
				Platform.getPlatform().getLogger().error(String.format("通过DataSource[%1$s]创建数据库连接失败。", p_urlParser.getDataSource()), e);
				throw new DataAccessException(String.format("通过DataSource[%1$s]创建数据库连接失败。", p_urlParser.getDataSource()), e);
			}
		}

		Connection conn = null;
		
		String connUrl;

		try {
			// Loading the driver class runs its static initializer, which registers the driver
			// with DriverManager.
			Class.forName(p_urlParser.getDriverClassName());
		} catch (ClassNotFoundException e) {
			throw new DataAccessException(String.format("加载数据库驱动类[%1$s]失败。", p_urlParser.getDriverClassName()), e);
		}

		try {
			connUrl = p_urlParser.getNativeConnectionUrl();
			Properties props = new Properties();
			props.put("user", p_urlParser.getUserName());
			props.put("password", p_urlParser.getPassword());
			// Only URLs containing "jdbc:oracle" get the defaultRowPrefetch and defaultBatchValue
			// properties.
			if(StringUtil.contains(connUrl, "jdbc:oracle")){
				props.put("defaultRowPrefetch", "30");
				props.put("defaultBatchValue", "5");
			}
			conn = DriverManager.getConnection(connUrl, props);
		} catch (SQLException e) {
			// The message names only the DBMS type and the server name, so the URL's user name and
			// password stay out of it.
			throw new DataAccessException(
			        String.format("创建数据库连接[%1$s]失败。",
			                String.format("DbmsType=%1$s;ServerName=%2$s", p_urlParser.getDbmsType(), p_urlParser.getServerName())), e);
		}

		return conn;
	}
}
