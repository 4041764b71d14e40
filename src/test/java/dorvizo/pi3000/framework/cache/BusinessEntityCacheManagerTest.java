/*
 * Exercises BusinessEntityCacheManager with the Gadget entity on a started platform. It covers
 * registering and dropping a pool, filling it with initializeAll, and checking that a
 * BusinessEntityDALC for a cached type answers reads from the cache while its writes reach both
 * the database and the cache. Rows inserted by plain SQL stay invisible to the DALC until the pool
 * is re-read by initialize or reloadCache, and the test uses this to tell cache reads from
 * database reads. The platform is shut down in a finally block.
 */
package dorvizo.pi3000.framework.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.businessentity.BusinessEntity;
import dorvizo.pi3000.framework.dalc.BusinessEntityDALC;
import dorvizo.pi3000.framework.dalc.Gadget;
import dorvizo.pi3000.framework.dao.BusinessEntityDAO;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.ormapping.AscOrder;
import dorvizo.pi3000.framework.ormapping.Condition;
import dorvizo.pi3000.framework.ormapping.NotCondition;
import dorvizo.pi3000.framework.ormapping.Order;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.testsupport.TestEnv;

public class BusinessEntityCacheManagerTest {

	/**
	 * Casts each entity to Gadget, so every element must be one. Ids come back in the list's
	 * order.
	 */
	private static List<String> ids(List<? extends BusinessEntity> p_entities) {
		List<String> ids = new ArrayList<String>();
		for (BusinessEntity e : p_entities)
			ids.add(((Gadget) e).getId());
		return ids;
	}

	private static void sql(String p_sql) {
		DataAccessServiceFactory.create().executeNonQuery(p_sql);
	}

	@Test
	public void aRegisteredCacheServesTheDALCAndIsRefilledOnReload() throws Exception {
		TestEnv.startPlatform("becache", TestEnv.config(null));
		try {
			Gadget.createTable();
			BusinessEntityDALC<Gadget> dalc = new BusinessEntityDALC<Gadget>(Gadget.class);
			dalc.add(new Gadget("c1", "bolt", 2));
			dalc.add(new Gadget("c2", "nut", 1));

			BusinessEntityCacheManager manager = BusinessEntityCacheManager.getSingleton();
			manager.register(Gadget.class);
			// A second register of the same type throws. get also throws while the pool is
			// registered but not yet initialized.
			assertThrows(MWRuntimeException.class, () -> manager.register(Gadget.class));
			assertThrows(MWRuntimeException.class, () -> manager.get(Gadget.class));
			// a pool not yet initialized can be dropped
			manager.unRegister(Gadget.class);
			assertFalse(manager.contains(Gadget.class));
			manager.register(Gadget.class);
			// initializeAll loads the two rows added above, which the size check confirms.
			manager.initializeAll();
			BusinessEntityCache<Gadget> cache = manager.get(Gadget.class);
			assertEquals(2, cache.size());

			// writes through the DALC reach the database and the cache; reads come from the cache
			dalc.add(new Gadget("c3", "bolt", 1));
			// This row bypasses the DALC, so the cache does not hold it. The next query returns
			// only c3 and c1, which shows it was served from the cache.
			sql("insert into MW_SYS.T_GADGET (ID, NAME, DISP_IDX) values ('c4', 'bolt', 0)");
			Condition bolt = Condition.equal("NAME", "bolt", Types.VARCHAR);
			// Ascending DISP_IDX puts c3 (1) before c1 (2).
			assertEquals(List.of("c3", "c1"), ids(dalc.get(bolt, new AscOrder("DISP_IDX"))));
			Gadget c2 = new Gadget();
			c2.setId("c2");
			assertTrue(dalc.get(c2));
			c2.setName("washer");
			dalc.update(c2);
			assertEquals("washer", cache.get(c2.getKey()).getName());
			dalc.delete(c2);
			assertFalse(cache.contains(c2));
			assertNull(cache.get(c2.getKey()));
			// Updating an entity that is no longer cached throws instead of adding it.
			assertThrows(MWRuntimeException.class, () -> cache.update(c2));

			// the cache alone: add, select, delete
			cache.add(new Gadget("x1", "bolt", 5));
			// x1 (index 5) comes last, after c3 (1) and c1 (2); it is then removed again by key.
			assertEquals(List.of("c3", "c1", "x1"), ids(cache.get(bolt, new AscOrder("DISP_IDX"))));
			cache.delete(cache.get(new Gadget("x1", "", 0).getKey()));

			// a pool re-read from the database holds the row written past the DALC
			manager.initialize(Gadget.class);
			// Selects bolts whose DISP_IDX is not 2: c4 (0) and c3 (1) qualify, and c1 (2) is
			// excluded.
			Condition query = Condition.and(bolt, new NotCondition(Condition.equal("DISP_IDX", 2, Types.INTEGER)));
			Order[] byIndex = { new AscOrder("DISP_IDX") };
			assertEquals(List.of("c4", "c3"), ids(dalc.get(query, byIndex)));
			// The DAO reads the table directly, so equal id lists show that the re-read pool
			// matches the database for this query.
			assertEquals(ids(new BusinessEntityDAO<Gadget>(Gadget.class).get(query, byIndex)), ids(dalc.get(query, byIndex)));

			sql("delete from MW_SYS.T_GADGET where ID = 'c3'");
			// reloadCache reports Initialized. Afterwards c3, deleted by SQL, is gone from the
			// bolt list and c4 (0) and c1 (2) remain.
			assertEquals(CacheState.Initialized, manager.reloadCache());
			assertEquals(List.of("c4", "c1"), ids(manager.get(Gadget.class).get(bolt, byIndex)));

			// unload removes the Gadget registration, so contains is false and get throws.
			manager.unload();
			assertFalse(manager.contains(Gadget.class));
			assertThrows(MWRuntimeException.class, () -> manager.get(Gadget.class));
		} finally {
			Platform.getPlatform().shutdown();
		}
	}
}
