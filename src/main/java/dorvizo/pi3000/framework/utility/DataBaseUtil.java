/*
 * Static database helpers: building a connection string with per-product defaults, choosing the
 * tablespace clause for DDL, and reading the database server's current time through the platform
 * data access service.
 */
package dorvizo.pi3000.framework.utility;

import java.sql.Timestamp;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.exception.MWRuntimeException;

/**
 * 该类为数据库相关工具类
 */
public class DataBaseUtil {

  public static String buildConnectionString(String p_dbType,
                                             String p_host,
                                             String p_port,
                                             String p_dbName,
                                             String p_userName,
                                             String p_pwd,
                                             int p_initPoolSize) {
    String connStr =
        "jdbc:mwdbc:%s://Server=%s:%s;Database=%s;User=%s;Password=%s;initPoolSize=%s";

    //---默认数据库类型
    if(StringUtil.isNullOrEmpty(p_dbType)){
      // The default product and port checks ignore case. A port is only defaulted for the four
      // listed products, so other products pass an empty or null port through.
      p_dbType = "oracle";
    }

    //---oracle默认端口
    if (StringUtil.equalsIgnoreCase("oracle", p_dbType)
        && StringUtil.isNullOrEmpty(p_port)) {
      p_port = "1521";
    }

    //db2默认端口
    if (StringUtil.equalsIgnoreCase("db2", p_dbType)
        && StringUtil.isNullOrEmpty(p_port)) {
      p_port = "50000";
    }

    //sybase iq默认端口
    if (StringUtil.equalsIgnoreCase("sybaseiq", p_dbType)
        && StringUtil.isNullOrEmpty(p_port)) {
      p_port = "2638";
    }


    //KINGBASE默认端口
    if(StringUtil.equalsIgnoreCase("KINGBASE", p_dbType)
       && StringUtil.isNullOrEmpty(p_port)){
      p_port = "54321";
    }

    //初始化连接池数目
    if (p_initPoolSize <= 0) {
      // Zero or negative pool sizes become 5.
      p_initPoolSize = 5;
    }

    return String.format(connStr, p_dbType, p_host, p_port, p_dbName,
                         p_userName, p_pwd, p_initPoolSize);

  }//end buildConnectionString

  /**
   * dbType is compared exactly and case-sensitively. Any value other than the four upper-case
   * names, including null, gets the " on " form.
   */
  public static String getTableSpaceSqlSection(String p_tabspacename,String dbType){
    if ("ORACLE".equals(dbType)||"KINGBASE".equals(dbType))
      return " tablespace "+p_tabspacename;
    else if ("DB2".equals(dbType)||"SYBASEIQ".equals(dbType)) {
      return " in " + p_tabspacename;
    }
    return " on " + p_tabspacename;
  }

  /**
   * 获取数据库的当前时间
   *
   * @return 当前时间的timestamp
   */
  public static Timestamp getDBDateTime() {
    // The product name picks the dialect's current-time query. Unlisted products throw
    // MWRuntimeException before any query runs.
    String dbmsType = DataAccessServiceFactory.create()
        .getDatabaseProductName();
    String sql = null;
    if ("ORACLE".equalsIgnoreCase(dbmsType)
        || "DM".equalsIgnoreCase(dbmsType)
        || "KINGBASE".equalsIgnoreCase(dbmsType)) {
      sql = "select sysdate from dual";
    }
    else if ("DB2".equalsIgnoreCase(dbmsType)) {
      sql = "select current timestamp from sysibm.sysdummy1";
    }
    else if ("SQLSERVER".equalsIgnoreCase(dbmsType)
             || "SYBASEIQ".equalsIgnoreCase(dbmsType)) {
      sql = "select getdate()";
    }
    else {
      throw new MWRuntimeException("不支持的数据库类型:" + dbmsType);
    }

    DataTable dt = DataAccessServiceFactory.create().executeQuery(sql);
    // Reads the first column of the first row and casts it to Timestamp.
    return (Timestamp) dt.getRow(0).getValue(0);
  }
}
