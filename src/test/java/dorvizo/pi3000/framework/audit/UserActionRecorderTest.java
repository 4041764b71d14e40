/*
 * Checks that UserActionRecorder writes one row per logon into MW_SYS.MWT_IS_ULOG, then moves that
 * row's ULOG_OPTIME for key actions and sets ULOG_OFFTIME on logoff. A web app is started with a
 * KeyMethods list, u1's old rows are cleared, and a logon is recorded. Key actions are then driven
 * both by direct recordKeyAction calls and by a real XML-RPC call, and a logoff is recorded last.
 * The direct calls run with a ClientContext for u1 set on ClientContextHolder, and the inner
 * finally clears it again so later code on this thread does not see it.
 */
package dorvizo.pi3000.framework.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.xmlrpc.ClientContext;
import dorvizo.pi3000.framework.xmlrpc.ClientContextHolder;

@Timeout(60)
public class UserActionRecorderTest {

	/**
	 * Orders u1's rows by ID, newest first, so row 0 is the latest log row. Each check reads the
	 * row again, so it also sees rows written by the server's threads.
	 */
	private static DataRow lastRow() {
		DataTable dt = DataAccessServiceFactory.create().executeQuery("select * from MW_SYS.MWT_IS_ULOG where USER_ID = 'u1' order by ID desc");
		return dt.getRow(0);
	}

	/** Calls a method by XML-RPC as user u1 from 127.0.0.3. */
	private static void call(Server p_server, String p_method) throws Exception {
		TestEnv.xmlRpc(p_server, "<?xml version=\"1.0\"?><methodCall><methodName>" + p_method
				+ "</methodName><context userID=\"u1\" ip=\"127.0.0.3\"/><params></params></methodCall>");
	}

	@Test
	public void logonKeyActionsAndLogoffAreRecorded() throws Exception {
		String key = "servicemonitor.MonitorService.getPlatformState";
		// KeyMethods is a comma-separated list naming demo.Orders.save and the monitor method.
		// getCacheState is left out, so it serves as the non-key case below.
		Server server = TestEnv.startWebApp(TestEnv.baseDir("ulog", TestEnv.config(null, "KeyMethods", "demo.Orders.save," + key)));
		try {
			// Removes u1's rows from earlier runs so that lastRow sees only this run's logon row.
			DataAccessServiceFactory.create().executeNonQuery("delete from MW_SYS.MWT_IS_ULOG where USER_ID = 'u1'");
			UserActionRecorder recorder = new UserActionRecorder();
			Timestamp on = Timestamp.valueOf("2020-01-02 08:00:00");
			recorder.recordUserLogonAction("u1", "127.0.0.3", null, on);
			DataRow row = lastRow();
			assertEquals("W", row.getValue("ULOG_TYPE"));
			assertEquals("127.0.0.3", row.getValue("ULOG_IP"));
			assertEquals(on, row.getValue("ULOG_ONTIME"));
			// A fresh logon row starts with its operation time equal to the logon time. Later
			// checks compare against this value to tell whether a key action was written.
			assertEquals(on, row.getValue("ULOG_OPTIME"));
			assertNull(row.getValue("ULOG_OFFTIME"));

			ClientContext ctx = new ClientContext();
			ctx.setUserID("u1");
			ctx.setIp("127.0.0.3");
			ClientContextHolder.getInstance().setClientContext(ctx);
			try {
				recorder.recordKeyAction("servicemonitor.MonitorService.getCacheState"); // not a key method
				// ULOG_OPTIME is still the logon time, which shows the non-key method wrote
				// nothing.
				assertEquals(on, lastRow().getValue("ULOG_OPTIME"));
				// each XML-RPC call ends with the key-action record, written after the answer
				call(server, key);
				// The record comes after the answer, so the test polls every 20 ms for up to 5 s
				// until the operation time moves. If it never moves, the assertTrue that follows
				// fails.
				long until = System.currentTimeMillis() + 5000;
				while (on.equals(lastRow().getValue("ULOG_OPTIME")) && System.currentTimeMillis() < until)
					Thread.sleep(20);
				assertTrue(((Timestamp) lastRow().getValue("ULOG_OPTIME")).after(on));
				// within the time span (10 minutes by default) a key action is not written again
				DataAccessServiceFactory.create().executeNonQuery("update MW_SYS.MWT_IS_ULOG set ULOG_OPTIME = ULOG_ONTIME where USER_ID = 'u1'");
				// Resetting OPTIME to ONTIME makes any new write visible. The following assertion
				// expects OPTIME to stay at the logon time, because the key action was already
				// recorded within the span.
				recorder.recordKeyAction(key);
				assertEquals(on, lastRow().getValue("ULOG_OPTIME"));
			} finally {
				ClientContextHolder.getInstance().setClientContext(null);
			}

			Timestamp off = Timestamp.valueOf("2020-01-02 17:30:00");
			// Passes the same user, address and type W that the logon row carries. The test
			// expects the newest row to receive the given logoff time.
			recorder.recordUserLogoff("u1", "127.0.0.3", "W", off);
			assertEquals(off, lastRow().getValue("ULOG_OFFTIME"));
		} finally {
			// Stops the web app even when an assertion fails.
			server.stop();
		}
	}
}
