package dorvizo.pi3000.framework.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.testsupport.TestEnv;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcClient;
import dorvizo.pi3000.servicebroker.ServiceBrokerStandIn;

/** An agent of a service type, whose URL the broker named in serviceDescriptorConfigSection gives. */
@Timeout(120)
public class ServiceAgentTest {

	/** The agent of the service type "Test.Monitor". */
	public static class MonitorAgent extends XmlRpcServiceAgent {
		public String getServiceType() {
			return "Test.Monitor";
		}

		public Object getPlatformState() {
			return getXmlRpcClient().invoke("servicemonitor.MonitorService.getPlatformState");
		}
	}

	@Test
	public void anAgentGetsItsServiceUrlFromTheBroker() throws Exception {
		// The section holds no descriptors, so Test.Monitor has no local entry.
		File base = TestEnv.baseDir("agent", TestEnv.config("\t<configSections><section name=\"serviceDescriptorConfigSection\" type=\""
				+ ServiceDescriptorConfigSection.class.getName() + "\"/></configSections>\n"
				+ "\t<serviceDescriptorConfigSection><serviceDescriptors/></serviceDescriptorConfigSection>\n"));
		// the broker stand-in, served by this web application
		File rpcInf = new File(base, "XMLRPC-INF");
		rpcInf.mkdirs();
		Files.write(new File(rpcInf, "broker.rpc.xml").toPath(), ("<xmlRpcDescription><types/><methods><method alias=\"ServiceBroker.getInterTypedServiceDescriptor\" className=\""
				+ ServiceBrokerStandIn.class.getName() + "\" methodName=\"getInterTypedServiceDescriptor\"/></methods></xmlRpcDescription>").getBytes(StandardCharsets.UTF_8));
		Server server = TestEnv.startWebApp(base);
		try {
			String url = TestEnv.url(server) + "xmlrpc";
			// the broker's descriptor, set as the monitor console sets it
			new XmlRpcClient(url).invoke("servicemonitor.MonitorService.setServiceBroker",
					"<config><serviceDescriptor type=\"PI3000.Service.ServiceBroker\" id=\"b\" url=\"" + url + "\"/></config>");
			// localhost makes the described URL differ from the real one, so the first assertion
			// shows the agent took its URL from the broker.
			String described = url.replace("127.0.0.1", "localhost");
			ServiceDescriptor descriptor = new ServiceDescriptor();
			descriptor.setType("Test.Monitor");
			descriptor.setAccessMode("XmlRpc");
			descriptor.setUrl(described);
			ServiceBrokerStandIn.setDescriptors(descriptor);

			MonitorAgent agent = (MonitorAgent) PlatformRpcServiceFactory.getServiceAgent(MonitorAgent.class);
			assertEquals(described, agent.getServiceUrl());
			assertEquals("ACTIVATED", agent.getPlatformState());
			// The broker's own type resolves to the URL given through setServiceBroker.
			assertEquals(url, PlatformRpcServiceFactory.getServiceUrl("PI3000.Service.ServiceBroker"));
			// a type the broker does not know
			assertThrows(MWRuntimeException.class, () -> PlatformRpcServiceFactory.getServiceUrl("Test.Unknown"));
		} finally {
			ServiceBrokerStandIn.setDescriptors();
			PlatformRpcServiceFactory.refresh();
			server.stop();
		}
	}
}
