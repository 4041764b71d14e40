/*
 * Process-wide singleton that holds one ClientContext per thread in a static
 * InheritableThreadLocal. Threads started later inherit the context of the thread that creates
 * them, and the getter returns null until a context is set.
 */
package dorvizo.pi3000.framework.xmlrpc;

public class ClientContextHolder {	
	private static ClientContextHolder holder = new ClientContextHolder();
	private static InheritableThreadLocal<ClientContext> clientContext = new InheritableThreadLocal<ClientContext>();
	private ClientContextHolder() {		
	}
	public static ClientContextHolder getInstance(){
		return holder;
	}
	public ClientContext getClientContext(){
		if( clientContext.get() == null ){
			return null;
		}
		return clientContext.get();		
	}
	public void setClientContext(ClientContext context) {
		clientContext.set(context);
	}
}
