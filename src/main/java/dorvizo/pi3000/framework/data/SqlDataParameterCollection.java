/*
 * Pairs one SQL statement with an array of parameter collections for it, as used by the list form
 * of batchExecuteNonQuery. Besides the full constructor, it can be built empty and filled through
 * its setters.
 */
package dorvizo.pi3000.framework.data;

import dorvizo.pi3000.framework.xml.XmlSerializable;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * SQL问题包装器使用的SQL语句，以及SQL语句中包含的参数的类
 *
 */
@XmlSerializable
@XmlRpcSerializable(alias = "framework.SqlDataParameterCollection")
public class SqlDataParameterCollection{
	private String sql;
	private DataParameterCollection dpcs[];
	/**
	 * 构造器
	 * @param p_sql
	 * @param p_dpcs
	 */
	public SqlDataParameterCollection(String p_sql, DataParameterCollection[] p_dpcs){
		setSql(p_sql);
		setDpcs(p_dpcs);
	}
	/**
	 * 构造器
	 */
	public SqlDataParameterCollection(){
		
	}
	/**
	 * 设置SQL
	 * @param sql
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}
	/**
	 * 取得sql
	 * @return
	 */
	public String getSql() {
		return sql;
	}
	/**
	 * 设置SQL参数
	 * @param dpcs
	 */
	public void setDpcs(DataParameterCollection dpcs[]) {
		this.dpcs = dpcs;
	}
	/**
	 * 取得SQL参数
	 * @return
	 */
	public DataParameterCollection[] getDpcs() {
		return dpcs;
	}
	

}
