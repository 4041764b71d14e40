/*
 * Runs the archive code against H2 in archive mode. Startup creates four schemas and seeds two
 * table graphs: an ORDERS and ORDER_LINE parent-child pair, and a NOTE and AUTHOR pair in
 * different schemas whose foreign keys form a cycle. One test derives the child-table list for a
 * filter, registers it as group G1, and checks how far a group archive gets and what it leaves
 * behind. Another archives one note, first without the archive schema and then with it, and a
 * third checks the TTE SQL rewrite. All tests share one database seeded once.
 */
package dorvizo.pi3000.framework.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.archive.base.AchvResourceManager;
import dorvizo.pi3000.framework.archive.base.ArchiveTable;
import dorvizo.pi3000.framework.archive.base.IAchvTable;
import dorvizo.pi3000.framework.data.DataAccessException;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.testsupport.TestEnv;

/**
 * Archiving on the H2 stand-in, whose binding creates Oracle's dictionary views (stubs/h2): the
 * child-table graph, the TTE rewrite and a group archive up to the Oracle-only DDL.
 */
public class ArchiveTest {
	private static IDataAccessService ds;

	@BeforeAll
	public static void start() {
		// Archive mode is switched on through the platform config before anything else runs.
		TestEnv.startPlatform("archive", TestEnv.config(null, "achvMode", "true"));
		// off unless set, so nothing below reaches the fixed debug host
		assertFalse(AchvResourceManager.getDebugMode());
		ds = DataAccessServiceFactory.create();
		// Statements run in order: AUTHOR is created without its FAV_NOTE key so that NOTE can
		// reference it, and the alter closes the cycle afterwards.
		for (String s : new String[] { "create schema ACHVT", "create schema MW_ACHV", "create schema MW_TTE", "create schema ACHVX",
				// a note and its author in another schema, whose favourite note closes a foreign-key cycle
				"create table ACHVX.AUTHOR (ID VARCHAR2(18) primary key, FAV_NOTE VARCHAR2(18))",
				"create table ACHVT.NOTE (ID VARCHAR2(18) primary key, AUTHOR_ID VARCHAR2(18) references ACHVX.AUTHOR(ID))",
				"alter table ACHVX.AUTHOR add foreign key (FAV_NOTE) references ACHVT.NOTE(ID)",
				"insert into ACHVX.AUTHOR values ('A1', null)", "insert into ACHVT.NOTE values ('N1', 'A1')",
				"create table ACHVT.ORDERS (ID VARCHAR2(18) primary key, STATUS VARCHAR2(1))",
				"create table ACHVT.ORDER_LINE (ID VARCHAR2(18) primary key, ORDER_ID VARCHAR2(18) references ACHVT.ORDERS(ID))",
				"insert into ACHVT.ORDERS values ('O1', 'c')", "insert into ACHVT.ORDERS values ('O2', 'A')",
				"insert into ACHVT.ORDER_LINE values ('L1', 'O1')" })
			ds.executeNonQuery(s);
	}

	@AfterAll
	public static void stop() {
		try {
			for (String s : new String[] { "MW_TTE", "MW_ACHV", "ACHVT", "ACHVX" })
				ds.executeNonQuery("drop schema " + s + " cascade");
			ds.executeNonQuery("delete from MW_SYS.MWT_RT_ACHVTABDEF where ACHVTAB_GROUPID = 'G1'");
		} finally {
			Platform.getPlatform().shutdown();
		}
	}

	@Test
	public void archivesAGroupAsFarAsH2TakesOraclesDdl() {
		// Children come before their parent: ORDER_LINE comes first with weight 2 and a filter
		// that selects lines of matching orders in batches bounded by :MIN and :MAX, then ORDERS
		// with its filter upper-cased except inside quotes.
		ArrayList<IAchvTable> defs = AchvUtil.getAllChildAchvTableDefs("achvt", "orders", "status='c'");
		assertEquals(2, defs.size());
		assertEquals("ORDER_LINE", defs.get(0).getTableName());
		assertEquals(2, defs.get(0).getWeight());
		assertEquals("(ORDER_ID IN(SELECT ID FROM (SELECT ROWNUM AS N, ROWID AS RID, T.* FROM ACHVT.ORDERS T WHERE (STATUS='c') "
				+ "ORDER BY ROWID) WHERE N>:MIN AND N<=:MAX))", defs.get(0).getFilterStr());
		assertEquals("ORDERS", defs.get(1).getTableName());
		assertEquals("STATUS='c'", defs.get(1).getFilterStr());

		for (IAchvTable t : defs)
			ds.executeNonQuery("insert into MW_SYS.MWT_RT_ACHVTABDEF values ('G1', " + t.getWeight() + ", '" + t.getSchemeName() + "', '"
					+ t.getTableName() + "', '" + t.getFilterStr().replace("'", "''") + "')");
		// the archive table is copied, then Oracle's schema DDL trigger (PL/SQL) stops H2
		DataAccessException e = assertThrows(DataAccessException.class, () -> new AchiveHandler().achvExecutorByGroupID("G1"));
		assertTrue(e.getMessage().contains("create or replace trigger ORDER_LINE_ddltrg"), e.getMessage());
		// The first run got as far as creating the archive copy of ORDER_LINE.
		assertTrue(AchvUtil.ifExistTable("MW_ACHV", "ORDER_LINE"));
		// with both archive tables there: the rowid batch fails and rolls back, then the index DDL's
		// tablespace/storage clauses stop H2
		ds.executeNonQuery("create table MW_ACHV.ORDERS as select * from ACHVT.ORDERS where 1=2");
		// With ORDERS also present in the archive schema, the run fails later, at an index
		// statement.
		e = assertThrows(DataAccessException.class, () -> new AchiveHandler().achvExecutorByGroupID("G1"));
		assertTrue(e.getMessage().matches("(?s).*create index MW_ACHV\\.\\w+ on MW_ACHV\\.ORDER_LINE \\(\\w+\\) tablespace null.*"), e.getMessage());
		assertTrue(AchvUtil.ifExistTable("ACHVT", "GT_ORDERS"));
		// Both orders are still in the source and none are in the archive, so the failed batch
		// moved no rows.
		assertEquals(2, ds.executeQuery("select count(*) from ACHVT.ORDERS").getRow(0).getValue(0));
		assertEquals(0, ds.executeQuery("select count(*) from MW_ACHV.ORDERS").getRow(0).getValue(0));
	}

	@Test
	public void archiveTableCopiesRelatedRowsAcrossSchemasAndCyclesBeforeDeleting() {
		ArchiveTable note = new ArchiveTable("achvt", "note");
		// The table list puts AUTHOR from the other schema ahead of NOTE.
		assertEquals(List.of("ACHVX.AUTHOR", "ACHVT.NOTE"), note.getTblNames());
		// the group's table list walks the cycle once
		assertEquals(2, AchvUtil.getAllChildAchvTableDefs("achvx", "author", "ID='A1'").size());
		// no archive schema yet: the copy fails and the note stays
		ds.executeNonQuery("drop schema MW_ACHV cascade");
		// The finally block re-creates MW_ACHV even if the assertion fails, so the later steps and
		// tests still have the schema.
		try {
			note.archiveExecute("ID='N1'");
			assertEquals(1, count("ACHVT.NOTE"));
		} finally {
			ds.executeNonQuery("create schema MW_ACHV");
		}
		// With the schema back, the note moves out of the source and its author is copied into the
		// archive, while the author row itself stays in ACHVX.
		note.archiveExecute("ID='N1'");
		assertEquals(0, count("ACHVT.NOTE"));
		assertEquals(1, count("MW_ACHV.NOTE"));
		assertEquals(1, count("MW_ACHV.AUTHOR"));
		assertEquals(1, count("ACHVX.AUTHOR"));
	}

	private static Object count(String p_table) {
		return ds.executeQuery("select count(*) from " + p_table).getRow(0).getValue(0);
	}

	@Test
	public void tteSqlReadsTheArchiveViewsOnlyWhenAsked() {
		// Only ORDERS gets a view in MW_TTE, so the rewrite has exactly one table to repoint.
		ds.executeNonQuery("create view MW_TTE.ORDERS as select * from ACHVT.ORDERS");
		String sql = "select * from achvt.orders o, achvt.order_line l where o.id = l.order_id";
		// With the flag off, the SQL comes back unchanged, case included.
		assertEquals(sql, AchvUtil.getTteSql(sql, false));
		// With the flag on, the SQL is upper-cased and only the table with a view in MW_TTE is
		// repointed; ORDER_LINE keeps its own schema.
		assertEquals("SELECT * FROM MW_TTE.ORDERS O, ACHVT.ORDER_LINE L WHERE O.ID = L.ORDER_ID", AchvUtil.getTteSql(sql, true));
	}
}
