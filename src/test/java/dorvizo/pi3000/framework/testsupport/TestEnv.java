package dorvizo.pi3000.framework.testsupport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.naming.NamingException;

import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.h2.jdbcx.JdbcConnectionPool;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.servlets.PostResponse;
import dorvizo.pi3000.framework.servlets.ServiceCommand;
import dorvizo.pi3000.framework.servlets.ServiceCommandSeriabler;
import dorvizo.pi3000.framework.servlets.ServiceConfig;
import dorvizo.pi3000.framework.servlets.ServiceManageClient;

/**
 * Test fixtures: a base dir holding WEB-INF as the web application has it, the database stand-in
 * bound in JNDI as WEB-INF/jetty-env.xml binds it, and the web application served by Jetty.
 */
public final class TestEnv {
	/**
	 * The data source name must match the JNDI name bound in bindDataSource.
	 */
	public static final String CONNECTION_STRING = "jdbc:mwdbc:oracle://DATASOURCE=jdbc/pi3000;";

	private static final Path WEBAPP = Paths.get("src", "main", "webapp");

	private TestEnv() {
	}

	/** Binds the H2 stand-in at jdbc/pi3000 the way WEB-INF/jetty-env.xml does, dictionary views included. */
	public static synchronized void bindDataSource() {
		try {
			// DB_CLOSE_DELAY=-1 keeps the in-memory database for the life of the JVM, so data
			// survives between connections and tests. The escaped "\;" separates the two RUNSCRIPT
			// commands inside INIT.
			new Resource("jdbc/pi3000", JdbcConnectionPool.create(
					"jdbc:h2:mem:pi3000;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:dorvizo/pi3000/framework/data/schema.sql'\\;"
							+ "RUNSCRIPT FROM 'classpath:oracle-dictionary.sql'",
					"sa", ""));
		} catch (NamingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new base dir target/test-base/&lt;name&gt; with the web application's WEB-INF files and the
	 * given config.xml; it becomes the platform's base dir.
	 */
	public static File baseDir(String p_name, String p_configXml) {
		try {
			// The dir is deleted first so no files from an earlier run remain.
			Path dir = buildDir().resolve("test-base").resolve(p_name);
			delete(dir);
			Path webInf = Files.createDirectories(dir.resolve("WEB-INF"));
			try (Stream<Path> files = Files.list(WEBAPP.resolve("WEB-INF"))) {
				// Only top-level entries are copied; Files.copy copies a directory as an empty
				// directory, without its contents.
				for (Path f : (Iterable<Path>) files::iterator)
					Files.copy(f, webInf.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
			// Written after the copy, so it replaces the web app's own config.xml.
			Files.write(webInf.resolve("config.xml"), p_configXml.getBytes(StandardCharsets.UTF_8));
			// Sets the base dir even when no server is started; tests that only refresh the config
			// rely on this.
			Platform.getPlatform().setBaseDir(dir.toString());
			return dir.toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A config.xml whose appSettings hold the connection string and the given key/value pairs. */
	public static String config(String p_sections, String... p_keyValues) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration>\n\t<appSettings>\n");
		sb.append("\t\t<entry key=\"Database.ConnectionString\" value=\"").append(CONNECTION_STRING).append("\"/>\n");
		// Takes pairs of key and value; an odd count throws ArrayIndexOutOfBoundsException. Values
		// are inserted without escaping, so they must not contain quotes or "&".
		for (int i = 0; i < p_keyValues.length; i += 2)
			sb.append("\t\t<entry key=\"").append(p_keyValues[i]).append("\" value=\"").append(p_keyValues[i + 1]).append("\"/>\n");
		// The sections follow appSettings; null means none.
		sb.append("\t</appSettings>\n").append(p_sections == null ? "" : p_sections).append("</configuration>\n");
		return sb.toString();
	}

	/** Starts the platform directly on a new base dir, with the database bound. */
	public static void startPlatform(String p_name, String p_configXml) {
		bindDataSource();
		baseDir(p_name, p_configXml);
		Platform.getPlatform().startup();
	}

	/**
	 * Serves the base dir as the web application on a free loopback port, with the test's class
	 * loader as the context's, so the test sees the same platform singletons as the servlets.
	 */
	public static Server startWebApp(File p_baseDir) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext context = new WebAppContext(p_baseDir.getAbsolutePath(), "/");
		// Without this, the web app would load its own copies of the platform classes, and the
		// test would see other singletons.
		context.setClassLoader(Thread.currentThread().getContextClassLoader());
		// Limits startup to WEB-INF, web.xml, jetty-env.xml and JNDI resources.
		context.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebInfConfiguration", "org.eclipse.jetty.webapp.WebXmlConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration" });
		// Makes a startup failure throw from server.start() instead of leaving the context
		// unavailable.
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		return server;
	}

	/** The base URL of a started server, ending with a slash. */
	public static String url(Server p_server) {
		// Reads the port chosen at start from the one connector that was added.
		return "http://127.0.0.1:" + ((ServerConnector) p_server.getConnectors()[0]).getLocalPort() + "/";
	}

	/** An ActiveMQ broker kept in memory, on a free loopback port (see {@link #brokerUrl}). */
	public static BrokerService startBroker() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the system choose a port; brokerUrl reads the port actually used.
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	/** The tcp URL of a started broker, on loopback. */
	public static String brokerUrl(BrokerService p_broker) throws Exception {
		return "tcp://127.0.0.1:" + p_broker.getTransportConnectors().get(0).getConnectUri().getPort();
	}

	/** POSTs a methodCall to the web app's /xmlrpc, asking for a plain answer; returns the methodResponse. */
	public static String xmlRpc(Server p_server, String p_methodCall) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url(p_server) + "xmlrpc").openConnection();
		c.setDoOutput(true);
		c.setReadTimeout(30000);
		// Asks for an uncompressed body, since it is read as plain UTF-8.
		c.setRequestProperty("Accept-Encoding", "none");
		try (OutputStream out = c.getOutputStream()) {
			out.write(p_methodCall.getBytes(UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	/** Sends a management command through ServiceManageClient; the answer, after "FAIL," when it failed. */
	public static String command(String p_url, String p_cmd, String p_param, Properties p_exts) {
		ServiceCommand cmd = new ServiceCommand();
		cmd.setCmd(p_cmd);
		cmd.setCmdParam(p_param);
		cmd.setExts(p_exts);
		PostResponse res = ServiceManageClient.sendServiceCommand(cmd, p_url);
		// Failed commands still answer with HTTP 200 and report the failure in the result.
		assertEquals(200, res.getCode(), res.getResult());
		return (res.isSuccessful() ? "" : "FAIL,") + res.getResult();
	}

	/** The CONFIG command's parameter: a list of one ServiceConfig holding the config text. */
	public static String configParam(String p_configXml) {
		ServiceConfig config = new ServiceConfig();
		config.setConfig(p_configXml);
		List<ServiceConfig> list = new ArrayList<ServiceConfig>();
		list.add(config);
		return new ServiceCommandSeriabler().toXml(list);
	}

	/** The build directory: the parent of the test classes. */
	public static Path buildDir() {
		try {
			// The location of the test classes; its parent is the build directory.
			return Paths.get(TestEnv.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void delete(Path p_dir) throws IOException {
		if (!Files.exists(p_dir))
			return;
		try (Stream<Path> walk = Files.walk(p_dir)) {
			// Reverse order deletes children before their parents. File::delete ignores failures.
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
