/*
 * Checks how Conditions render and how they are used in memory. A NotCondition over an and of
 * equals renders parameterised SQL and appends its bound values; the same conditions then filter
 * and order rows of a DataTable built here. ids collects the ID column of the selected rows in
 * order.
 */
package dorvizo.pi3000.framework.ormapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.data.DataParameterCollection;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataTable;

public class ConditionTest {

	private static List<String> ids(List<DataRow> p_rows) {
		List<String> ids = new ArrayList<String>();
		for (DataRow r : p_rows)
			ids.add((String) r.getValue("ID"));
		return ids;
	}

	@Test
	public void conditionsRenderParameterisedSqlAndSelectAndOrderRowsInMemory() {
		// The null and the empty and() inside the and are left out of the SQL, leaving two terms.
		Condition notBoltTwo = new NotCondition(Condition.and(Condition.equal("NAME", "bolt", Types.VARCHAR), null, Condition.and(),
				Condition.equal("QTY", 2, Types.INTEGER)));
		DataParameterCollection params = new DataParameterCollection();
		assertEquals("not (NAME = ? and QTY = ?)", notBoltTwo.toSQL(params));
		// Values and types are appended in the order the '?' marks appear.
		assertEquals(List.of("bolt", 2), List.of(params.get(0).getValue(), params.get(1).getValue()));
		assertEquals(List.of(Types.VARCHAR, Types.INTEGER), List.of(params.get(0).getDataType(), params.get(1).getDataType()));
		// A not over an empty and renders as an empty string and adds no parameters, so the size
		// stays 2.
		assertEquals("", new NotCondition(Condition.and()).toSQL(params));
		assertEquals(2, params.size());
		assertEquals("QTY asc", new AscOrder("QTY").toSQL());

		DataTable dt = new DataTable("T");
		dt.appendColumn("ID");
		dt.appendColumn("NAME");
		dt.appendColumn("QTY");
		// QTY mixes BigDecimal 2.0, Long 3, Integer 2 and null, and NAME differs in case.
		Object[][] rows = { { "a", "bolt", new BigDecimal("2.0") }, { "b", "bolt", 3L }, { "c", "Bolt", 2 }, { "d", null, null } };
		for (Object[] values : rows) {
			DataRow r = dt.appendRow();
			r.setValue("ID", values[0]);
			r.setValue("NAME", values[1]);
			r.setValue("QTY", values[2]);
		}
		// numbers match by value whatever their type, strings by case, and a null matches nothing
		assertEquals(List.of("a", "c"), ids(dt.select(Condition.equal("QTY", 2, Types.INTEGER))));
		assertEquals(List.of("a", "b"), ids(dt.select(Condition.equal("NAME", "bolt", Types.VARCHAR))));
		assertEquals(List.of(), ids(dt.select(Condition.equal("NAME", null, Types.VARCHAR))));
		// not(NAME = bolt and QTY = 2) excludes only a; d, whose values are null, is kept.
		assertEquals(List.of("b", "c", "d"), ids(dt.select(notBoltTwo)));
		// nulls first; later orders break ties
		assertEquals(List.of("d", "c", "a", "b"), ids(dt.select(null, new AscOrder("QTY"), new AscOrder("NAME"))));
	}
}
