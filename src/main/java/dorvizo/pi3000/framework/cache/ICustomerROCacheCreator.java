package dorvizo.pi3000.framework.cache;

import dorvizo.pi3000.framework.data.DataTable;

/**
 * Loads a table's rows as a DataTable and reports that table's name.
 */
public interface ICustomerROCacheCreator 
{
	DataTable load();
	String getTableName();
}
