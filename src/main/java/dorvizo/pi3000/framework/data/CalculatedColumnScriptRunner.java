/*
 * Prepares a script runner for computing a calculated column: each non-calculated column of the
 * row's table becomes a script variable, named after the column and holding this row's value.
 */
package dorvizo.pi3000.framework.data;

import dorvizo.pi3000.framework.script.ScriptRunner;

public class CalculatedColumnScriptRunner extends ScriptRunner {
	private DataTable dataTable;
	private DataRow dataRow; 
	
	public CalculatedColumnScriptRunner(DataRow p_row, DataColumn p_column){
		dataRow = p_row;
		dataTable = dataRow.getTable();
		
		for(DataColumn column : dataTable.getColumns().values()){			
			// Calculated columns are skipped, so a script sees only the stored values.
			if (column.isCalculated())
				continue;
			
			setVariable(column.getColumnName(), dataRow.getValue(column.getColumnName()));
		}
	}
}
