/*
 * Starts the web application once on an embedded Jetty server, registers test services through an
 * XMLRPC-INF description, and drives /xmlrpc with hand-built HTTP posts and with XmlRpcClient.
 * Calls travel as XML methodCall bodies (raw, form-encoded or gzip) or, in object mode, as
 * Java-serialized XmlRpcRequest and XmlRpcResponse objects. server and url are set in start and
 * shared by every test. Tests that change shared state (client context, tokens, platform state,
 * debug logs) put it back at the end or in finally. Two extra servlets, /login and /file, serve
 * the token and object-mode tests.
 */
package dorvizo.pi3000.framework.xmlrpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorvizo.pi3000.framework.businessentity.IDBusinessEntity;
import dorvizo.pi3000.framework.dalc.ModelSnapShot;
import dorvizo.pi3000.framework.data.DataAccessServiceFactory;
import dorvizo.pi3000.framework.data.DataParameterDirection;
import dorvizo.pi3000.framework.data.DataTable;
import dorvizo.pi3000.framework.data.ThreadServerDebugLogManager;
import dorvizo.pi3000.framework.json.JSONArray;
import dorvizo.pi3000.framework.json.JSONObject;
import dorvizo.pi3000.framework.monitor.MonitorService;
import dorvizo.pi3000.framework.ormapping.ColumnMapping;
import dorvizo.pi3000.framework.ormapping.TableMapping;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.platform.PlatformController;
import dorvizo.pi3000.framework.service.BusinessInvokeResult;
import dorvizo.pi3000.framework.service.ServiceDescriptorConfigSection;
import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.utility.StringCollection;
import dorvizo.pi3000.framework.utility.TokenUtil;

import shop.Box;

/**
 * XML-RPC against the started web application: raw, form and gzip posts, object mode, the Java
 * client, every value type, faults and method security.
 */
@Timeout(120)
public class XmlRpcHttpTest {
	/**
	 * The monitor's state method answers ACTIVATED while the platform runs.
	 */
	private static final String STATE = "servicemonitor.MonitorService.getPlatformState";
	private static final String ECHO = "test.Echo.echo";

	/**
	 * Set once in start and shared by all tests. url is the /xmlrpc endpoint.
	 */
	private static Server server;
	private static String url;

	/** A project service, described by XMLRPC-INF/test.rpc.xml in the base dir. */
	public static class Echo {
		@XmlRpcMethod(alias = ECHO)
		public Object echo(Object p_value) {
			// Returning the argument unchanged means each round trip checks that a type is
			// serialized and read back in both directions.
			return p_value;
		}

		@XmlRpcMethod(alias = "test.Echo.query")
		public DataTable query(String p_sql, int p_maxRows) {
			// p_maxRows caps the rows returned, and the debug test uses it to produce row-limit
			// information.
			return DataAccessServiceFactory.create().executeQuery(p_sql, p_maxRows);
		}

		/**
		 * Without a known token for the caller, this method is answered with HTTP status 599.
		 */
		@XmlRpcMethod(alias = "test.Echo.secured", rpcSecurityCheck = true)
		public String secured() {
			return "ok";
		}

		/**
		 * Here the token must equal the hash of the caller's session id. A wrong or missing
		 * session gives fault 50.
		 */
		@XmlRpcMethod(alias = "test.Echo.session", tokenRequired = true)
		public String session() {
			return "ok";
		}
	}

	/** A struct whose member is written under its alias. */
	@XmlRpcSerializable(alias = "test.Item")
	public static class Item {
		/**
		 * title is written under "Caption". The other fields keep their names and cover int, Date,
		 * String[], short and float.
		 */
		@XmlRpcMember(alias = "Caption")
		private String title;
		private int count;
		private Date when;
		private String[] tags;
		private short size;
		private float weight;
	}

	/** An entity over the global settings table, for the snapshot service. */
	@XmlRpcSerializable(alias = "test.Setting")
	@TableMapping(fullTableName = "MWT_IS_GLBCFG")
	public static class Setting extends IDBusinessEntity {
		/**
		 * GLBCFG_KEY is the key column, so snapshot keys take the form "GLBCFG_KEY=<value>".
		 */
		@ColumnMapping(columnName = "GLBCFG_KEY", dataType = Types.VARCHAR, isPrimaryKey = true)
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String p_id) {
			id = p_id;
		}
	}

	@BeforeAll
	public static void start() throws Exception {
		// The configuration declares the service descriptor section with no descriptors. It also
		// sets defaultToken "node-token", on which the default-token check in
		// securedMethodsNeedAValidToken depends.
		File base = TestEnv.baseDir("xmlrpc", TestEnv.config("\t<configSections><section name=\"serviceDescriptorConfigSection\" type=\""
				+ ServiceDescriptorConfigSection.class.getName() + "\"/></configSections>\n"
				+ "\t<serviceDescriptorConfigSection><serviceDescriptors/></serviceDescriptorConfigSection>\n", "serviceType", "MWBusinessModel", "defaultToken", "node-token"));
		File rpcInf = new File(base, "XMLRPC-INF");
		rpcInf.mkdirs();
		StringBuilder rpc = new StringBuilder("<xmlRpcDescription><types><type alias=\"test.Item\" name=\"" + Item.class.getName()
				+ "\"/><type alias=\"test.Setting\" name=\"" + Setting.class.getName() + "\"/></types><methods>");
		// Each alias test.Echo.<m> maps to method m of Echo. className is the nested class's
		// binary name, with $.
		for (String m : new String[] { "echo", "query", "secured", "session" })
			rpc.append("<method alias=\"test.Echo.").append(m).append("\" className=\"").append(Echo.class.getName())
					.append("\" methodName=\"").append(m).append("\"/>");
		Files.write(new File(rpcInf, "test.rpc.xml").toPath(), rpc.append("</methods></xmlRpcDescription>").toString().getBytes(StandardCharsets.UTF_8));
		server = TestEnv.startWebApp(base);
		url = TestEnv.url(server) + "xmlrpc";
		// the application's log-in page: opens the session whose id hash is the XML-RPC token
		((WebAppContext) server.getHandler()).addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest p_req, HttpServletResponse p_resp) throws java.io.IOException {
				// The body is the hash of the new session's id, and the response's Set-Cookie
				// carries that session for the token test.
				p_resp.getWriter().print(p_req.getSession(true).getId().hashCode());
			}
		}), "/login");
		// another server, answering object mode with a type outside the platform's
		((WebAppContext) server.getHandler()).addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest p_req, HttpServletResponse p_resp) throws java.io.IOException {
				// Every POST here gets a plain serialized response whose result is a File, a type
				// the client refuses to read, giving ClientInvokeException.
				XmlRpcResponse response = new XmlRpcResponse();
				response.setResult(new File("x"));
				new ObjectOutputStream(p_resp.getOutputStream()).writeObject(response);
			}
		}), "/file");
	}

	@AfterAll
	public static void stop() throws Exception {
		// Stops the server shared by every test once all have run.
		server.stop();
	}

	/**
	 * p_extra goes between methodName and an empty params element. The tests use it for context
	 * and token elements.
	 */
	private static String call(String p_method, String p_extra) {
		return "<?xml version=\"1.0\"?><methodCall><methodName>" + p_method + "</methodName>" + p_extra + "<params>"
				+ "</params></methodCall>";
	}

	/** POSTs a body; headers as name/value pairs. Returns status and the (un-gzipped) body. */
	private static Object[] post(byte[] p_body, String... p_headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		// Headers come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < p_headers.length; i += 2)
			c.setRequestProperty(p_headers[i], p_headers[i + 1]);
		try (OutputStream out = c.getOutputStream()) {
			out.write(p_body);
		}
		int status = c.getResponseCode();
		// For status 400 and above, getInputStream would throw, so the body is left empty. The 599
		// answers take this path.
		byte[] body = status >= 400 ? new byte[0] : c.getInputStream().readAllBytes();
		// The body is decompressed only when the response declares gzip.
		if ("gzip".equals(c.getHeaderField("content-encoding")))
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		return new Object[] { status, body };
	}

	private static String postXml(String p_xml, String... p_headers) throws Exception {
		return new String((byte[]) post(p_xml.getBytes(StandardCharsets.UTF_8), p_headers)[1], StandardCharsets.UTF_8);
	}

	private static byte[] gzip(byte[] p_data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(p_data);
		}
		return bytes.toByteArray();
	}

	@Test
	public void monitorServiceAnswersRawFormAndGzipPosts() throws Exception {
		String state = "<value><![CDATA[ACTIVATED]]></value>";
		assertTrue(postXml(call(STATE, "")).contains(state));
		// The form variant sends the call as a URL-encoded methodCall parameter. accept-encoding
		// "none" leaves the answer uncompressed.
		assertTrue(postXml("methodCall=" + URLEncoder.encode(call(STATE, ""), "UTF-8"), "accept-encoding", "none").contains(state));
		// A gzip request body must carry content-encoding gzip for the server to read it.
		assertTrue(new String((byte[]) post(gzip(call("servicemonitor.MonitorService.getRuntimeInfo", "").getBytes(StandardCharsets.UTF_8)),
				"content-encoding", "gzip")[1], StandardCharsets.UTF_8).contains("<![CDATA[state=ACTIVATED,"));
		// the JDK's classes of a package, over XML-RPC
		assertTrue(postXml("<methodCall><methodName>framework.DynamicCodeParseService.getChildOfPkg</methodName><params><param>"
				+ "<value><string>java.util.zip</string></value></param></params></methodCall>").contains("GZIPInputStream"));
		// faults: an unknown method (2); a request that cannot be read (the retired <int> tag)
		assertTrue(postXml(call("no.such.Method", "")).contains("<name>faultCode</name><value><int>2</int>"));
		// A body with the <int> tag is refused with a fault whose text names the tag in quotes.
		assertTrue(postXml("<methodCall><methodName>x.y</methodName><params><param><value><int>1</int></value></param></params></methodCall>")
				.matches("(?s).*<fault>.*“int”.*"));
		// a deployer run the request thread cannot wait for fails that call only (null), not the JVM
		Thread.currentThread().interrupt();
		assertNull(new MonitorService().setService("app", "stop"));
		assertTrue(Thread.interrupted());

		// object mode: a Java-serialized request, gzip'd, answered by a gzip'd serialized response
		XmlRpcRequest request = new XmlRpcRequest();
		request.setMethodName(STATE);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(request);
		}
		// Header pi3000.rpc.type 1 selects object mode. The gzip'd answer is unpacked by post
		// before deserializing.
		byte[] body = (byte[]) post(gzip(bytes.toByteArray()), "pi3000.rpc.type", "1", "content-encoding", "gzip")[1];
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
			assertEquals("ACTIVATED", ((XmlRpcResponse) in.readObject()).getResult());
		}
	}

	@Test
	public void theJavaClientGetsResultsAndFaultsInBothModes() {
		// A nanoTime-based key keeps the inserted row unique across runs. The row is not removed
		// afterwards.
		String key = "x" + System.nanoTime();
		DataAccessServiceFactory.create().executeNonQuery("insert into mw_sys.mwt_is_glbcfg(glbcfg_key) values('" + key + "')");
		// The same checks run once in XML mode and once in Java-serialization mode.
		for (int mode : new int[] { XmlRpcClient.RPC_XML, XmlRpcClient.RPC_JAVA }) {
			XmlRpcClient client = new XmlRpcClient(url, mode);
			assertEquals("ACTIVATED", client.invoke(STATE));
			client.invoke("servicemonitor.MonitorService.setServiceBroker",
					"<config><serviceDescriptor type=\"PI3000.Service.BusinessModel\" id=\"b1\" url=\"" + url + "\"/></config>");
			DataTable table = (DataTable) client.invoke("servicemonitor.MonitorService.getServiceBrokerTable");
			assertEquals("b1", table.getRow(0).getValue("serviceid"));
			assertTrue(table.getColumn("OPERATION").isReadOnly());
			assertArrayEquals(new int[] { 0, 5, -1, -1 }, (int[]) client.invoke("servicemonitor.MonitorService.getDBPoolInfo"));
			assertEquals(XmlRpcException.MethodNotFound, assertThrows(XmlRpcException.class, () -> client.invoke("no.such.Method")).getCode());
			// the snapshot service: a key the caller lacks, then an array parameter of keys
			ModelSnapShot snap = (ModelSnapShot) ((BusinessInvokeResult) client.invoke("framework.SnapShotService.getSnapShot", "test.Setting")).getResultValue();
			assertTrue(snap.getEntityKeys().contains("GLBCFG_KEY=" + key));
			StringCollection keys = new StringCollection();
			keys.add("GLBCFG_KEY=" + key);
			keys.add("GLBCFG_KEY=new");
			// Given the caller's keys, checkSnapShot leaves out the known key and reports the
			// unknown "new" key through getEntityNew.
			snap = (ModelSnapShot) ((BusinessInvokeResult) client.invoke("framework.SnapShotService.checkSnapShot", "test.Setting", keys)).getResultValue();
			assertFalse(snap.getEntityKeys().contains("GLBCFG_KEY=" + key));
			assertEquals(Arrays.asList("GLBCFG_KEY=new"), snap.getEntityNew());
		}
	}

	@Test
	public void objectModeReadsOnlyThePlatformsAndTheApplicationsMarkedTypes() {
		Box box = new Box();
		box.width = 3;
		// Box, an application type, passes object mode in both directions.
		assertEquals(3, ((Box) new XmlRpcClient(url, XmlRpcClient.RPC_JAVA).invoke(ECHO, box)).width);
		// the server refuses such a parameter, the client such a result
		assertEquals(XmlRpcException.ServerRunTimeException, assertThrows(XmlRpcException.class, () -> new XmlRpcClient(url, XmlRpcClient.RPC_JAVA).invoke(ECHO, new File("x"))).getCode());
		assertEquals(XmlRpcException.ClientInvokeException, assertThrows(XmlRpcException.class, () -> new XmlRpcClient(TestEnv.url(server) + "file", XmlRpcClient.RPC_JAVA).invoke(ECHO)).getCode());
	}

	@Test
	public void anHttpsCallLeavesTheHostNameCheckOn() {
		// Port 1 has no listener, so the call fails with XmlRpcException.
		assertThrows(XmlRpcException.class, () -> new XmlRpcClient("https://127.0.0.1:1/xmlrpc").invoke(STATE));
		assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("127.0.0.1", null));
	}

	@Test
	public void everyValueTypeGoesToTheServerAndBack() throws Exception {
		XmlRpcClient client = new XmlRpcClient(url, XmlRpcClient.RPC_XML);
		// The microseconds check that fractional precision survives the trip.
		Timestamp ts = Timestamp.valueOf("2024-02-29 13:14:15.123456");
		// The first string holds markup and "]]>", which would end a CDATA section. assertEquals
		// is type-sensitive, so Integer, Long, Character, the enum and the java.sql types must
		// each come back as the same class.
		Object[] values = { " a <b> ]]> c ", "", Boolean.TRUE, 42, 1234567890123L, 2.5, 'Z', DataParameterDirection.InOut, ts,
				java.sql.Date.valueOf("2024-02-29"), java.sql.Time.valueOf("13:14:15") };
		for (Object v : values)
			assertEquals(v, client.invoke(ECHO, v));
		// The cast passes one null argument instead of a null varargs array.
		assertNull(client.invoke(ECHO, (Object) null));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) client.invoke(ECHO, (Object) new byte[] { 1, 2, 3 }));
		// Without the cast, the String[] would be spread into three varargs arguments.
		assertArrayEquals(new String[] { "x", "", " y " }, (String[]) client.invoke(ECHO, (Object) new String[] { "x", "", " y " }));
		// The null element inside the list is kept in place.
		assertEquals(new ArrayList<Object>(Arrays.asList(1, "two", null)), client.invoke(ECHO, new ArrayList<Object>(Arrays.asList(1, "two", null))));
		assertEquals("{\"a\":[1,2]}", client.invoke(ECHO, new JSONObject("{\"a\":[1,2]}")).toString());
		assertEquals("[true,\"s\"]", client.invoke(ECHO, new JSONArray("[true,\"s\"]")).toString());

		Item item = new Item();
		item.title = "T";
		item.count = 7;
		item.when = new Date(ts.getTime());
		item.tags = new String[] { "p", "q" };
		item.size = 3;
		item.weight = 1.5f;
		Item back = (Item) client.invoke(ECHO, item);
		assertEquals("T", back.title);
		assertEquals(7, back.count);
		assertEquals(item.when, back.when);
		assertArrayEquals(item.tags, back.tags);
		assertEquals(3, back.size);
		assertEquals(1.5f, back.weight);

		DataTable table = new DataTable("T1");
		table.appendColumn("ID").setColumnType(Types.INTEGER);
		// NAME gets no type but is marked not nullable. That flag and the INTEGER type of ID must
		// come back.
		table.appendColumn("NAME").setNullable(false);
		table.appendRow().setValue("ID", 1);
		table.appendRow().setValue("NAME", "n2");
		DataTable t = (DataTable) client.invoke(ECHO, table);
		assertEquals("T1", t.getTableName());
		assertEquals(Types.INTEGER, t.getColumn("id").getColumnType());
		assertEquals(false, t.getColumn(1).isNullable());
		// Each row set only one column, so the other cell must come back null rather than be
		// dropped or shifted.
		assertEquals(Arrays.asList(1, null, null, "n2"), Arrays.asList(t.getRow(0).getValue(0), t.getRow(0).getValue(1),
				t.getRow(1).getValue("ID"), t.getRow(1).getValue("NAME")));
	}

	@Test
	public void debugSqlLogsAndRowLimitsReachAnXmlClient() {
		// The debug flag travels in the client context, and initVal starts collecting server logs
		// for this thread.
		ClientContext ctx = new ClientContext();
		ctx.setDebugingSqlFlag(true);
		ClientContextHolder.getInstance().setClientContext(ctx);
		ThreadServerDebugLogManager.initVal();
		try {
			String sql = "select x from system_range(1, 3)";
			// system_range(1, 3) yields 3 rows, and maxRows 2 cuts the result to 2.
			assertEquals(2, ((DataTable) new XmlRpcClient(url).invoke("test.Echo.query", sql, 2)).getRows().size());
			// Each log entry is an array whose index 1 holds the kind and index 5 the SQL text.
			assertTrue(ThreadServerDebugLogManager.getDebugServerLogs().stream().anyMatch(l -> "SQL".equals(l[1]) && sql.equals(l[5])));
			assertTrue(ThreadServerDebugLogManager.getSqlRowLimitsInfo().get(0).contains(sql));
		} finally {
			// The logs, the row-limit information and the context are cleared so later tests on
			// this thread start clean.
			ThreadServerDebugLogManager.clearVal();
			ThreadServerDebugLogManager.clearSqlRowLimitsInfo();
			ClientContextHolder.getInstance().setClientContext(null);
		}
	}

	@Test
	public void securedMethodsNeedAValidToken() throws Exception {
		// The context element carries the user and token that the security check looks up.
		String secured = call("test.Echo.secured", "<context userID=\"u1\" token=\"t1\"/>");
		// Until token t1 exists for u1, the call is answered with status 599.
		assertEquals(599, post(secured.getBytes(StandardCharsets.UTF_8))[0]);
		TokenUtil.createToken("t1", "u1");
		assertTrue(postXml(secured).contains("<![CDATA[ok]]>"));
		// the Java client sends its user's own token
		ClientContext user = new ClientContext();
		user.setUserID("u1");
		user.setToken("t1");
		ClientContextHolder.getInstance().setClientContext(user);
		assertEquals("ok", new XmlRpcClient(url).invoke("test.Echo.secured"));
		// The client leaves the context's token unchanged.
		assertEquals("t1", user.getToken());
		ClientContextHolder.getInstance().setClientContext(null);
		// The token is removed locally and through the monitor's removeUserToken, after which the
		// call is refused again.
		TokenUtil.deleteToken("t1", "u1");
		new XmlRpcClient(url).invoke("servicemonitor.MonitorService.removeUserToken", "t1", "u1");
		assertEquals(599, post(secured.getBytes(StandardCharsets.UTF_8))[0]);
		// the configured default token passes the check, an unknown token such as "_d_t/n_i" does not
		assertEquals("ok", new XmlRpcClient(url).invoke("test.Echo.secured"));
		assertEquals(599, post(secured.replace("t1", "_d_t/n_i").getBytes(StandardCharsets.UTF_8))[0]);

		// tokenRequired: the token is the hash of the caller's session id
		HttpURLConnection login = (HttpURLConnection) new URL(TestEnv.url(server) + "login").openConnection();
		String token = new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Only the name=value part of the session cookie is sent back.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		assertTrue(postXml(call("test.Echo.session", "<token>" + token + "</token>"), "Cookie", cookie).contains("<![CDATA[ok]]>"));
		// A token with a "1" in front, or the right token without the session cookie, gives fault
		// 50.
		assertTrue(postXml(call("test.Echo.session", "<token>1" + token + "</token>"), "Cookie", cookie).contains("<int>50</int>"));
		assertTrue(postXml(call("test.Echo.session", "<token>" + token + "</token>")).contains("<int>50</int>"));
	}

	@Test
	public void aStoppedPlatformAnswersFault13() throws Exception {
		// Stopping the platform makes both the raw post and the Java client get fault 13. finally
		// starts it again for the other tests.
		PlatformController.getInstance().stop();
		try {
			assertTrue(postXml(call(STATE, "")).contains("<name>faultCode</name><value><int>13</int>"));
			assertEquals(13, assertThrows(XmlRpcException.class, () -> new XmlRpcClient(url, XmlRpcClient.RPC_JAVA).invoke(STATE)).getCode());
		} finally {
			Platform.getPlatform().startup();
		}
	}
}
