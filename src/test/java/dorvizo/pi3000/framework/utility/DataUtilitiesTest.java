/*
 * Tests DataPagerUtil, ApplicationVarUtil and DataBaseUtil against one platform. That platform is
 * started under the name "datautil" before all tests and shut down after them. The tests share its
 * database, so each removes what it creates: the pager table is dropped in finally, and the
 * application variables are deleted at the end of their test.
 */
package dorvizo.pi3000.framework.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameter;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.IDataAccessService;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.testsupport.TestEnv;

/** DataPagerUtil, ApplicationVarUtil and DataBaseUtil on the H2 stand-in. */
public class DataUtilitiesTest {

	@BeforeAll
	public static void start() {
		// config(null) adds no extra configuration sections to the test platform.
		TestEnv.startPlatform("datautil", TestEnv.config(null));
	}

	@AfterAll
	public static void stop() {
		Platform.getPlatform().shutdown();
	}

	@Test
	public void thePagerReturnsTheRequestedPageOfASortedQuery() {
		IDataAccessService ds = DataAccessServiceFactory.create();
		// The drop in finally means a failed assertion does not leave the table behind to break
		// the next create.
		ds.executeNonQuery("create table MW_SYS.T_PAGER (N NUMBER(10), K VARCHAR2(10))");
		try {
			// N runs from 1 to 23 and odd N are tagged "odd", giving 12 matches: 1, 3, …, 23.
			for (int i = 1; i <= 23; i++)
				ds.executeNonQuery("insert into MW_SYS.T_PAGER values (" + i + ", '" + (i % 2 == 0 ? "even" : "odd") + "')");
			DataPagerUtil pager = new DataPagerUtil();
			// The ? is filled by the DataParameter added below.
			pager.setSql("select N from MW_SYS.T_PAGER where K = ?");
			DataParameter p = new DataParameter();
			p.setDataType(Types.VARCHAR);
			p.setValue("odd");
			pager.addParam(p);
			pager.setOrder("N");
			// Descending order splits the odd values into pages of 5: 23..15, 13..5, 3 and 1.
			// Index 1 returning 13, 11, 9, 7, 5 shows the page index counts from zero.
			pager.setSortOrder(false);
			pager.setPageSize(5);
			pager.setPageIndex(1);
			DataTable page = pager.query();
			// getItemCount is the total number of matching rows, not the size of the page.
			assertEquals(12, pager.getItemCount());
			assertEquals(5, page.getRows().size());
			for (int i = 0; i < 5; i++)
				assertEquals(Integer.valueOf(13 - 2 * i), page.getRow(i).getValue("N"));
			pager.setPageIndex(2);
			// Index 2 is the last, partial page, holding 3 and 1.
			assertEquals(2, pager.query().getRows().size());
		} finally {
			ds.executeNonQuery("drop table MW_SYS.T_PAGER");
		}
	}

	@Test
	public void applicationVariablesAreAddedReadUpdatedAndDeleted() {
		// With a name given, addAppVar returns that same name.
		String name = ApplicationVarUtil.addAppVar("demo.var", "first", null);
		assertEquals("demo.var", name);
		assertEquals("first", ApplicationVarUtil.getAppVarValue("demo.var"));
		// updateAppVar returns true only while the variable exists. After the delete it returns
		// false, and the read gives null.
		assertTrue(ApplicationVarUtil.updateAppVar("demo.var", "second", new Timestamp(System.currentTimeMillis())));
		assertEquals("second", ApplicationVarUtil.getAppVarValue("demo.var"));
		ApplicationVarUtil.deleteAppVar("demo.var");
		assertNull(ApplicationVarUtil.getAppVarValue("demo.var"));
		assertFalse(ApplicationVarUtil.updateAppVar("demo.var", "third", null));

		// A null name makes addAppVar generate one, which is returned and used for the read and
		// the delete.
		String generated = ApplicationVarUtil.addAppVar(null, "v", null);
		assertEquals("v", ApplicationVarUtil.getAppVarValue(generated));
		ApplicationVarUtil.deleteAppVar(generated);
	}

	@Test
	public void theDatabaseTimeIsRead() {
		// The lower bound is cut down to whole seconds, so a database clock with second precision,
		// read in the same second, still passes.
		long before = System.currentTimeMillis() / 1000 * 1000;
		Timestamp now = DataBaseUtil.getDBDateTime();
		assertTrue(now.getTime() >= before && now.getTime() <= System.currentTimeMillis(), now.toString());
	}
}
