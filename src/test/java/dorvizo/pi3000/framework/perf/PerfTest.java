/*
 * Checks method performance statistics end to end, using XML-RPC calls to a served web app. Only
 * the listed method gets an entry in the invoker's static per-method map, while the staticMethod
 * totals count every call. SaveStaticTask and PerfDataOperator then write those figures to
 * MWT_IS_MPERF, and a second save updates the same row. SQL and portal figures go to their own
 * tables. The map and the database outlive single calls, so the test clears the map first and
 * compares totals against counts read before the calls.
 */
package dorvizo.pi3000.framework.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataRow;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.xmlrpc.MethodStatics;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcInvoker;

public class PerfTest {
	/**
	 * The full name the perf map is keyed by, service prefix included; count() below matches the
	 * shorter names staticMethod reports.
	 */
	private static final String LISTED = "servicemonitor.MonitorService.getPlatformState";

	@Test
	@Timeout(60)
	public void listedMethodsAreTimedAndSavedInsertThenUpdate() throws Exception {
		TestEnv.bindDataSource();
		Server server = TestEnv.startWebApp(TestEnv.baseDir("perf", TestEnv.config(null, "serviceType", "PerfDemo", "staticMethod", "true", "host", "127.0.0.1")));
		try {
			XmlRpcInvoker.methodPerfMap.clear();
			// staticMethod totals are cumulative, so later checks add to these starting values.
			int listedBefore = count("MonitorService.getPlatformState"), otherBefore = count("MonitorService.getDBPoolInitSize");
			assertTrue(call(server, LISTED).contains("ACTIVATED"));
			call(server, LISTED);
			call(server, "servicemonitor.MonitorService.getDBPoolInitSize");
			// Only the listed method has an entry, although getDBPoolInitSize was called too.
			assertEquals(1, XmlRpcInvoker.methodPerfMap.size());
			MethodStatics st = XmlRpcInvoker.methodPerfMap.get(LISTED);
			assertEquals(2, st.getCount());
			assertTrue(st.getMin() > 0 && st.getMin() <= st.getAvg() && st.getAvg() <= st.getMax(), st.getMin() + " " + st.getAvg() + " " + st.getMax());
			// Waits up to 50 × 100 ms = 5 s for the unlisted call to appear in the totals before
			// the totals are compared.
			for (int i = 0; i < 50 && count("MonitorService.getDBPoolInitSize") == otherBefore; i++)
				Thread.sleep(100);
			assertEquals(listedBefore + 2, count("MonitorService.getPlatformState"));
			assertEquals(otherBefore + 1, count("MonitorService.getDBPoolInitSize"));

			new SaveStaticTask().run();
			DataRow row = mperf().getRow(0);
			// INVOKE_MAX holds whole milliseconds: the nanosecond max divided by 1,000,000 and
			// truncated.
			assertEquals((int) (st.getMax() / 1000000), row.getValue("INVOKE_MAX"));
			// 5e9 ns and 3e9 ns become 5000 ms and 3000 ms, known numbers for checking the update
			// rule.
			st.setMax(5000000000L);
			st.setAvg(3000000000L);
			int avg = (Integer) row.getValue("INVOKE_AVG");
			// The second save updates the one row: INVOKE_MAX takes 5000, and INVOKE_AVG the
			// rounded mean of 3000 and the stored average, e.g. stored 2 gives round(3002 / 2) =
			// 1501.
			PerfDataOperator.saveMethodPerf();
			assertEquals(1, mperf().getRows().size());
			assertEquals(5000, mperf().getRow(0).getValue("INVOKE_MAX"));
			assertEquals(Math.round((3000f + avg) / 2), mperf().getRow(0).getValue("INVOKE_AVG"));

			PerfDataOperator.insertSqlPerf("select 1 from dual", 12);
			assertEquals(12, query("select EXECUTE_TIME from MW_SYS.MWT_IS_SQLPERF where SERVICE_TYPE = 'PerfDemo'").getRow(0).getValue(0));
			PerfDataOperator.savePortalPerf(3, 2);
			// Two saves for the same host leave one row holding the later session count, 5.
			PerfDataOperator.savePortalPerf(5, 4);
			DataTable portal = query("select SESSION_COUNT, USER_COUNT from MW_SYS.MWT_IS_PORTALPERF where HOST = '127.0.0.1'");
			assertEquals(1, portal.getRows().size());
			assertEquals(5, portal.getRow(0).getValue("SESSION_COUNT"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void methodPerfsAreOneEntityPerMethodName() {
		MethodPerf a = new MethodPerf(), b = new MethodPerf();
		a.setName(LISTED);
		b.setName(LISTED);
		// Equal names make the two objects one HashSet element, so equality follows the method
		// name.
		assertEquals(1, new HashSet<MethodPerf>(List.of(a, b)).size());
		assertTrue(a.isSame(b));
	}

	private static int count(String p_name) {
		// Sums the counts of all entries whose name equals p_name exactly, giving 0 when none
		// match.
		return Arrays.stream(new XmlRpcInvoker().staticMethod()).filter(s -> s.getName().equals(p_name)).mapToInt(MethodStatics::getCount).sum();
	}

	private static DataTable mperf() {
		return query("select INVOKE_AVG, INVOKE_MAX from MW_SYS.MWT_IS_MPERF where METHOD_NAME = '" + LISTED + "'");
	}

	private static DataTable query(String p_sql) {
		return DataAccessServiceFactory.create().executeQuery(p_sql);
	}

	private static String call(Server p_server, String p_method) throws Exception {
		return TestEnv.xmlRpc(p_server, "<methodCall><methodName>" + p_method + "</methodName><params/></methodCall>");
	}
}
