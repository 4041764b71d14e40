/*
 * Covers ServiceRegister with RMI on and off. With enableRMI, a registered service is also bound
 * under its name on RMIPort. The register reaches RMI-bound services with the caller's
 * ClientContext. Without enableRMI, a service stays local. The test also checks that a service's
 * own exception reaches the caller, that a failed RMI call ends with the lookup's
 * NotBoundException, and that listService names local and RPC entries. Registry bindings and the
 * static context holder outlive the test, so finally unbinds every name and clears the context.
 */
package dorvizo.pi3000.framework.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ServerSocket;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.service.rmi.RMIInvocationHandler;
import dorvizo.pi3000.framework.service.rmi.RmiServiceRegistry;
import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.xmlrpc.ClientContext;
import dorvizo.pi3000.framework.xmlrpc.ClientContextHolder;

/** Services registered by name, found locally or through RMI on RMIPort, and listed. */
@Timeout(60)
public class ServiceRegisterTest {

	public interface Greeter {
		String greet(String p_name);
	}

	/** Greets on behalf of the caller named by the client context. */
	public static class GreeterImpl implements Greeter {
		public String greet(String p_name) {
			if (p_name == null)
				throw new IllegalArgumentException("no name");
			ClientContext ctx = ClientContextHolder.getInstance().getClientContext();
			// The suffix shows which thread context the call ran under, or "null" with none.
			return p_name + " from " + (ctx == null ? null : ctx.getUserID());
		}
	}

	private static void configure(String p_name, String... p_keyValues) {
		TestEnv.baseDir(p_name, TestEnv.config(null, p_keyValues));
		// Refresh makes the new appSettings, such as enableRMI and RMIPort, take effect.
		Platform.getPlatform().getConfig().refresh();
	}

	@Test
	public void aServiceIsFoundLocallyOrThroughRmi() throws Exception {
		int port;
		// A socket on port 0 picks a free port, released when the block ends so the RMI registry
		// can use it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String rmi = "rmi://127.0.0.1:" + port + "/";
		ServiceRegister register = ServiceRegister.getInstance();
		ClientContext ctx = new ClientContext();
		ctx.setUserID("u9");
		try {
			configure("rmi-on", "enableRMI", "true", "RMIPort", String.valueOf(port));
			register.registry(new GreeterImpl(), "test.greeter");
			ClientContextHolder.getInstance().setClientContext(ctx);
			assertEquals("a from u9", ((Greeter) register.getService("test.greeter", Greeter.class)).greet("a"));
			// the service's own exception reaches the caller
			assertEquals("no name", assertThrows(IllegalArgumentException.class, () -> ((Greeter) register.getService("test.greeter", Greeter.class)).greet(null)).getMessage());
			// exported on RMIPort: another node (here, one that bound it itself) is reached through RMI, with the caller's context
			Naming.lookup(rmi + "test.greeter");
			new RmiServiceRegistry<Object>().register("test.remoteGreeter", new GreeterImpl());
			// This name is bound straight in RMI and not registered locally, so the register
			// reaches it remotely; "u9" shows the context travelled with the call.
			assertEquals("b from u9", ((Greeter) register.getService("test.remoteGreeter", Greeter.class)).greet("b"));
			// a node that is down and a name the registry no longer binds: the call fails with the lookup's error
			Greeter gone = (Greeter) Proxy.newProxyInstance(Greeter.class.getClassLoader(), new Class[] { Greeter.class },
					new RMIInvocationHandler(rmi + "test.gone", p_invocation -> {
						throw new ConnectException("down");
					}));
			// The 10 s limit guards against a hang; a dynamic proxy wraps an undeclared checked
			// exception in UndeclaredThrowableException, so the cause is checked.
			assertInstanceOf(NotBoundException.class, assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> assertThrows(UndeclaredThrowableException.class, () -> gone.greet("d"))).getCause());
			Map<String, String> services = register.listService();
			assertEquals(GreeterImpl.class.getName(), services.get("local:test.greeter"));
			// Keys are the kind and the name, e.g. "local:" or "rpc:".
			assertEquals("dorvizo.pi3000.servicebroker.serviceagent.ServiceBrokerAgent", services.get("rpc:ServiceBroker"));

			// without enableRMI the service stays local
			Platform.getPlatform().shutdown();
			// Same port, but with enableRMI unset.
			configure("rmi-off", "RMIPort", String.valueOf(port));
			register.registry(new GreeterImpl(), "test.localGreeter");
			assertEquals("c from u9", ((Greeter) register.getService("test.localGreeter", Greeter.class)).greet("c"));
			assertThrows(NotBoundException.class, () -> Naming.lookup(rmi + "test.localGreeter"));
		} finally {
			ClientContextHolder.getInstance().setClientContext(null);
			// Unbinds every name on this port, whichever path bound it.
			for (String name : Naming.list(rmi))
				Naming.unbind(name);
			Platform.getPlatform().shutdown();
		}
	}
}
