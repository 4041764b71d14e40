/*
 * Checks that ROCacheManager loads the tables named by /framework/rocacheloader extensions at
 * platform start, then answers selects, type lookups and schema requests from that cache. A first
 * plain start creates and fills MW_SYS.T_COLOR, and a second start with the extension config
 * caches it. An SQL edit shows only after a refresh of that row or a reload of all tables. remove
 * drops a row from the cache alone, and reload brings it back.
 */
package dorvizo.pi3000.framework.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataColumn;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.ormapping.AscOrder;
import dorvizo.pi3000.framework.ormapping.Condition;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.platform.PlatformState;
import dorvizo.pi3000.framework.testsupport.TestEnv;

public class ROCacheManagerTest {
	private static final String TABLE = "MW_SYS.T_COLOR";

	/**
	 * Collects LABEL values in row order; the selects set that order by RANK.
	 */
	private static List<String> labels(List<DataRow> p_rows) {
		List<String> labels = new ArrayList<String>();
		for (DataRow r : p_rows)
			labels.add((String) r.getValue("LABEL"));
		return labels;
	}

	private static void sql(String p_sql) {
		DataAccessServiceFactory.create().executeNonQuery(p_sql);
	}

	@Test
	public void theTablesOfTheExtensionAreCachedAtStartup() {
		String config = TestEnv.config("\t<configSections><section name=\"extensionConfigSection\" type=\"dorvizo.pi3000.framework.extension.ExtensionConfigSection\"/></configSections>\n"
				+ "\t<extensionConfigSection><extensionPoints><extensionPoint path=\"/framework/rocacheloader\"><extensionImpls>\n"
				+ "\t\t<extensionImpl id=\"colors\" class=\"dorvizo.pi3000.framework.cache.CustomerROCacheCreator\"><params><param name=\"tableName\" value=\"mw_sys.t_color\"/></params></extensionImpl>\n"
				+ "\t</extensionImpls></extensionPoint></extensionPoints></extensionConfigSection>\n");
		// the table exists before the platform starts, so it is made on a first, plain start
		TestEnv.startPlatform("rocache", TestEnv.config(null));
		// Drops any table left by an earlier run so that create does not fail.
		sql("drop table if exists " + TABLE);
		sql("create table " + TABLE + " (CODE varchar2(10) primary key, LABEL varchar2(40), RANK number(10))");
		// The RANK values give the ascending order green (1), red (2), blue (3).
		sql("insert into " + TABLE + " values ('R', 'red', 2), ('G', 'green', 1), ('B', 'blue', 3)");
		Platform.getPlatform().shutdown();

		// The same base name as the first start, so this start sees the table made above.
		TestEnv.startPlatform("rocache", config);
		try {
			assertEquals(PlatformState.ACTIVATED, Platform.getPlatform().getPlatformState());
			ROCacheManager roc = ROCacheManager.getInstance();
			assertEquals(3, roc.getCacheItemSize(TABLE));
			assertEquals(List.of("green", "red", "blue"), labels(roc.select(TABLE, null, new AscOrder("RANK"))));
			// The table name is given in lower case here and in the config, yet it is found. The
			// condition keeps only code B.
			assertEquals(List.of("blue"), labels(roc.select("mw_sys.t_color", Condition.equal("CODE", "B", Types.VARCHAR))));
			assertEquals(Types.VARCHAR, roc.getDbFieldsType(TABLE, "LABEL"));
			// A table that is not cached throws rather than returning a type.
			assertThrows(MWRuntimeException.class, () -> roc.getDbFieldsType("MW_SYS.T_NONE", "LABEL"));

			DataTable schema = roc.getTableSchema(TABLE);
			List<String> columns = new ArrayList<String>();
			for (DataColumn c : schema.getColumns().values())
				columns.add(c.getColumnName() + ":" + c.getColumnType());
			// RANK's expected type is taken from the cache itself, because the number column's
			// JDBC type depends on the database.
			assertEquals(List.of("CODE:" + Types.VARCHAR, "LABEL:" + Types.VARCHAR, "RANK:" + roc.getDbFieldsType(TABLE, "RANK")), columns);
			// The schema table carries columns only and no rows.
			assertEquals(0, schema.getRows().size());

			sql("update " + TABLE + " set LABEL = 'rose' where CODE = 'R'");
			// refresh re-reads only the R row, so it becomes rose. remove drops G from the cache,
			// although the row stays in the table.
			roc.refresh(TABLE, "CODE", "R");
			roc.remove(TABLE, "CODE", "G");
			assertEquals(List.of("rose", "blue"), labels(roc.select(TABLE, null, new AscOrder("RANK"))));
			roc.reload();
			// reload re-reads the table, so green is back and rose is kept.
			assertEquals(List.of("green", "rose", "blue"), labels(roc.select(TABLE, null, new AscOrder("RANK"))));
		} finally {
			Platform.getPlatform().shutdown();
		}
	}
}
