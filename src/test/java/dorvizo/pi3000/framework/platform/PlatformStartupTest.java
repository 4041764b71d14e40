/*
 * Exercises the platform lifecycle. Serving a base dir as the web app starts the platform, and
 * stopping Jetty returns it to STANDBY. A custom config section is read into its typed object.
 * manageService commands stop, reconfigure, start and restart the platform. Config values are
 * layered: PROJECT-HOME/config.xml overrides WEB-INF/config.xml, and the node config file
 * overrides both. Startup and shutdown extension points are wired to RecordingHandler, whose
 * static list records the order of lifecycle events.
 */
package dorvizo.pi3000.framework.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import dorvizo.pi3000.framework.event.IEventHandler;
import dorvizo.pi3000.framework.extension.ExtensionConfigSection;
import dorvizo.pi3000.framework.extension.ExtensionImpl;
import dorvizo.pi3000.framework.testsupport.TestEnv;

public class PlatformStartupTest {

	@Test
	public void theHostStartsAndStopsThePlatform() throws Exception {
		File base = TestEnv.baseDir("startup", TestEnv.config(null, "serviceType", "Demo"));
		Server server = TestEnv.startWebApp(base);
		try {
			assertEquals(PlatformState.ACTIVATED, Platform.getPlatform().getPlatformState());
			// The base dir is reported in canonical form with a trailing separator.
			assertEquals(base.getCanonicalPath() + File.separator, Platform.getPlatform().getBaseDir());
			assertEquals("Demo", Platform.getPlatform().getServiceType());
		} finally {
			server.stop();
		}
		// Stopping the server shuts the platform down, so the state is checked after the finally
		// block.
		assertEquals(PlatformState.STANDBY, Platform.getPlatform().getPlatformState());
	}

	@Test
	public void aCustomSectionIsLoadedIntoItsObject() {
		TestEnv.baseDir("section", TestEnv.config(
				"\t<configSections><section name=\"extensionConfigSection\" type=\"" + ExtensionConfigSection.class.getName() + "\"/></configSections>\n"
				+ "\t<extensionConfigSection><extensionPoints>\n"
				+ "\t\t<extensionPoint path=\"/demo/point\"><extensionImpls>\n"
				+ "\t\t\t<extensionImpl id=\"h1\" class=\"java.lang.StringBuilder\"><params><param name=\"count\" value=\"3\"/></params></extensionImpl>\n"
				+ "\t\t</extensionImpls></extensionPoint>\n"
				+ "\t</extensionPoints></extensionConfigSection>\n"));
		try {
			// No web app is started here, so refresh is what reads the new config.xml; shutdown in
			// finally stops the platform refresh may have brought up.
			Platform.getPlatform().getConfig().refresh();
			ExtensionConfigSection section = Platform.getPlatform().getConfig().getObject(ExtensionConfigSection.class);
			assertEquals(1, section.getExtensionPoints().length);
			assertEquals("/demo/point", section.getExtensionPoints()[0].getPath());
			ExtensionImpl impl = section.getExtensionPoints()[0].getExtensionImpls()[0];
			assertEquals("h1", impl.getId());
			assertEquals("java.lang.StringBuilder", impl.getImplClass());
			assertEquals("count", impl.getExtensionImplParams()[0].getName());
			// Params come back as strings, so the value is "3", not a number.
			assertEquals("3", impl.getExtensionImplParams()[0].getValue());
		} finally {
			Platform.getPlatform().shutdown();
		}
	}

	/** Records its configured phase each time the platform fires it. */
	public static class RecordingHandler implements IEventHandler {
		/**
		 * Static, so it spans platform restarts; the test clears it before starting and reads the
		 * whole sequence afterwards.
		 */
		static final List<String> FIRED = new ArrayList<String>();
		/**
		 * Filled from the extensionImpl's phase param, which handlerPoint writes.
		 */
		private String phase;

		public void onFire(Object p_sender, EventObject p_args) {
			FIRED.add(phase);
		}
	}

	/**
	 * One extension point at p_path holding one RecordingHandler impl, whose id and phase param
	 * are both p_phase.
	 */
	private static String handlerPoint(String p_path, String p_phase) {
		return "\t\t<extensionPoint path=\"" + p_path + "\"><extensionImpls><extensionImpl id=\"" + p_phase + "\" class=\""
				+ RecordingHandler.class.getName() + "\"><params><param name=\"phase\" value=\"" + p_phase + "\"/></params></extensionImpl></extensionImpls></extensionPoint>\n";
	}

	@Test
	public void overridesApplyAndHandlersFireAcrossControlCommands() throws Exception {
		// site and node are both set to web-inf here, so each value read later shows which layer
		// won.
		String config = TestEnv.config("\t<configSections><section name=\"extensionConfigSection\" type=\"" + ExtensionConfigSection.class.getName() + "\"/></configSections>\n"
				+ "\t<extensionConfigSection><extensionPoints>\n"
				+ handlerPoint("/framework/platformStartupEventHandler", "startup")
				+ handlerPoint("/framework/platformShutdownEventHandler", "shutdown")
				+ "\t</extensionPoints></extensionConfigSection>\n", "site", "web-inf", "node", "web-inf");
		File base = TestEnv.baseDir("control", config);
		Files.createDirectories(base.toPath().resolve("PROJECT-HOME"));
		Files.write(base.toPath().resolve("PROJECT-HOME/config.xml"),
				"<configuration><appSettings><entry key=\"site\" value=\"project\"/><entry key=\"node\" value=\"project\"/></appSettings></configuration>".getBytes(StandardCharsets.UTF_8));
		// The node config file lies outside the base dir, so it is written directly and deleted in
		// finally.
		File hostConfig = new File(Platform.FILE_NODECONFING);
		hostConfig.getParentFile().mkdirs();
		Files.write(hostConfig.toPath(), "node=host\n".getBytes(StandardCharsets.UTF_8));
		RecordingHandler.FIRED.clear();
		Server server = TestEnv.startWebApp(base);
		String url = TestEnv.url(server) + "manageService";
		try {
			assertEquals(PlatformState.ACTIVATED, Platform.getPlatform().getPlatformState());
			// For site the project layer beats WEB-INF; for node the host file beats the project.
			assertEquals("project", Platform.getPlatform().getConfig().getValue("site"));
			assertEquals("host", Platform.getPlatform().getConfig().getValue("node"));
			assertEquals(List.of("startup"), RecordingHandler.FIRED);

			assertEquals("OK", TestEnv.command(url, "STOP", null, null));
			assertEquals("STANDBY", TestEnv.command(url, "QUERYSTATE", null, null));
			// Pushing the config again is what lets START succeed after STOP.
			assertEquals("OK", TestEnv.command(url, "CONFIG", TestEnv.configParam(config), null));
			assertEquals("OK", TestEnv.command(url, "START", null, null));
			assertEquals("OK", TestEnv.command(url, "RESTART", null, null));
			assertEquals("ACTIVATED", TestEnv.command(url, "QUERYSTATE", null, null));
			// Startup, then STOP's shutdown, START's startup, and RESTART's shutdown followed by
			// startup: five events.
			assertEquals(List.of("startup", "shutdown", "startup", "shutdown", "startup"), RecordingHandler.FIRED);
		} finally {
			server.stop();
			hostConfig.delete();
		}
		// Stopping Jetty fires the shutdown handler once more, so a shutdown is the last event.
		assertEquals("shutdown", RecordingHandler.FIRED.get(RecordingHandler.FIRED.size() - 1));
	}
}
