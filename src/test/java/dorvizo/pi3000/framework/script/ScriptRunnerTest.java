/*
 * Tests ScriptRunner. Variables set on a runner are visible to its expressions, and $SYSDATE
 * evaluates to a java.sql.Date. A new runner does not see another runner's variables. A DataTable
 * column with an expression computes its value from the row's other columns.
 */
package dorvizo.pi3000.framework.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataTable;

public class ScriptRunnerTest {

	@Test
	public void scriptsSeeTheirVariablesAndSysdateWhichAreUnsetAfter() {
		ScriptRunner runner = new ScriptRunner();
		runner.setVariable("a", 6);
		assertEquals(42, runner.eval("a * 7"));
		assertTrue(runner.eval("$SYSDATE") instanceof java.sql.Date);
		assertNull(new ScriptRunner().eval("a"));
	}

	@Test
	public void aCalculatedColumnIsComputedFromItsRow() {
		DataTable table = new DataTable("T");
		table.appendColumn("price");
		table.appendColumn("qty");
		table.appendColumn("total").setExpression("price * qty");
		DataRow row = table.appendRow();
		row.setValue("price", 2.5);
		row.setValue("qty", 4);
		// 2.5 × 4 gives the double 10.0, although qty holds an int.
		assertEquals(10.0, row.getValue("total"));
	}
}
