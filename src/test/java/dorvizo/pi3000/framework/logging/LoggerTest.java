/*
 * Tests the platform Logger and FileLogHandler: level filtering, the XML temp file
 * PI3000.log.Temp.xml under the run-info log directory, its rollover into per-day files, files
 * that do not parse, concurrent writes and reads, and writing to a table when DBLog is on. Some
 * tests start the whole platform and read logs back through MonitorService; others only set up a
 * base directory, refresh the config and drive a FileLogHandler directly. item builds one LogItem
 * in the format the handler reads, and waitFor polls because the logger writes in the background.
 */
package dorvizo.pi3000.framework.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.monitor.MonitorService;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.testsupport.TestEnv;

public class LoggerTest {
	/**
	 * A yyyy-MM-dd day string, the form used by day queries and per-day file names.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Test
	public void itemsAtOrAboveTheLevelGoToTheFileLogAndReadBack() throws Exception {
		TestEnv.startPlatform("logging", TestEnv.config(null, "serviceType", "Demo", "logLevel", "warn"));
		try {
			Logger logger = Platform.getPlatform().getLogger();
			MonitorService monitor = new MonitorService();
			// Both are below the configured warn level, so neither is written, even with an
			// exception attached.
			logger.debug("dropped debug");
			logger.info("dropped info", new RuntimeException("x"));
			logger.warn("kept warn");
			// items are written in the background: the error gets a later time than the warn
			waitFor(() -> monitor.getLogCountByLevel("WARN", null) == 1);
			Thread.sleep(2);
			logger.error("kept error", new IllegalStateException("boom"));
			waitFor(() -> monitor.getLogCountByLevel("WARN,ERROR", null) == 2);
			// Levels are passed as a comma-separated list.
			assertEquals(0, monitor.getLogCountByLevel("DEBUG,INFO", null));
			assertEquals(1, monitor.getLogCountByLevel("ERROR", TODAY));
			String content = monitor.getLogContent(TODAY, "ERROR");
			// An item holds its Message, the exception text, and the ServiceType taken from the
			// config.
			assertTrue(content.contains("<Message>kept error</Message>") && content.contains("boom") && content.contains("<ServiceType>Demo</ServiceType>"), content);
			assertFalse(content.contains("kept warn"), content);
			String both = monitor.getLogContentBefore(null, "WARN,ERROR", 5, true);
			assertTrue(both.contains("kept warn") && both.contains("kept error"), both);
			// Extracts the error item's DateTime; 10 is the length of "<DateTime>".
			String time = content.substring(content.indexOf("<DateTime>") + 10, content.indexOf("</DateTime>"));
			assertTrue(monitor.getLogContentAfter(time, "ERROR", 1, true).contains("kept error"));
			// With false, the item at exactly that time is excluded, so nothing follows it; with
			// true, it is included.
			assertEquals("", monitor.getLogContentAfter(time, "ERROR", 1, false));
			File temp = new File(Platform.getPlatform().getRunInfoDir(), "log/PI3000.log.Temp.xml");
			assertTrue(temp.exists());
			// deleteAllLogs removes the temp file, and the counts drop to zero with it.
			monitor.deleteAllLogs();
			assertFalse(temp.exists());
			assertEquals(0, monitor.getLogCountByLevel("WARN,ERROR", null));
		} finally {
			Platform.getPlatform().shutdown();
		}
	}

	@Test
	public void theTempFileRollsOverByDayAndBySize() throws Exception {
		TestEnv.baseDir("logroll", TestEnv.config(null, "logLevel", "VERBOSE"));
		Platform.getPlatform().getConfig().refresh();
		// With logLevel VERBOSE configured, constructing a Logger throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, Logger::new);
		FileLogHandler handler = new FileLogHandler();
		File dir = new File(Platform.getPlatform().getRunInfoDir(), "log");
		// 86400000 ms is one day, so this gives yesterday's date.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));

		Files.writeString(new File(dir, "PI3000.log.Temp.xml").toPath(), "<Log Host=\"h\">" + item(yesterday, "old") + "</Log>");
		// before today's first item, yesterday's items are still in the temp file
		assertTrue(handler.getLogContent(yesterday, null).contains("old"));
		assertEquals(1, handler.getLogCountByLevel(LogLevel.ERROR, yesterday));
		assertEquals(0, handler.getLogCountByLevel(LogLevel.ERROR, TODAY));
		// Writing today's first item keeps yesterday's item findable by its day.
		handler.recordLog(LogLevel.ERROR, "new");
		assertTrue(handler.getLogContent(yesterday, null).contains("old"));
		assertEquals(1, handler.getLogCountByLevel(LogLevel.ERROR, yesterday));
		assertEquals(1, handler.getLogCountByLevel(LogLevel.ERROR, TODAY));

		StringBuilder big = new StringBuilder("<Log Host=\"h\">");
		// Fills the file past 600 KB of today's items so that the next write triggers a size
		// rollover.
		while (big.length() < 600 * 1024)
			big.append(item(TODAY, "x".repeat(1000)));
		// 14 is the length of <Log Host="h">; dividing the rest by one item's length counts the
		// items written.
		int bigItems = (big.length() - 14) / item(TODAY, "x".repeat(1000)).length();
		Files.writeString(new File(dir, "PI3000.log.Temp.xml").toPath(), big + "</Log>");
		// This write moves the big temp file into today's day file and starts a small temp file.
		handler.recordLog(LogLevel.ERROR, "newest");
		assertTrue(new File(dir, "PI3000.log." + TODAY + ".xml").exists());
		assertTrue(new File(dir, "PI3000.log.Temp.xml").length() < 2048);
		// Today's count is the big items plus newest, and the all-days count adds yesterday's old
		// item; the item new is not counted because the big file replaced the temp file's
		// contents.
		assertEquals(bigItems + 1, handler.getLogCountByLevel(LogLevel.ERROR, TODAY));
		assertEquals(bigItems + 2, handler.getLogCountByLevel(LogLevel.ERROR));
	}

	@Test
	public void aLogFileThatDoesNotParseKeepsItsContent() throws Exception {
		TestEnv.baseDir("logbroken", TestEnv.config(null));
		Platform.getPlatform().getConfig().refresh();
		FileLogHandler handler = new FileLogHandler();
		File dir = new File(Platform.getPlatform().getRunInfoDir(), "log");
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
		File day = new File(dir, "PI3000.log." + yesterday + ".xml");

		// The day file is cut off inside a second LogItem, so it is not well-formed XML.
		Files.writeString(day.toPath(), "<Log Host=\"h\">" + item(yesterday, "kept") + "<LogItem>cut");
		handler.getLogContent(yesterday, null);
		// Reading the file must not rewrite or empty it; the complete item is still there.
		assertTrue(Files.readString(day.toPath()).contains("kept"));

		File temp = new File(dir, "PI3000.log.Temp.xml");
		Files.writeString(temp.toPath(), "<Log Host=\"h\">broken");
		// Writing to a broken temp file adds the new item and keeps the text that does not parse.
		handler.recordLog(LogLevel.ERROR, "new");
		String content = Files.readString(temp.toPath());
		assertTrue(content.contains("<Message>new</Message>") && content.contains("broken"), content);
		// Time queries on the temp file that does not parse return empty strings rather than
		// throwing.
		assertEquals("", handler.getLogContentAfter(TODAY + "T00:00:00.000000", null, 1, true));
		assertEquals("", handler.getLogContentBefore(TODAY + "T00:00:00.000000", null, 1, true));
	}

	@Test
	public void queriesWhileItemsAreWrittenLoseNone() throws Exception {
		TestEnv.baseDir("logconcurrent", TestEnv.config(null));
		Platform.getPlatform().getConfig().refresh();
		FileLogHandler handler = new FileLogHandler();
		Thread writer = new Thread(() -> {
			for (int i = 0; i < 200; i++)
				handler.recordLog(LogLevel.ERROR, "item " + i);
		});
		writer.start();
		// Reads without pausing while the writer runs so that reads and writes overlap; afterwards
		// all 200 items must be counted.
		while (writer.isAlive())
			handler.getLogContent(TODAY, null);
		assertEquals(200, handler.getLogCountByLevel(LogLevel.ERROR, TODAY));
	}

	@Test
	public void withDBLogTheItemIsARowInTheLogTable() throws Exception {
		// DBLog sends items to MW_SYS.MWT_RT_LOG, and the unique serviceType lets the queries pick
		// out only this test's rows.
		TestEnv.startPlatform("dblog", TestEnv.config(null, "serviceType", "DBLogDemo", "logLevel", "INFO", "DBLog", "true"));
		try {
			Logger logger = Platform.getPlatform().getLogger();
			// Counted beforehand because the table may already hold errors from earlier runs.
			int before = logger.getLogCountByLevel(LogLevel.ERROR);
			logger.info("db info");
			logger.error("db error", new IllegalStateException("boom"));
			// Two rows are expected, info and error, since the INFO level admits both.
			waitFor(() -> DataAccessServiceFactory.create().executeQuery("select ID from MW_SYS.MWT_RT_LOG where SERVICE_TYPE = 'DBLogDemo'").getRows().size() == 2);
			DataTable dt = DataAccessServiceFactory.create().executeQuery(
					"select LOG_MSG, LOG_DETAIL from MW_SYS.MWT_RT_LOG where SERVICE_TYPE = 'DBLogDemo' and LOG_LEVEL = 'ERROR'");
			assertEquals("db error", dt.getRow(0).getValue("LOG_MSG"));
			assertTrue(((String) dt.getRow(0).getValue("LOG_DETAIL")).contains("boom"));
			assertEquals(before + 1, logger.getLogCountByLevel(LogLevel.ERROR));
			assertEquals(before + 1, new MonitorService().getLogCountByLevel("ERROR", TODAY));
			// With DBLog on, no temp file is written.
			assertFalse(new File(Platform.getPlatform().getRunInfoDir(), "log/PI3000.log.Temp.xml").exists());
		} finally {
			Platform.getPlatform().shutdown();
		}
	}

	private static String item(String p_day, String p_msg) {
		// Uses a fixed time of 10:00 on the given day and level ERROR, in the element layout the
		// handler reads.
		return "<LogItem><DateTime>" + p_day + "T10:00:00.000000</DateTime><Level>ERROR</Level><Message>" + p_msg + "</Message><ServiceType>Demo</ServiceType></LogItem>";
	}

	private static void waitFor(BooleanSupplier p_condition) throws InterruptedException {
		// Makes up to 100 tries 100 ms apart, about 10 s, then asserts once more so that a timeout
		// fails the test.
		for (int i = 0; i < 100 && !p_condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(p_condition.getAsBoolean());
	}
}
