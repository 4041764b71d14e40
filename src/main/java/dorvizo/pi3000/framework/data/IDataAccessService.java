package dorvizo.pi3000.framework.data;

import java.util.List;

import dorvizo.pi3000.framework.utility.StringCollection;

/**
 * 数据库访问服务接口
 * 
 *
 */
public interface IDataAccessService {
	/**
	 * 将为此远程服务器接口实例的连接维护的数据库名称返回给客户调用程序。
	 * 
	 * @return 服务器返回维护的数据库产品
	 */
	public String getDatabaseProductName();

	/**
	 * 获取当前数据库连接字符串。
	 * 
	 * @return 当前数据库连接字符串
	 */
	public String getConnectionUrl();
	
	/**
	 * 指定当前数据库连接字符串。
	 * 
	 * @param p_cnntStr
	 *            数据库连接字符串,格式:jdbc:驱动类型://Server=服务器名;DataBase=数据库名;UID=用户名;PWD=口令
	 */
	public void setConnectionUrl(String p_cnntStr);

	/**
	 * 执行无结果返回的SQL语句，如INSERT、UPDATE、DELETE、CREATE、DROP等。
	 * 
	 * @param p_sql
	 *            待执行的SQL
	 * @return 此方法返回SQL影响的键值数目。
	 */
	public int executeNonQuery(String p_sql);

	/**
	 * 执行无结果返回的带参数的SQL语句，如INSERT、UPDATE、DELETE、CREATE、DROP等。
	 * 
	 * @param p_sql
	 *            待执行的SQL
	 * @param p_dpc
	 *            待执行的SQL中包含的参数化参数。
	 * @return 此方法返回SQL影响的键值数目。
	 */
	public int executeNonQuery(String p_sql, DataParameterCollection p_dpc);

	/**
	 * 执行无结果返回的带参数的SQL语句，如INSERT、UPDATE、DELETE、CREATE、DROP等。
	 * 
	 * <p>
	 * 与executeNonQuery(String p_sql, DataParameterCollection
	 * p_dpc)不同的是，此方法传入多个参数，不需要客户端程序额外的构造DataParameterCollection对象包装这些参数。
	 * </p>
	 * 
	 * @param p_sql
	 *            待执行的SQL
	 * @param p_parameters
	 *            待执行的SQL中包含的参数化参数。
	 * @return 此方法返回SQL影响的键值数目。
	 */
	public int executeNonQuery(String p_sql, DataParameter... p_parameters);

	/**
	 * 连续执行一组SQL语句。
	 * 
	 * @param p_sqls
	 *            待执行的SQL集合。
	 * @return 每个SQL执行影响的件值数目。
	 */
	public int[] batchExecuteNonQuery(StringCollection p_sqls);

	/**
	 * 执行带参数化的一组SQL语句。
	 * 
	 * @param p_sqls
	 *            待执行的SQL集合。
	 * @param p_dpcs
	 *            待执行的每个SQL语句包含的参数。
	 * @return 每个SQL执行影响的件值数目。
	 */
	public int[] batchExecuteNonQuery(StringCollection p_sqls, DataParameterCollection[] p_dpcs);

	/**
	 * 执行带参数化的SQL语句列表。
	 * 
	 * @param p_sqls
	 *            待执行的SQL与其参数化参数的列表。
	 * @return 每个SQL执行影响的件值数目。
	 */
	public int[] batchExecuteNonQuery(List<SqlDataParameterCollection> p_sqls);

	/**
	 * 执行带参数化的SQL语句列表。
	 * 
	 * @param p_sql
	 *            待执行的SQL。
	 * @param p_dpcs
	 *            待执行的SQL语句的参数化参数数组。
	 */
	public int[] batchExecuteNonQuery(String p_sql, DataParameterCollection[] p_dpcs);

	/**
	 * 执行SQL查询操作。
	 * 
	 * @param p_sql
	 *            待执行的多条件SQL
	 * @return 返回结果集
	 */
	public DataTable executeQuery(String p_sql);

	/**
	 * 执行SQL查询操作。
	 * 
	 * @param p_sql
	 *            待执行的多条件SQL
	 * @return 返回结果集
	 */
	public DataTable queryForDataTable(String p_sql);

    /**
     * 执行SQL查询操作。
     * 
     * @param p_sql
     *            待查询的SQL
     * @param p_maxRows
     *            此方法只返回索引值为0至p_maxRows的行。
     * @return 查询结果集
     */
    public DataTable executeQuery(String p_sql, int p_maxRows);

	/**
	 * 执行带参数化的SQL查询
	 * 
	 * @param p_sql
	 *            待查询的SQL
	 * @param p_dpc
	 *            SQL语句中包含的参数化参数
	 * @return 查询结果集
	 */
	public DataTable executeQuery(String p_sql, DataParameterCollection p_dpc);

	/**
	 * 执行带参数化的SQL查询
	 * 
	 * <p>
	 * 与executeQuery(String p_sql, DataParameterCollection p_dpc)不同的是，
	 * 此方法传入多个参数，不需要客户端程序额外的构造DataParameterCollection对象包装这些参数。
	 * </p>
	 * 
	 * @param p_sql
	 *            待执行的SQL
	 * @param p_parameters
	 *            待执行的SQL中包含的参数化参数。
	 * @return 查询结果集
	 */
	public DataTable executeQuery(String p_sql, DataParameter... p_parameters);

	/**
	 * 执行数据库存储过程。
	 * 
	 * <p>
	 * 对于运行在Oracle上的存储过程，存储过程在数据库中声明的参数模式必须利用OUT声明。
	 * </p>
	 * 
	 * @param p_procedureName
	 *            存储过程的名称
	 */
	public void callStoreProcedure(String p_procedureName);

	/**
	 * 执行数据库存储过程。
	 * 
	 * <p>
	 * 对于运行在Oracle上的存储过程，存储过程在数据库中声明的参数模式必须利用OUT声明。
	 * </p>
	 * 
	 * @param p_procedureName
	 *            存储过程的名称
	 * @param p_dpc
	 *            存储过程的参数
	 * @return 存储过程执行后，其返回值赋给OUT指定的参数，然后对执行此方法的客户端返回这些参数。
	 */
	public DataParameterCollection callStoreProcedure(String p_procedureName,
			DataParameterCollection p_dpc);

	/**
	 * 执行数据库存储过程。
	 * 
	 * <p>
	 * 与callStoreProcedure(String p_procedureName, DataParameterCollection
	 * p_dpc)不同的是，此方法传入多个参数，不需要客户端程序额外的构造DataParameterCollection
	 * 对象包装这些参数。
	 * </p>
	 * 
	 * <p>
	 * 对于运行在Oracle上的存储过程，存储过程在数据库中声明的参数模式必须利用OUT声明。
	 * </p>
	 * 
	 * @param p_procedureName
	 *            存储过程的名称
	 * @param p_parameters
	 *            待执行存储过程参数。
	 * @return 存储过程执行后，其返回值赋给OUT指定的参数，然后对执行此方法的客户端返回这些参数。
	 */
	public DataParameterCollection callStoreProcedure(String p_procedureName,
			DataParameter... p_parameters);

	/**
	 * 开始一个数据访问事务。
	 */
	public void beginTrans();

	/**
	 * 指定当前事务的数据库连接字符串，开始一个数据访问事务。
	 * 
	 * @param p_cnntStr
	 *            数据库连接字符串,格式:jdbc:驱动类型://Server=服务器名;DataBase=数据库名; UID=用户名;PWD=口令
	 */
	public void beginTrans(String p_cnntStr);

	/**
	 * 提交事务的处理。
	 * 
	 * @throws DataAccessException
	 *             提交失败。
	 */
	public void commit() throws DataAccessException;
	
	/**
	 * 一次性回滚所有已打开的事务，每执行一次回滚只管一层事务。
	 * 
	 * @throws DataAccessException
	 *             回滚失败。
	 */
	public void rollback() throws DataAccessException;
}
