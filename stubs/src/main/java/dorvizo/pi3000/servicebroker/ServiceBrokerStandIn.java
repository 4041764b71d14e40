package dorvizo.pi3000.servicebroker;

import dorvizo.pi3000.framework.service.ServiceDescriptor;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcMethod;

/**
 * Stand-in for the service broker, which is another program: it answers
 * ServiceBroker.getInterTypedServiceDescriptor, the one call PlatformRpcServiceFactory makes, from
 * the descriptors given to setDescriptors. It is served by the framework's XmlRpcHttpHandler once
 * a &lt;baseDir&gt;/XMLRPC-INF/*.rpc.xml describes the method. Compiled with the tests only.
 */
public class ServiceBrokerStandIn {
	private static volatile ServiceDescriptor[] descriptors = new ServiceDescriptor[0];

	/** The descriptors of the services the broker knows. */
	public static void setDescriptors(ServiceDescriptor... p_descriptors) {
		descriptors = p_descriptors;
	}

	/** The descriptor of the given service type, or null when the broker knows none. */
	@XmlRpcMethod(alias = "ServiceBroker.getInterTypedServiceDescriptor")
	public ServiceDescriptor getInterTypedServiceDescriptor(String p_serviceTypeName) {
		for (ServiceDescriptor descriptor : descriptors) {
			if (descriptor.getType().equalsIgnoreCase(p_serviceTypeName))
				return descriptor;
		}
		return null;
	}
}
