/*
 * Exercises BusinessEntityDALC on one platform started once for the class, with T_GADGET created
 * up front. The tests cover add, get, update and delete through the OR mapping with conditions and
 * orders, and the stamping of LastModifyTime with the thread's UpdateContext switch. They also
 * cover long, boolean, timestamp and numeric-key mapping through Counter, and the model audit log
 * written per entity type under AuditConfigManager settings. Tests share the database, so each
 * uses its own ids or tables.
 */
package dorvizo.pi3000.framework.dalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.audit.AuditConfigManager;
import dorvizo.pi3000.framework.audit.LocalLogManager;
import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.businessentity.IDNameStringBusinessEntity;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.ormapping.AscOrder;
import dorvizo.pi3000.framework.ormapping.Condition;
import dorvizo.pi3000.framework.ormapping.ColumnMapping;
import dorvizo.pi3000.framework.ormapping.NotCondition;
import dorvizo.pi3000.framework.ormapping.ORMappingHelper;
import dorvizo.pi3000.framework.ormapping.TableMapping;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.xmlrpc.ClientContext;

public class BusinessEntityDALCTest {

	/**
	 * Platform and table are set up once for all tests; the table must exist before any DALC call.
	 */
	@BeforeAll
	public static void start() {
		TestEnv.startPlatform("dalc", TestEnv.config(null));
		Gadget.createTable();
	}

	@AfterAll
	public static void stop() {
		Platform.getPlatform().shutdown();
	}

	/**
	 * Casts each element to Gadget, so every element must be one.
	 */
	static List<String> ids(List<? extends BusinessEntity> p_entities) {
		List<String> ids = new ArrayList<String>();
		for (BusinessEntity e : p_entities)
			ids.add(((Gadget) e).getId());
		return ids;
	}

	@Test
	public void entitiesAreAddedReadUpdatedAndDeletedThroughTheORM() {
		BusinessEntityDALC<Gadget> dalc = new BusinessEntityDALC<Gadget>(Gadget.class);
		dalc.add(new Gadget("g1", "bolt", 3));
		dalc.add(new Gadget("g2", "nut", 1));
		dalc.add(new Gadget("g3", "bolt", 2));

		Gadget g = new Gadget();
		g.setId("g2");
		// get fills the passed entity by its key and reports whether a row was found.
		assertTrue(dalc.get(g));
		assertEquals("nut", g.getName());
		assertEquals(1, g.getDisplayIndex());

		Condition bolt = Condition.equal("NAME", "bolt", Types.VARCHAR);
		// Ascending DISP_IDX puts g3 (2) before g1 (3).
		assertEquals(List.of("g3", "g1"), ids(dalc.get(bolt, new AscOrder("DISP_IDX"))));
		assertEquals(List.of("g1"), ids(dalc.get(Condition.and(bolt, Condition.equal("DISP_IDX", 3, Types.INTEGER)))));
		assertEquals(List.of("g2"), ids(dalc.get(new NotCondition(bolt))));
		// All rows by index: g2 (1), g3 (2), g1 (3).
		assertEquals(List.of("g2", "g3", "g1"), ids(dalc.getAll(new AscOrder("DISP_IDX"))));

		// LastModifyTime is stamped on update unless the thread's UpdateContext says otherwise
		Timestamp old = Timestamp.valueOf("2001-02-03 04:05:06");
		g.setName("washer");
		g.setLastModifyTime(old);
		// The old time set above is replaced on update, so the value read back is later.
		dalc.update(g);
		Gadget read = new Gadget();
		read.setId("g2");
		dalc.get(read);
		assertEquals("washer", read.getName());
		assertTrue(read.getLastModifyTime().after(old));
		// A new instance switches the setting off for this thread. The finally block turns it back
		// on so later updates are stamped again.
		new UpdateContext().setIsUpdateLastModifyTime(false);
		try {
			g.setLastModifyTime(old);
			dalc.update(g);
			dalc.get(read);
			assertEquals(old, read.getLastModifyTime());
		} finally {
			new UpdateContext().setIsUpdateLastModifyTime(true);
		}

		dalc.delete(g);
		assertFalse(dalc.get(read));
		// After g2's delete only g1 and g3 remain, sorted by ID.
		assertEquals(List.of("g1", "g3"), ids(dalc.getAll(new AscOrder("ID"))));
	}

	/** An entity with a numeric key, a long, a flag and a date. */
	@TableMapping(fullTableName = "T_COUNTER")
	public static class Counter extends BusinessEntity {
		private static final long serialVersionUID = 1L;
		@ColumnMapping(columnName = "CNT_NO", dataType = Types.INTEGER, isPrimaryKey = true)
		int no;
		@ColumnMapping(columnName = "TOTAL", dataType = Types.BIGINT)
		long total;
		@ColumnMapping(columnName = "ACTIVE", dataType = Types.BOOLEAN)
		boolean active = true;
		@ColumnMapping(columnName = "SINCE", dataType = Types.TIMESTAMP)
		Timestamp since;

		/**
		 * Identity-only equality, so two Counter instances never compare equal by key.
		 */
		public boolean equals(Object p_obj) { return p_obj == this; }
		public boolean isSame(BusinessEntity p_entity) { return p_entity == this; }
	}

	@Test
	public void valuesKeysAndIdsKeepTheirMeaning() {
		DataAccessServiceFactory.create().executeNonQuery(
				"create table MW_SYS.T_COUNTER (CNT_NO number(10) primary key, TOTAL number(19), ACTIVE boolean, SINCE timestamp)");
		Counter c = new Counter();
		c.no = 7;
		// 2^31 is one past the largest int, so reading it back shows TOTAL keeps all 64 bits.
		c.total = 1L << 31;
		// The earliest timestamp; the test expects it to read back as null.
		c.since = Timestamp.valueOf("0001-01-01 00:00:00");
		BusinessEntityDALC<Counter> dalc = new BusinessEntityDALC<Counter>(Counter.class);
		dalc.add(c);
		// Sets ACTIVE to null in the table so the read has to map a missing flag.
		DataAccessServiceFactory.create().executeNonQuery("update MW_SYS.T_COUNTER set ACTIVE = null");
		// 2^31 is a value, the minimum date is no value, and a missing flag reads as false
		Counter read = new Counter();
		// Sets the key from a column=value string instead of through the field.
		ORMappingHelper.setEntityKey(read, "CNT_NO=7");
		assertTrue(dalc.get(read));
		assertEquals(1L << 31, read.total);
		assertNull(read.since);
		assertFalse(read.active);
		// entities equal by id are one element of a set
		assertEquals(1, new HashSet<BusinessEntity>(List.of(new IDNameStringBusinessEntity("n1", "a"), new IDNameStringBusinessEntity("n1", "b"))).size());
	}

	@Test
	public void auditSettingsDecideWhichWritesAreLogged() {
		AuditConfigManager acm = AuditConfigManager.getInstance();
		// Removes log rows and settings left by earlier runs, so the log holds only this test's
		// writes.
		DataAccessServiceFactory.create().executeNonQuery("delete from MW_SYS.MWT_IS_MDLADT where MDLADT_TYPE='Gadget'");
		acm.deleteModelAuditConfig("Gadget");
		ClientContext ctx = new ClientContext();
		ctx.setUserName("alice");
		ctx.setIp("127.0.0.2");
		// The operator and address in each expected log row match this context. The finally block
		// clears it.
		new LocalLogManager().setContext(ctx);
		try {
			BusinessEntityDALC<Gadget> dalc = new BusinessEntityDALC<Gadget>(Gadget.class);
			Gadget a1 = new Gadget("a1", "cog", 1), a2 = new Gadget("a2", "gear", 2);
			dalc.add(a1); // no settings for the type: not logged
			// With T,F,F adds are logged and updates are not, so a2's add is logged and a1's
			// update is not.
			assertTrue(acm.addModelAuditConfig("Gadget", "T", "F", "F").isSuccessful());
			// A second add of settings for the same type is refused.
			assertFalse(acm.addModelAuditConfig("Gadget", "T", "T", "T").isSuccessful());
			dalc.add(a2);
			dalc.update(a1);
			// With F,T,F only updates are logged, so this update is logged and the delete of a2 is
			// not.
			assertTrue(acm.updateModelAuditConfig("Gadget", "F", "T", "F").isSuccessful());
			dalc.update(a1);
			dalc.delete(a2);
			assertTrue(acm.deleteModelAuditConfig("Gadget").isSuccessful());
			// Once the settings are deleted, a1's delete is not logged, which leaves two rows: A
			// for a2 and U for a1.
			dalc.delete(a1);

			List<String> log = new ArrayList<String>();
			// Rows are ordered by OBJ_DISPIDX, and MDLADT_ID holds the key as column=value text,
			// for example ID=a2.
			for (DataRow r : DataAccessServiceFactory.create().executeQuery("select * from MW_SYS.MWT_IS_MDLADT where MDLADT_TYPE='Gadget' order by OBJ_DISPIDX").getRows())
				log.add(r.getValue("MDLADT_ACTION") + " " + r.getValue("MDLADT_ID") + " " + r.getValue("MDLADT_NAME") + " "
						+ r.getValue("MDLADT_OPERATOR") + " " + r.getValue("MDLADT_IP"));
			assertEquals(List.of("A ID=a2 gear alice 127.0.0.2", "U ID=a1 cog alice 127.0.0.2"), log);
		} finally {
			new LocalLogManager().setContext(null);
		}
	}
}
