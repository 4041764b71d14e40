/*
 * XmlRpcClient subclass that only stores a service URL; invoke returns null for every request and
 * sends nothing.
 */
package dorvizo.pi3000.framework.xmlrpc;

public class WebServiceClient extends XmlRpcClient {
	private String serviceUrl;	
	public WebServiceClient(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	@Override
	public String getServiceUrl() {
		return serviceUrl;
	}

	@Override
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	@Override
	public Object invoke(XmlRpcRequest request) {
		return null;
	}
}
