package dorvizo.pi3000.framework.data;

/**
 * 数据库管理系统类型
 *
 */
public enum DbmsType {

	/**
	 * The names are compared as strings elsewhere, such as "ORACLE" and "DB2" in SequenceCache.
	 */
	ORACLE, // Oracle
	DB2, // DB2
    SQLSERVER, // Microsoft SQL Server
    SYBASEIQ, //Sybase IQ
    DM, //达梦数据库
    KINGBASE //人大金仓数据库
}
