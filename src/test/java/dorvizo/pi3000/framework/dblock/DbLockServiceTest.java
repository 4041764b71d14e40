/*
 * Checks DbLockService's timed locks in the database: a lock taken for 1500 ms refuses a second
 * service until it expires, after which the second service takes it over and the first is refused.
 * The finally block deletes the lock row and shuts the platform down so that a rerun starts with
 * no lock.
 */
package dorvizo.pi3000.framework.dblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.testsupport.TestEnv;

public class DbLockServiceTest {

	@Test
	public void theFirstCallerLocksAndAnotherOnlyAfterTheTimeout() throws Exception {
		TestEnv.startPlatform("dblock", TestEnv.config(null));
		try {
			DbLockService first = new DbLockService(), second = new DbLockService();
			TimeLock lock = first.getLock("test.job", 1500);
			assertTrue(lock.isLocked());
			assertNotNull(lock.getLockTime());
			assertFalse(second.getLock("test.job", 1500).isLocked());
			// 2100 ms is past the 1500 ms timeout, with a margin.
			Thread.sleep(2100);
			lock = second.getLock("test.job", 1500);
			// getDesc serves as the failure message, to show why the lock was refused.
			assertTrue(lock.isLocked(), lock.getDesc());
			LockRecord record = second.queryLockRecord("test.job");
			assertEquals(Integer.valueOf(2), record.getAccCount());
			assertEquals("L", record.getFlag());
			assertFalse(first.getLock("test.job", 1500).isLocked());
		} finally {
			DataAccessServiceFactory.create().executeNonQuery("delete from MW_SYS.MWT_TD_TASKLOCK where LOCK_ID = 'test.job'");
			Platform.getPlatform().shutdown();
		}
	}
}
