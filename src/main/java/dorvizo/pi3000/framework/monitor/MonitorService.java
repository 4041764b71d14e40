/*
 * Exposes monitoring and administration operations as XML-RPC methods, each registered under a
 * servicemonitor.MonitorService alias. Most methods pass straight through to the Platform
 * singleton: its config for the database connection string and service descriptors, its logger for
 * log queries and counts, and its state and cache synchronizer. setService instead launches an
 * external deployer process and drains its output through two StreamGobbler threads until the
 * process exits. getRuntimeInfo merges platform state, pool figures, cache state, log counts and a
 * service level into one string by calling getCacheState and getLogCountByLevel. MonitorService
 * has no fields, so calls share state only through the platform.
 */
package dorvizo.pi3000.framework.monitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dorvizo.pi3000.framework.cache.BusinessEntityCacheManager;
import dorvizo.pi3000.framework.data.ConnectionFactory;
import dorvizo.pi3000.framework.data.ConnectionPool;
import dorvizo.pi3000.framework.data.ConnectionPoolManager;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.logging.LogLevel;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.service.ServiceDescriptor;
import dorvizo.pi3000.framework.service.ServiceDescriptorConfigSection;
import dorvizo.pi3000.framework.servlets.ServiceLevelCal;
import dorvizo.pi3000.framework.utility.DateUtil;
import dorvizo.pi3000.framework.utility.Dom4jUtil;
import dorvizo.pi3000.framework.utility.FileUtil;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.utility.TokenUtil;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcMethod;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 *
 * <p>Title: MonitorService.java</p>
 * <p>Description:基础应用服务监听组件XMLRPC方法类</p>
 * 
 */
public class MonitorService {
	/**
	 * 启停用户自定义的服务
	 * @param p_serviceType 服务类型
	 * @param p_cmd 命令stop start update
	 * @return complete失败null
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.setService")
	public String setService(String p_serviceType, String p_cmd){
		// Stays null unless the child process exits with code 0, so a nonzero exit, an IO failure
		// and an interrupt all return null to the caller.
		String result=null;
		String ip = null;
        String cmdStr = null;
        Process process = null;
        Runtime runtime = Runtime.getRuntime( );
        // The WLSLIB environment variable chooses the directory of the jar that goes on the
        // child's classpath.
        String wlslib=System.getenv("WLSLIB");
		try {
			InetAddress addr =InetAddress.getLocalHost();
			ip =addr.getHostAddress();
		} catch (UnknownHostException e1) {

			// A failed local-address lookup is only printed; ip stays null and the admin URL falls
			// back to localhost.
			e1.printStackTrace();
		}
		String jarPath;
		if(wlslib!=null){
			jarPath = wlslib + "/weblogic.jar";
		}
		else{
			// Used only when WLSLIB is unset.
			jarPath = "C:/bea/weblogic92/server/lib/weblogic.jar";
		}
		String host = (ip!=null) ? ip : "localhost";
		// Passing an array to exec gives each element to the child as its own argument with no
		// shell parsing; p_cmd becomes a flag, so "stop" is sent as "-stop", and a null
		// p_serviceType becomes the text "null".
		String[] cmdArray = new String[] {
				"java", "-cp", jarPath, "weblogic.Deployer",
				"-adminurl", "t3://" + host + ":7001",
				"-name", String.valueOf(p_serviceType),
				"-username", "weblogic",
				"-password", "PASSWORD_PLACEHOLDER",
				"-" + p_cmd };
		// The space-joined form is built only for printing; the process itself is started from
		// cmdArray.
		StringBuilder cmdBuf = new StringBuilder();
		for (int i = 0; i < cmdArray.length; i++) {
			if (i > 0) {
				cmdBuf.append(' ');
			}
			cmdBuf.append(cmdArray[i]);
		}
		cmdStr = cmdBuf.toString();
		
		System.out.println(cmdStr);
		try {
			process = runtime.exec(
			             cmdArray);
			System.out.println("========after process.exec()");
			System.out.println("========before process.waitFor()");
			System.out.println(p_serviceType+"服务重启中，请稍侯......");

			// Both stdout and stderr are drained on separate threads so the child cannot block on
			// a full pipe buffer before waitFor returns.
			StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(),"Error");
			StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(),"Output");

	        errorGobbler.start();
	        outputGobbler.start();
			 // Blocks the calling XML-RPC thread until the deployer process ends.
			 int progEnd = process.waitFor();
			 System.out.println("========after process.waitFor()");
			 if (progEnd == 0){
				 System.out.println(p_serviceType+"服务重启成功。");
				 result="complete";
			 }
			 System.out.println("========before Runtime.gc()");
			 runtime.gc();
		} catch (IOException e) {
			System.out.println(p_serviceType+"服务重启失败。");
			e.printStackTrace();
		} catch (InterruptedException e) {
			System.out.println(p_serviceType+"服务重启失败。");
			e.printStackTrace();
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// further up can still see it.
			Thread.currentThread().interrupt();
		}
		return result;
	}
	/**
	 * Thread that reads one child-process stream line by line into the platform logger, stopping
	 * when the stream reaches end of file; type "Error" logs at error level and any other type at
	 * info.
	 */
	class StreamGobbler extends Thread
	{
	    InputStream is;
	    String type = null;

	    StreamGobbler(InputStream is, String type)
	    {
	        this.is = is;
	        this.type = type;
	    }

	    public void run()
	    {

	        try
	        {
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);
	            String line = null;
	            while ( (line = br.readLine()) != null){
	            	if(type.equals("Error")){
						Platform.getPlatform().getLogger().error(line);
					}
				else{
					Platform.getPlatform().getLogger().info(line);
				}
	            }
	        } catch (IOException ioe)
	            {
	            Platform.getPlatform().getLogger().error("更新服务时出现异常",ioe);
	            	
	            }
	    }
	}
	/**
	 * 获取当前数据库连接池信息
	 * @return 长连接池信息
	 * int[0]:最大连接池数目,int[1]：初始化连接池数目, 
	 * int[2]: 空闲数目, int[3]: 正在使用数目
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getDBPoolInfo")
	public int[] getDBPoolInfo(){
		// Slot 0 holds the maximum size, slot 1 the initial size, and slots 2 and 3 the first two
		// entries of getPoolInfo, or -1 for both when the pool reports no info; any exception,
		// including an unknown connection string, makes the whole result null.
		int[] dbPoolInfo = new int[4];  
		String dbConnUrl = Platform.getPlatform().getConfig().getValue("Database.ConnectionString");
		try {
			ConnectionPool pool = ConnectionPoolManager.getConnectionPool(dbConnUrl);
			int maxSize = pool.getMaxSize();
			int initSize = pool.getInitPoolSize();
			int[] info = pool.getPoolInfo();
			dbPoolInfo[0] = maxSize;
			dbPoolInfo[1] = initSize;
			dbPoolInfo[2] = (info == null) ? -1 : info[0];
			dbPoolInfo[3] =  (info == null) ? -1 : info[1];
			return dbPoolInfo;
		} catch (Exception e) {
			Platform.getPlatform().getLogger().error("数据库连接字符串配置出错。");
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获取当前数据库连接池配置信息
	 * @return 初始化连接池数目
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getDBPoolInitSize")
	public int getDBPoolInitSize(){
		String dbConnUrl = Platform.getPlatform().getConfig().getValue("Database.ConnectionString");
		try {
			ConnectionPool pool = ConnectionPoolManager.getConnectionPool(dbConnUrl);
            return pool.getInitPoolSize();
		} catch (Exception e) {
			Platform.getPlatform().getLogger().error("数据库连接字符串配置出错。");
			e.printStackTrace();
		}
		// Reached only after an exception, so the caller cannot tell a failure from a configured
		// initial size of 0.
		return 0;
	}

	/**
	 * 获取数据库连接字符串
	 * @return 数据库连接字符串
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getDBConnString")
	public String getDBConnString(){
		return Platform.getPlatform().getConfig().getValue("Database.ConnectionString");
	}
	
	/**
	 * 获取ServiceBroker配置信息
	 * @return ServiceBroker table
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getServiceBrokerTable")
	public static DataTable getServiceBrokerTable(){
		// Returns null when the config holds no service descriptor section.
		ServiceDescriptorConfigSection serviceDescriptors = Platform.getPlatform().getConfig().
			getObject(ServiceDescriptorConfigSection.class);
		if(serviceDescriptors!=null){
			DataTable serviceBrokerTable = new DataTable();		
			
			ServiceDescriptor[] sd = serviceDescriptors.getDescriptors();
			
			serviceBrokerTable.appendColumn("SERVICETYPE").setColumnType(Types.VARCHAR);
			serviceBrokerTable.appendColumn("SERVICEID").setColumnType(Types.VARCHAR);
			serviceBrokerTable.appendColumn("SERVICEADDR").setColumnType(Types.VARCHAR);
			serviceBrokerTable.appendColumn("SERVICESTATE").setColumnType(Types.VARCHAR);
			serviceBrokerTable.appendColumn("OPERATION").setColumnType(Types.VARCHAR);
			// OPERATION is marked read-only and, like SERVICESTATE, is never filled here; each row
			// gets only type, ID and URL.
			serviceBrokerTable.getColumn("OPERATION").setReadOnly(true);
			for (ServiceDescriptor serviceDescriptor:sd){
				DataRow row  = serviceBrokerTable.appendRow();
				row.setValue("SERVICETYPE", serviceDescriptor.getType());
				row.setValue("SERVICEID", serviceDescriptor.getID());
				row.setValue("SERVICEADDR", serviceDescriptor.getUrl());
			}
			return serviceBrokerTable;
		}
		return null;
	}
	
	/**
	 * 修改配置文件中ServiceBroker
	 * @param p_serviceBrokerXml 包含ServiceBroker信息XML
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.setServiceBroker")
	public void setServiceBroker(String p_serviceBrokerXml){
		// A new section is built from the XML alone, so descriptors absent from p_serviceBrokerXml
		// are dropped when it replaces the stored one.
		ServiceDescriptorConfigSection serviceDescriptors = new ServiceDescriptorConfigSection();	
		ServiceDescriptor serviceDescriptor = null;
		ArrayList<ServiceDescriptor> newSd = new ArrayList<ServiceDescriptor>();

		Document root = Dom4jUtil.getInstance().getDocumentByXml(p_serviceBrokerXml);
		// The "//" path matches serviceDescriptor elements at any depth; an attribute missing from
		// an element leaves the matching descriptor field null.
		List nodes = root.selectNodes("//serviceDescriptor");
		for(int i=0;i<nodes.size();i++){
			Element e = (Element)nodes.get(i);
			serviceDescriptor = new ServiceDescriptor();
			serviceDescriptor.setType(e.attributeValue("type"));
			serviceDescriptor.setID(e.attributeValue("id"));
			// Access mode is always fixed to "xmlrpc" and is not read from the XML.
			serviceDescriptor.setAccessMode("xmlrpc");
			serviceDescriptor.setUrl(e.attributeValue("url"));
			newSd.add(serviceDescriptor);
		}
		
		// An array already sized to the list lets toArray fill and return that same array.
		ServiceDescriptor[] sd = new ServiceDescriptor[newSd.size()];
		
		serviceDescriptors.setDescriptors(newSd.toArray(sd));
		
		Platform.getPlatform().getConfig().setObject(serviceDescriptors, true);
	}	
	/**
	 * 打印日志
	 * @param p_logType 日志级别
	 * @param p_logMsg 日志消息
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.logger")
	public void logger(String p_logType, String p_logMsg){
		try{
			// Level names match case-insensitively, so "WARN" and "warn" both log as warn; an
			// unknown or null level logs nothing and raises no error.
			if("warn".equalsIgnoreCase(p_logType)){
				Platform.getPlatform().getLogger().warn(p_logMsg);
			}
			else if("debug".equalsIgnoreCase(p_logType)){
				Platform.getPlatform().getLogger().debug(p_logMsg);
			}
			else if("info".equalsIgnoreCase(p_logType)){
				Platform.getPlatform().getLogger().info(p_logMsg);
			}
			else if("error".equalsIgnoreCase(p_logType)){
				Platform.getPlatform().getLogger().error(p_logMsg);
			}
			else if("fatal".equalsIgnoreCase(p_logType)){
				Platform.getPlatform().getLogger().fatal(p_logMsg);
			}
			else if("trace".equalsIgnoreCase(p_logType)){
				Platform.getPlatform().getLogger().trace(p_logMsg);
			}
		}catch(RuntimeException e){
			// Wraps any runtime failure from the logger with a message before rethrowing.
			throw new RuntimeException("输出日志信息时发生异常。",e);
		}
	}	
	/**
	 * 设置配置文件中的dataSource
	 * @param p_key  键
	 * @param p_value 值
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.setDataSource")
	public void setDataSource(String p_key,String p_value){
		try{
			// Writes any config key, not only data source keys, with the same boolean flag that
			// setServiceBroker passes to setObject.
			Platform.getPlatform().getConfig().setValue(p_key,p_value,true);
		}catch(RuntimeException e){
			throw new RuntimeException("更新数据库连接字符串时发生异常。",e);
		}
	}	
	/**
	 * 测试当前配置文件中的数据库是否连接正常
	 * @param p_connUrl 配置文件键
	 * @return 正常返回TRUE，否则返回null
	 * @throws SQLException 
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.testDataSource")
	public String testDataSource(String p_connUrl) throws SQLException{
		String connIsValid = null;
		Connection conn = null;
		ResultSet rs = null;
		Statement stmt = null;
		// The test query reads the dual table, so it succeeds only on databases that provide one.
		String testSql = "select 1 from dual";
		try {
			conn = ConnectionFactory.createConnection(p_connUrl);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(testSql);
			// Returns "TRUE" when the query yields at least one row and null when it yields none.
			while(rs.next()){
				connIsValid = "TRUE";
			}
		} catch (SQLException e) {
			// Only the message of the original SQLException is carried into the new one.
			throw new SQLException(e.getMessage());
		}finally {
			 // Closes the result set, statement and connection in the reverse order they were
			 // opened.
			 if (rs != null) rs.close();
			 if (stmt != null) stmt.close();
			 if (conn != null) conn.close();
			 rs = null;stmt = null;conn = null;
		}
		return connIsValid;
	}

	/**
	 * 获取缓存状态
	 * @return  缓存状态
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getCacheState")
	public String getCacheState(){
		return BusinessEntityCacheManager.getSingleton().getCacheState().toString();
	}

	/**
	 * 重载缓存
	 * @return  缓存状态
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.reloadCache")
	public String reloadCache(){
		return BusinessEntityCacheManager.getSingleton().reloadCache().toString();
	}
	
	/**
	 * 保存config.xml文件
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.saveServiceBrokerConfig")
	public void saveConfigInfo() {
		Platform.getPlatform().getConfig().saveConfigInfo();
	}
	/**
	 * 查询指定日志文件中指定时间后记录数
	 * @param p_time 查询时间
	 * @param p_levels 日志数组
	 * @param p_count 指定查询数目
	 * @param p_includingFirst 是否包含此条日志 
	 * @see LogLevel True/false包含/不包含指定时间日志
	 * @return 记录集以XML返回
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getLogContentAfter")
	public String getLogContentAfter(String p_time,String p_levels,int p_count,boolean p_includingFirst){
		return Platform.getPlatform().getLogger().getLogContentAfter(p_time,p_levels,p_count,p_includingFirst);
	}
	/**
	 * 查询指定日志文件中指定时间前记录数
	 * @param p_time 查询时间
	 * @param p_levels 日志数组
	 * @param p_count 指定查询数目
	 * @param p_includingFirst 是否包含此条日志
	 * @see LogLevel  True/false包含/不包含指定时间日志
	 * @return 记录集以XML返回
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getLogContentBefore")
	public String getLogContentBefore(String p_time,String p_levels,int p_count,boolean p_includingFirst){
		return Platform.getPlatform().getLogger().getLogContentBefore(p_time,p_levels,p_count,p_includingFirst);
	}
	/**
	 * 获得日志指定日期指定级别总数
	 * @param p_levels 日志类型
	 * @return 笔数
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getLogCountByLevel")
	public int getLogCountByLevel(String p_levels,String p_date){
		// p_levels is one level name or several joined by commas, and each name must match a
		// LogLevel constant exactly, since valueOf throws IllegalArgumentException otherwise;
		// "ERROR,WARN" sums the ERROR and WARN counts, while "ERROR, WARN" fails on the leading
		// space of " WARN".
		int totalLogCount = 0;
		String[] logType = null;
		// A null date counts across all dates; otherwise each count is limited to p_date.
		if(p_date==null){
			// indexOf greater than 0 means a comma after the first character, so ",ERROR" goes to
			// the single-name branch and valueOf fails on the whole string.
			if(p_levels.indexOf(",")>0){
				logType = p_levels.split(",");	
				for(int i=0;i<logType.length;i++){
					totalLogCount += Platform.getPlatform().getLogger().getLogCountByLevel(LogLevel.valueOf(logType[i]));
				}
			}else{
				totalLogCount += Platform.getPlatform().getLogger().getLogCountByLevel(LogLevel.valueOf(p_levels));
			}
		}
		else{
			if(p_levels.indexOf(",")>0){
				logType = p_levels.split(",");	
				for(int i=0;i<logType.length;i++){
					totalLogCount += Platform.getPlatform().getLogger().getLogCountByLevel(LogLevel.valueOf(logType[i]),p_date);
				}
			}else{
				totalLogCount += Platform.getPlatform().getLogger().getLogCountByLevel(LogLevel.valueOf(p_levels),p_date);
			}
		}
		
		return totalLogCount;
	}
	/**
	 * 读取日志指定日期指定级别记录
	 * @param p_levels 日志级别数组
	 * @return 记录
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getLogContent")
	public String getLogContent(String p_date,String p_levels){
		return Platform.getPlatform().getLogger().getLogContent(p_date,p_levels);
	}
	/**
	 * 删除所有日志记录
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.deleteAllLogs")
	public void deleteAllLogs(){
		Platform.getPlatform().getLogger().deleteAllLogs();
	}
	
	/**
	 * 获取当前容器状态
	 * @return 命名状态
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getPlatformState")
	public static String getPlatformState(){
		return Platform.getPlatform().getPlatformState().toString();
	}
	
	/**
	 * 获取当前容器运行信息
	 * @return 命名状态,长连接池，预警信息
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getRuntimeInfo")
	public String getRuntimeInfo(){
		// Builds comma-separated key=value pairs, for example
		// state=S,db_conn_count=5,db_conn_idle_count=3,dbstate=OK,cachestate=C,log_error_count=2,log_warn_count=0,level=L,
		// ending with level and no trailing comma.
		StringBuffer buf = new StringBuffer();
		buf.append("state=").append(Platform.getPlatform().getPlatformState().name()).append(",");
		String dbConnUrl = Platform.getPlatform().getConfig().getValue("Database.ConnectionString");
		// Pool, dbstate and cachestate entries appear only when a connection string is configured.
		if(!StringUtil.isNullOrEmpty(dbConnUrl)){
			ConnectionPool pool = ConnectionPoolManager.getConnectionPool(dbConnUrl);
			int[] poolInfo = pool.getPoolInfo();
			if(poolInfo != null){
				buf.append("db_conn_count=").append(poolInfo[0]).append(",");
				buf.append("db_conn_idle_count=").append(poolInfo[1]).append(",");
				buf.append("dbstate=OK,");
			}else{
				// A pool with no info is reported as a container-managed data source instead of
				// pool counts.
				buf.append("dbstate=容器管理数据源,");
			}
			buf.append("cachestate=").append(getCacheState()).append(",");
		}
		// Log counts use the current time formatted by DateUtil as the date filter passed to the
		// logger.
		String sDate = DateUtil.formatLongtime(new Date());
		int errorLogs = getLogCountByLevel(LogLevel.ERROR.name(), sDate);
		buf.append("log_error_count=").append(errorLogs).append(",");
		int warnLogs = getLogCountByLevel(LogLevel.WARN.name(), sDate);
		buf.append("log_warn_count=").append(warnLogs).append(",");	
		// The service level is computed from the platform state name together with the JVM's free
		// and total memory.
		buf.append("level=").append(ServiceLevelCal.calcLevel(
				Platform.getPlatform().getPlatformState().name(), 
				Runtime.getRuntime().freeMemory(), 
				Runtime.getRuntime().totalMemory()));
		return buf.toString();
	}
	
	/**
	 * 获取config.xml配置文件内容
	 * @return config.xml的内容
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getConfigFile")
	public String getConfigFile(){
		return FileUtil.readFile(Platform.getPlatform().getConfigDir() + File.separator + "config.xml");
	}
	
	/**
	 * 获取web.xml文件内容
	 * @return web.xml的内容
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.getWebXml")
	public String getWebXml(){
		// web.xml is read from the same config directory as config.xml.
		return FileUtil.readFile(Platform.getPlatform().getConfigDir() + File.separator + "web.xml");
	}
	
	/**
	 * 用户用户登录时把监听中的用户存放到内存中
	 * 
	 * @param tokeID
	 * @param userID
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.addUserToken")
	public void addUserToken(String tokeID, String userID) {	
	  // The local token cache is always updated; in cluster mode the same token and user pair is
	  // also handed to the platform's cache synchronizer as a UserToken.
	  TokenUtil.addTokeCache(tokeID, userID);	
 	  if(Platform.getPlatform().isCluster()) {
 		  UserToken userToken = new UserToken();
 		  userToken.setTokeID(tokeID);
 		  userToken.setUserID(userID);
 		  Platform.getPlatform().getCacheSynchronizer().addObject(userToken);
 	  }
	}
	
	/**
	 * 用户用户登出时释放掉内存中的用户
	 * 
	 * @param tokeID
	 * @param userID
	 */
	@XmlRpcMethod(alias = "servicemonitor.MonitorService.removeUserToken")
	public void removeUserToken(String tokeID, String userID) {
	// Mirrors addUserToken: the local entry is removed first, and in cluster mode a new UserToken
	// with the same pair is passed to removeObject.
	TokenUtil.removeCacheToken(tokeID, userID);
	if(Platform.getPlatform().isCluster()) {
		  UserToken userToken = new UserToken();
		  userToken.setTokeID(tokeID);
		  userToken.setUserID(userID);
		  Platform.getPlatform().getCacheSynchronizer().removeObject(userToken);
	  }
	}
}
