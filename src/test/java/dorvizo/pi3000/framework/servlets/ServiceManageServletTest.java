/*
 * Drives the service management servlet through TestEnv.command. The first test covers state and
 * level queries, the statistics document, the MAC address and cache reload. It then pushes and
 * reads back config.xml, writes node and project properties, and validates an extension
 * implementation. The second test checks the answer to each kind of bad command, including START
 * refused after STOP and an unparsable CONFIG that leaves config.xml as it was. The node and
 * project files live at fixed paths outside the base dir, so they are deleted in finally.
 */
package dorvizo.pi3000.framework.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.utility.NetUtil;

public class ServiceManageServletTest {

	private static Properties load(String p_file) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(p_file)) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void commandsAnswerThroughTheServlet() throws Exception {
		Server server = TestEnv.startWebApp(TestEnv.baseDir("manage", TestEnv.config(null)));
		String url = TestEnv.url(server) + ServiceConstants.URL_RECEIVE_CONFIG;
		// Creates the directory that SENDNODECONFIG writes its file into.
		new File(Platform.FILE_NODECONFING).getParentFile().mkdirs();
		try {
			assertEquals("ACTIVATED", TestEnv.command(url, "QUERYSTATE", null, null));
			int level = Integer.parseInt(TestEnv.command(url, "GETLEVEL", null, null));
			// GETLEVEL answers a number as text; 80 to 100 inclusive is accepted.
			assertTrue(level >= 80 && level <= 100, "level " + level);
			// The statistics arrive as XML and are parsed with ServiceCommandSeriabler.
			ServiceStatic st = new ServiceCommandSeriabler().fromXml2Static(TestEnv.command(url, "QUERYSERVICESTATIC", null, null));
			assertEquals("ACTIVATED", st.getState());
			assertEquals(Runtime.getRuntime().availableProcessors(), st.getProcessors());
			assertTrue(st.getLevel() >= 80 && st.getTotalMem() > 0 && st.getMaxMem() >= st.getTotalMem());
			assertEquals(NetUtil.getMacAddress(), TestEnv.command(url, "GETMAC", null, null));
			// Success with an empty answer, since command adds no prefix on success.
			assertEquals("", TestEnv.command(url, "RELOADCACHE", null, null));

			// CONFIG writes WEB-INF/config.xml and reloads it; GETCONFIG reads the file back
			assertEquals("OK", TestEnv.command(url, "CONFIG", TestEnv.configParam(TestEnv.config(null, "marker", "pushed")), null));
			assertEquals("pushed", Platform.getPlatform().getConfig().getValue("marker"));
			assertTrue(TestEnv.command(url, "GETCONFIG", null, null).contains("value=\"pushed\""));

			Properties exts = new Properties();
			exts.setProperty("node.key", "n1");
			assertEquals("OK", TestEnv.command(url, "SENDNODECONFIG", null, exts));
			// The properties travel in exts and are read back from the written file.
			assertEquals("n1", load(Platform.FILE_NODECONFING).getProperty("node.key"));
			exts.setProperty("node.key", "p1");
			assertEquals("OK", TestEnv.command(url, "SENDPROJECTCONFIG", null, exts));
			assertEquals("p1", load(Platform.FILE_PROJECTCONFIG).getProperty("node.key"));

			// The passing case; the failing cases below change only the param name or the class.
			assertEquals("OK", TestEnv.command(url, "VALIDATE_EXTENSIONIMPL",
					"<extensionImpl class=\"java.util.ArrayList\"><params><param name=\"size\"/></params></extensionImpl>", null));
		} finally {
			server.stop();
			new File(Platform.FILE_NODECONFING).delete();
			new File(Platform.FILE_PROJECTCONFIG).delete();
		}
	}

	@Test
	public void wrongCommandsGetTheirErrorAnswers() throws Exception {
		Server server = TestEnv.startWebApp(TestEnv.baseDir("manage-errors", TestEnv.config(null)));
		String url = TestEnv.url(server) + ServiceConstants.URL_RECEIVE_CONFIG;
		try {
			// A missing command, an unknown command, and CONFIG with a null or empty parameter
			// each get their own fixed answer.
			assertEquals("NO_COMMAND", TestEnv.command(url, null, null, null));
			assertEquals("NOT_SUPPORT_COMMAND", TestEnv.command(url, "NOSUCH", null, null));
			assertEquals("NO_CONFIG", TestEnv.command(url, "CONFIG", null, null));
			assertEquals("NO_CONFIG", TestEnv.command(url, "CONFIG", TestEnv.configParam(""), null));
			// %s takes the param name; each failure text follows the "FAIL," that command adds.
			String xml = "<extensionImpl class=\"java.util.ArrayList\"><params><param name=\"%s\"/></params></extensionImpl>";
			assertEquals("FAIL,扩展类不存在nosuch属性！", TestEnv.command(url, "VALIDATE_EXTENSIONIMPL", String.format(xml, "nosuch"), null));
			assertEquals("FAIL,扩展类不存在！", TestEnv.command(url, "VALIDATE_EXTENSIONIMPL", String.format(xml, "size").replace("ArrayList", "NoSuchList"), null));
			// An unterminated tag gives the XML syntax failure.
			assertEquals("FAIL,扩展点XML语法有错误！", TestEnv.command(url, "VALIDATE_EXTENSIONIMPL", "<extensionImpl", null));

			// after STOP the configuration is no longer marked as pushed, so START is refused with its reason
			assertEquals("OK", TestEnv.command(url, "STOP", null, null));
			assertEquals("FAIL,没有配置或配置无效!", TestEnv.command(url, "START", null, null));
			// a config that does not parse answers with the configuration's own reason and leaves config.xml as it was
			assertTrue(TestEnv.command(url, "CONFIG", TestEnv.configParam("<configuration>"), null).startsWith("FAIL,org.dom4j.DocumentException"));
			assertTrue(TestEnv.command(url, "GETCONFIG", null, null).contains("Database.ConnectionString"), "config.xml kept");
			// The refused START and the failed CONFIG leave the platform in STANDBY.
			assertEquals("STANDBY", TestEnv.command(url, "QUERYSTATE", null, null));
		} finally {
			server.stop();
		}
	}
}
