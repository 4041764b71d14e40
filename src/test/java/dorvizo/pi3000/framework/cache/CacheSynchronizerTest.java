/*
 * Runs two platform nodes side by side, each in its own Node class loader. It checks that changes
 * made through one node's Gadget cache, and user tokens added through MonitorService, show up on
 * the other node. Test code calls Side's static methods by name through Node.call, so each call
 * works on that node's own copy of the platform singletons, and only strings and booleans cross
 * between the loaders. Nodes are started with a cluster config using either a JGroups stack on
 * loopback or a JMS topic on an embedded broker. Changes arrive asynchronously, so checks on the
 * receiving node poll through await.
 */
package dorvizo.pi3000.framework.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorvizo.pi3000.framework.dalc.Gadget;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.extension.ExtensionConfigSection;
import dorvizo.pi3000.framework.monitor.MonitorService;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.utility.TokenUtil;

import shop.Part;

/** Two platform nodes in this JVM, each in its own class loader, synchronized over loopback. */
public class CacheSynchronizerTest {

	/** What a node runs; each node's loader has its own copy. */
	public static class Side {
		/**
		 * Each node's loader has its own list, shared by that node's Recorder instances and
		 * guarded by the class lock through note and handled.
		 */
		private static final List<String> handled = new ArrayList<String>();

		/** A /framework/syncHandler handler noting each change it is told of. */
		public static class Recorder implements IAfterSyncHandler {
			/**
			 * Adds are noted by id, updates by the new name and deletes by id, which gives entries
			 * such as update:nut.
			 */
			public void afterAdd(Object p_object) { note("add:" + ((Gadget) p_object).getId()); }
			public void afterUpdate(Object p_object) { note("update:" + ((Gadget) p_object).getName()); }
			public void afterDelete(Object p_object) { note("delete:" + ((Gadget) p_object).getId()); }
		}

		private static synchronized void note(String p_change) {
			handled.add(p_change);
		}

		/**
		 * Sorts a copy so the result does not depend on the order in which messages arrived, for
		 * example [add:g1, delete:g1, update:nut].
		 */
		public static synchronized String handled() {
			List<String> sorted = new ArrayList<String>(handled);
			Collections.sort(sorted);
			return sorted.toString();
		}

		/**
		 * Returns the state as text, because the PlatformState class in the node's loader is not
		 * the test's class.
		 */
		public static String start(String p_name, String p_config) {
			TestEnv.startPlatform(p_name, p_config);
			return Platform.getPlatform().getPlatformState().toString();
		}

		/**
		 * The second node passes false because the table made through the first node is already
		 * there for it. Each node registers and fills its own pool.
		 */
		public static void cache(boolean p_createTable) {
			if (p_createTable)
				Gadget.createTable();
			BusinessEntityCacheManager.getSingleton().register(Gadget.class);
			BusinessEntityCacheManager.getSingleton().initializeAll();
		}

		/**
		 * Any op other than add or update deletes. The gadget is always built with display index
		 * 1.
		 */
		public static void change(String p_op, String p_id, String p_name) {
			BusinessEntityCache<Gadget> cache = BusinessEntityCacheManager.getSingleton().get(Gadget.class);
			Gadget g = new Gadget(p_id, p_name, 1);
			if (p_op.equals("add"))
				cache.add(g);
			else if (p_op.equals("update"))
				cache.update(g);
			else
				cache.delete(g);
		}

		/**
		 * Returns - when the node's cache holds no entity for the id, which is what the delete
		 * check waits for.
		 */
		public static String name(String p_id) {
			Gadget g = BusinessEntityCacheManager.getSingleton().<Gadget>get(Gadget.class).get(new Gadget(p_id, "", 0).getKey());
			return g == null ? "-" : g.getName();
		}

		/**
		 * Any op other than add removes the token.
		 */
		public static void token(String p_op, String p_token, String p_user) {
			if (p_op.equals("add"))
				new MonitorService().addUserToken(p_token, p_user);
			else
				new MonitorService().removeUserToken(p_token, p_user);
		}

		/**
		 * Reads the private static tokenCache by reflection; its keys are token, underscore, user,
		 * for example t1_u1.
		 */
		public static boolean hasToken(String p_token, String p_user) throws Exception {
			Field cache = TokenUtil.class.getDeclaredField("tokenCache");
			cache.setAccessible(true);
			return ((Map<?, ?>) cache.get(null)).containsKey(p_token + "_" + p_user);
		}
	}

	/**
	 * Declares the extension section and registers Side.Recorder under /framework/syncHandler, so
	 * the tests expect each node to run it after a synchronized change.
	 */
	private static final String SYNC_HANDLER = "\t<configSections><section name=\"extensionConfigSection\" type=\""
			+ ExtensionConfigSection.class.getName() + "\"/></configSections>\n"
			+ "\t<extensionConfigSection><extensionPoints><extensionPoint path=\"/framework/syncHandler\"><extensionImpls>"
			+ "<extensionImpl id=\"r\" class=\"" + Side.Recorder.class.getName() + "\"/></extensionImpls></extensionPoint></extensionPoints></extensionConfigSection>\n";

	/** A JGroups stack on loopback only, on a free port. */
	private static String loopbackStack() throws Exception {
		// Gets a free loopback port from the OS and closes the socket, then uses that port for
		// both bind_port and initial_hosts. port_range=3 lets discovery also try the ports after
		// it, and num_initial_members=2 matches the two nodes.
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		return "TCP(bind_addr=127.0.0.1;bind_port=" + port + "):TCPPING(initial_hosts=127.0.0.1[" + port
				+ "];port_range=3;timeout=2000;num_initial_members=2):VERIFY_SUSPECT:pbcast.NAKACK(use_mcast_xmit=false):UNICAST:pbcast.STABLE:pbcast.GMS:FRAG2";
	}

	/** Calls p_method on p_node until it gives p_expected, for up to 20 s. */
	private static void await(Object p_expected, Node p_node, String p_method, Object... p_args) throws Throwable {
		// Polls every 50 ms for up to 20 s. The final assertEquals reports the last value seen if
		// it never matched.
		long end = System.currentTimeMillis() + 20000;
		Object actual = p_node.call(p_method, p_args);
		while (!p_expected.equals(actual) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			actual = p_node.call(p_method, p_args);
		}
		assertEquals(p_expected, actual);
	}

	/** Adds, updates and deletes a Gadget through node A's cache and sees each reach node B. */
	private static void syncBetweenTwoNodes(String p_config) throws Throwable {
		// try-with-resources closes b and then a, shutting each node's platform down even if a
		// step fails.
		try (Node a = new Node(Side.class); Node b = new Node(Side.class)) {
			// start returns the state's name, so ACTIVATED shows the node came up with the cluster
			// config.
			assertEquals("ACTIVATED", a.call("start", "syncA", p_config));
			assertEquals("ACTIVATED", b.call("start", "syncB", p_config));
			a.call("cache", true);
			b.call("cache", false);

			// Each change is awaited on B before the next one is made, so B's checks see the three
			// changes one at a time in order.
			a.call("change", "add", "g1", "bolt");
			await("bolt", b, "name", "g1");
			a.call("change", "update", "g1", "nut");
			await("nut", b, "name", "g1");
			a.call("change", "delete", "g1", "nut");
			await("-", b, "name", "g1");

			// B's handlers ran for the received changes; A ran its own once each, as it skips its own messages
			String changes = "[add:g1, delete:g1, update:nut]";
			await(changes, b, "handled");
			// The pause gives A time to run any extra handler call, which would then show up in
			// its list.
			Thread.sleep(300);
			assertEquals(changes, a.call("handled"));
		}
	}

	@Test
	@Timeout(90)
	public void entityChangesReachTheOtherNodeOverJGroups() throws Throwable {
		// cacheMulticastGroupProperties carries the loopback JGroups stack, so the group uses only
		// 127.0.0.1.
		syncBetweenTwoNodes(TestEnv.config(SYNC_HANDLER, "cluster", "true", "cacheMulticastGroupName", "pi3000-sync",
				"cacheMulticastGroupProperties", loopbackStack()));
	}

	@Test
	@Timeout(90)
	public void entityChangesReachTheOtherNodeOverJms() throws Throwable {
		// Embedded broker for the JMS variant. It is stopped and waited for in finally, after both
		// nodes have closed.
		BrokerService broker = TestEnv.startBroker();
		try {
			// modelsync.msgbusname names the key bus.model, whose value is the broker URL, and
			// modelsync.topic names the topic.
			syncBetweenTwoNodes(TestEnv.config(SYNC_HANDLER, "cluster", "true", "modelsync.jms", "TRUE",
					"modelsync.msgbusname", "bus.model", "bus.model", TestEnv.brokerUrl(broker), "modelsync.topic", "pi3000.sync"));
		} finally {
			broker.stop();
			broker.waitUntilStopped();
		}
	}

	@Test
	public void aCommandCarryingATypeOutsideThePlatformsIsRefusedButAnApplicationsEntityIsRead() {
		// A command carrying a java.io.File is written, but reading it back throws. One carrying
		// shop.Part is read and equals new Part("p1").
		byte[] bytes = new CacheSynchronizeCommand(CacheSynchronizeCommand.COMMAND_ADD_OBJECT,
				CacheSynchronizeCommand.SERIALIZATION_TYPE_JAVA, new File("x")).toByteArray();
		assertThrows(MWRuntimeException.class, () -> new CacheSynchronizeCommand().fromByteArray(bytes));
		CacheSynchronizeCommand command = new CacheSynchronizeCommand();
		command.fromByteArray(new CacheSynchronizeCommand(CacheSynchronizeCommand.COMMAND_ADD_OBJECT,
				CacheSynchronizeCommand.SERIALIZATION_TYPE_JAVA, new Part("p1")).toByteArray());
		assertEquals(new Part("p1"), command.getCacheObject());
	}

	@Test
	@Timeout(90)
	public void aUserTokenAddedOnOneNodeIsInTheOtherNodesCacheAndRemovedLikewise() throws Throwable {
		// Its own group name keeps these nodes apart from the group used by the sync tests.
		String config = TestEnv.config(null, "cluster", "true", "cacheMulticastGroupName", "pi3000-tokens",
				"cacheMulticastGroupProperties", loopbackStack());
		try (Node a = new Node(Side.class); Node b = new Node(Side.class)) {
			assertEquals("ACTIVATED", a.call("start", "tokenA", config));
			assertEquals("ACTIVATED", b.call("start", "tokenB", config));
			a.call("token", "add", "t1", "u1");
			// The token is present on A at once. B is polled because it learns of the token
			// through the group.
			assertEquals(true, a.call("hasToken", "t1", "u1"));
			await(true, b, "hasToken", "t1", "u1");
			a.call("token", "remove", "t1", "u1");
			await(false, b, "hasToken", "t1", "u1");
		}
	}
}
