/*
 * Exercises IDataAccessService against a database started by TestEnv with CheckConnectionBeforeUse
 * on. Before any test, start creates a table, a procedure alias and a sequence; stop drops them
 * and shuts the platform down, so all tests share that schema. Tests that write rows delete them
 * at the end so other tests' counts are unaffected. The param and row helpers build the typed
 * values the service binds to '?' placeholders.
 */
package dorvizo.pi3000.framework.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.utility.StringCollection;

/** Data access on the H2 stand-in, with every held connection checked before use. */
public class DataAccessServiceTest {
	/**
	 * Table shared by all tests in this class and created once in start.
	 */
	private static final String T = "MW_SYS.T_DAS";

	@BeforeAll
	public static void start() {
		TestEnv.startPlatform("data", TestEnv.config(null, "CheckConnectionBeforeUse", "true"));
		IDataAccessService ds = DataAccessServiceFactory.create();
		ds.executeNonQuery("create table " + T + " (ID NUMBER(10) primary key, NAME VARCHAR2(20), AMOUNT NUMBER(10,2), CREATED DATE)");
		// P_SUM is bound to Integer.sum, so the stored-procedure test gets 2 + 3 = 5 back.
		ds.executeNonQuery("create alias MW_SYS.P_SUM for 'java.lang.Integer.sum'");
		ds.executeNonQuery("create sequence MW_SYS.T_DAS_SEQ");
	}

	@AfterAll
	public static void stop() {
		// The drops run before the shutdown because they still go through the platform's data
		// access.
		DataAccessServiceFactory.create().executeNonQuery("drop table " + T);
		DataAccessServiceFactory.create().executeNonQuery("drop alias MW_SYS.P_SUM");
		DataAccessServiceFactory.create().executeNonQuery("drop sequence MW_SYS.T_DAS_SEQ");
		Platform.getPlatform().shutdown();
	}

	/**
	 * Builds a parameter for a java.sql.Types code; its direction is left at the default.
	 */
	private static DataParameter param(int p_type, Object p_value) {
		DataParameter p = new DataParameter();
		p.setDataType(p_type);
		p.setValue(p_value);
		return p;
	}

	/**
	 * Values for one row of an "(ID, NAME) values (?, ?)" statement, in placeholder order.
	 */
	private static DataParameterCollection row(int p_id, String p_name) {
		DataParameterCollection dpc = new DataParameterCollection();
		dpc.add(param(Types.INTEGER, p_id));
		dpc.add(param(Types.VARCHAR, p_name));
		return dpc;
	}

	private static int count(IDataAccessService p_ds) {
		// Reads the single cell of count(*); the cast expects the service to return it as an
		// Integer.
		return (Integer) p_ds.executeQuery("select count(*) from " + T).getRow(0).getValue(0);
	}

	@Test
	public void queriesAndUpdatesReturnTheTypesCallersCastTo() {
		IDataAccessService ds = DataAccessServiceFactory.create();
		assertEquals("ORACLE", ds.getDatabaseProductName());
		// Drops the milliseconds, so for example 1700000000123 ms becomes 1700000000000, and the
		// value read back from the DATE column can equal it.
		Timestamp now = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
		assertEquals(1, ds.executeNonQuery("insert into " + T + " values (?, ?, ?, ?)", param(Types.INTEGER, 1),
				param(Types.VARCHAR, "one"), param(Types.DECIMAL, new BigDecimal("2.50")), param(Types.TIMESTAMP, now)));
		assertEquals(1, ds.executeNonQuery("insert into " + T + " (ID, NAME) values (2, 'two')"));
		// With parameter sets, one count comes back per set, so two rows give an array length of
		// 2.
		assertEquals(2, ds.batchExecuteNonQuery("insert into " + T + " (ID, NAME) values (?, ?)",
				new DataParameterCollection[] { row(3, "three"), row(4, "four") }).length);
		StringCollection sqls = new StringCollection();
		sqls.add("update " + T + " set AMOUNT = 1 where ID > 2");
		sqls.add("delete from " + T + " where ID = 4");
		// Element 0 is the update's count: it touches IDs 3 and 4, giving 2, before the delete
		// removes ID 4.
		assertEquals(2, ds.batchExecuteNonQuery(sqls)[0]);
		ArrayList<SqlDataParameterCollection> list = new ArrayList<SqlDataParameterCollection>();
		list.add(new SqlDataParameterCollection("insert into " + T + " (ID, NAME) values (?, ?)", new DataParameterCollection[] { row(5, "five") }));
		assertEquals(1, ds.batchExecuteNonQuery(list)[0]);
		// a new service on the configured URL may start with a batch
		sqls = new StringCollection();
		sqls.add("update " + T + " set NAME = 'five' where ID = 5");
		assertEquals(1, new DataAccessService().batchExecuteNonQuery(sqls)[0]);

		// Matches ID 1 and NAME 'three' (ID 3); the lookups below use mixed-case column names, and
		// each one must still find its column.
		DataTable dt = ds.executeQuery("select * from " + T + " where ID = ? or NAME = ? order by ID", param(Types.INTEGER, 1), param(Types.VARCHAR, "three"));
		assertEquals(2, dt.getRows().size());
		assertEquals(Integer.valueOf(1), dt.getRow(0).getValue("id"));
		assertEquals("one", dt.getRow(0).getValue("Name"));
		assertEquals(new BigDecimal("2.50"), dt.getRow(0).getValue("AMOUNT"));
		// assertInstanceOf checks that the DATE column reads back as a Timestamp and returns it
		// for the equality check.
		assertEquals(now, assertInstanceOf(Timestamp.class, dt.getRow(0).getValue("created")));
		// IDs 1, 2, 3 and 5 remain after ID 4 was deleted.
		assertEquals(4, count(ds));
		assertEquals(4, ds.queryForDataTable("select ID from " + T).getRows().size());

		// past the caller's row limit the rows are cut and the cut is reported
		ThreadServerDebugLogManager.clearSqlRowLimitsInfo();
		assertEquals(2, ds.executeQuery("select ID from " + T, 2).getRows().size());
		assertEquals(1, ThreadServerDebugLogManager.getSqlRowLimitsInfo().size());
		// A limit equal to the 4 rows present cuts nothing, so no second entry is recorded.
		assertEquals(4, ds.executeQuery("select ID from " + T, 4).getRows().size());
		assertEquals(1, ThreadServerDebugLogManager.getSqlRowLimitsInfo().size());

		// a thread that asks for server debug logs gets the SQL it ran
		ThreadServerDebugLogManager.initVal();
		try {
			ds.executeQuery("select NAME from " + T);
			ArrayList<String[]> logs = ThreadServerDebugLogManager.getDebugServerLogs();
			// Each log entry is a String array; index 1 holds the kind and index 5 the SQL text.
			assertEquals("SQL", logs.get(0)[1]);
			assertEquals("select NAME from " + T, logs.get(0)[5]);
			// After re-initialising, adding the saved entries back must leave the same SQL first
			// in the list.
			ThreadServerDebugLogManager.initVal();
			ThreadServerDebugLogManager.addDebugServerLogs(logs);
			assertEquals("select NAME from " + T, ThreadServerDebugLogManager.getDebugServerLogs().get(0)[5]);
		} finally {
			// Clearing in finally keeps a failed assertion from leaving this thread's debug-log
			// state set.
			ThreadServerDebugLogManager.clearVal();
		}
		ds.executeNonQuery("delete from " + T);
	}

	@Test
	public void anInnerRollbackRollsBackTheWholeTransaction() {
		IDataAccessService ds = DataAccessServiceFactory.create();
		ds.beginTrans();
		ds.executeNonQuery("insert into " + T + " (ID, NAME) values (10, 'a')");
		// A nested level. The insert of ID 11 through another factory service is undone by the
		// rollback below, so it joined this transaction.
		ds.beginTrans();
		DataAccessServiceFactory.create().executeNonQuery("insert into " + T + " (ID, NAME) values (11, 'b')");
		// This commits only the inner level; nothing is final while the outer transaction is open.
		ds.commit();
		ds.beginTrans();
		ds.executeNonQuery("insert into " + T + " (ID, NAME) values (12, 'c')");
		// Rolling back an inner level dooms the whole transaction: the query and the commit below
		// then throw, and only the outer rollback ends it, leaving none of IDs 10 to 12.
		ds.rollback();
		assertThrows(DataAccessException.class, () -> ds.executeQuery("select * from " + T));
		assertThrows(DataAccessException.class, ds::commit);
		ds.rollback();
		assertEquals(0, count(ds));

		ds.beginTrans();
		ds.executeNonQuery("insert into " + T + " (ID, NAME) values (13, 'd')");
		// Inside the transaction, the uncommitted row is visible to a count on the same service.
		assertEquals(1, count(ds));
		ds.commit();
		// a failing batch rolls back the rows it had already written
		assertThrows(DataAccessException.class, () -> ds.batchExecuteNonQuery("insert into " + T + " (ID, NAME) values (?, ?)",
				new DataParameterCollection[] { row(14, "e"), row(13, "duplicate") }));
		// Only ID 13 remains; ID 14 was undone when the duplicate key 13 failed.
		assertEquals(1, count(ds));
		ds.executeNonQuery("delete from " + T);
	}

	@Test
	public void aStoredProcedureReturnsItsValueAndSequencesCount() {
		IDataAccessService ds = DataAccessServiceFactory.create();
		DataParameter ret = param(Types.INTEGER, null);
		// The return value is requested through a parameter with direction Return, listed first.
		ret.setDirection(DataParameterDirection.Return);
		DataParameterCollection out = ds.callStoreProcedure("MW_SYS.P_SUM", ret, param(Types.INTEGER, 2), param(Types.INTEGER, 3));
		// The result is read from the returned collection and cast to Number, so any numeric class
		// works.
		assertEquals(5, ((Number) out.get(0).getValue()).intValue());
		// The caller's own parameter object is not updated; only the returned collection holds the
		// result.
		assertEquals(null, ret.getValue());

		// The lower-case and upper-case names must reach the same sequence. The twelve further
		// calls must each give exactly one more; for example, a first value of 7 is followed by 8
		// through 19.
		int first = SequenceManager.getSingleton().getNextSeqValue("mw_sys.t_das_seq");
		for (int i = 1; i <= 12; i++)
			assertEquals(first + i, SequenceManager.getSingleton().getNextSeqValue("MW_SYS.T_DAS_SEQ"));
	}
}
