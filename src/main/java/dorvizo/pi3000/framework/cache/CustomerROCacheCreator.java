/*
 * Loads every row of one configured table as a DataTable by running a select-all query through the
 * service that DataAccessServiceFactory creates.
 */
package dorvizo.pi3000.framework.cache;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.utility.StringUtil;

public class CustomerROCacheCreator  implements ICustomerROCacheCreator 
{

	public DataTable load()
	{
		
		// A null or empty table name yields null with no query; otherwise the name is placed into
		// the SQL text as given.
		if( StringUtil.isNullOrEmpty(this.tableName) )
		{
			return null;
		}
		
		String sql = "select * from " + this.tableName;
		
		return DataAccessServiceFactory.create().executeQuery(sql);
	}

	private String tableName;
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}



}
