/*
 * Runs a SocketServer on a free port in its own thread and calls it with SocketClient. The value
 * an interceptor's before() returns picks the route: 1 passes the call on to the invoker, 3
 * answers with getResult, and 2 answers and stops the server. After the stop, the manager's
 * current server becomes null and calls fail. Starting the same server again makes it answer once
 * more. The platform, the context holder and SocketServerManager are shared singletons, so the
 * test polls the manager and cleans up in finally.
 */
package dorvizo.pi3000.framework.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.service.BusinessInvokeResult;
import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.xmlrpc.ClientContext;
import dorvizo.pi3000.framework.xmlrpc.ClientContextHolder;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcException;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcMethod;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcRequest;

/** XML-RPC over a socket: one methodCall per connection, and the interceptors' three answers. */
@Timeout(60)
public class SocketServerTest {

	/** A project service, described by XMLRPC-INF/socket.rpc.xml in the base dir. */
	public static class Caller {
		@XmlRpcMethod(alias = "test.Caller.userID")
		public String userID() {
			// The answer shows which client context the invoker ran under.
			return ClientContextHolder.getInstance().getClientContext().getUserID();
		}
	}

	@Test
	public void aSocketServerAnswersCallsAndItsInterceptors() throws Exception {
		File rpcInf = new File(TestEnv.baseDir("socket", TestEnv.config(null)), "XMLRPC-INF");
		rpcInf.mkdirs();
		Files.write(new File(rpcInf, "socket.rpc.xml").toPath(), ("<xmlRpcDescription><types/><methods><method alias=\"test.Caller.userID\" className=\""
				+ Caller.class.getName() + "\" methodName=\"userID\"/></methods></xmlRpcDescription>").getBytes(StandardCharsets.UTF_8));
		TestEnv.bindDataSource();
		// Startup comes after socket.rpc.xml is written, so the Caller alias is known.
		Platform.getPlatform().startup();
		int port;
		// A socket on port 0 picks a free port, released when the block ends so SocketServer can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SocketServer server = new SocketServer(port);
		// "socket.answer" is answered by the interceptor, "socket.stop" answered and the server stopped
		server.addInterceptor(new IRequestInterceptor() {
			// Keeps the method name from before() for getResult(), which takes no request.
			private String method;

			public int before(XmlRpcRequest p_request) {
				method = p_request.getMethodName();
				// socket.answer gives 3, socket.stop 2, any other method 1.
				return method.equals("socket.answer") ? 3 : method.equals("socket.stop") ? 2 : 1;
			}

			public BusinessInvokeResult getResult() {
				BusinessInvokeResult result = new BusinessInvokeResult();
				result.setResultValue("intercepted " + method);
				return result;
			}
		});
		// Runs start() on its own thread and rethrows its checked exceptions unchecked, which
		// Runnable requires.
		Runnable serve = () -> {
			try {
				server.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		Thread thread = new Thread(serve);
		thread.start();
		try {
			// Waits until the manager reports this server before connecting.
			while (SocketServerManager.getInstance().getServer() != server)
				Thread.sleep(20);
			SocketClient client = new SocketClient("127.0.0.1", port);
			ClientContext ctx = new ClientContext();
			ctx.setUserID("u9");
			ClientContextHolder.getInstance().setClientContext(ctx);
			// carried on to the invoker, with the caller's context
			assertEquals("u9", client.invoke("test.Caller.userID"));
			// a fault, the longest answer here, is read whole every time
			for (int i = 0; i < 50; i++)
				assertEquals(XmlRpcException.MethodNotFound, assertThrows(XmlRpcException.class, () -> client.invoke("no.such.Method")).getCode());
			assertEquals("intercepted socket.answer", ((BusinessInvokeResult) client.invoke("socket.answer")).getResultValue());
			assertEquals("intercepted socket.stop", ((BusinessInvokeResult) client.invoke("socket.stop")).getResultValue());
			// socket.stop stopped the server, so its thread ends within 10 s.
			thread.join(10000);
			assertFalse(thread.isAlive());
			// stop() closes the socket, which ends the server thread, before it clears the manager
			for (int i = 0; i < 500 && SocketServerManager.getInstance().getServer() != null; i++)
				Thread.sleep(20);
			assertNull(SocketServerManager.getInstance().getServer());
			// With the server stopped, a call fails with MWSocketException.
			assertThrows(MWSocketException.class, () -> client.invoke("servicemonitor.MonitorService.getPlatformState"));

			// started again, the same server answers again
			Thread again = new Thread(serve);
			again.start();
			while (SocketServerManager.getInstance().getServer() != server)
				Thread.sleep(20);
			assertEquals("u9", client.invoke("test.Caller.userID"));
			server.stop();
			again.join(10000);
			assertFalse(again.isAlive());
		} finally {
			ClientContextHolder.getInstance().setClientContext(null);
			// Stops the server only if a failure left it running.
			if (!server.isStopped())
				server.stop();
			Platform.getPlatform().shutdown();
		}
	}
}
