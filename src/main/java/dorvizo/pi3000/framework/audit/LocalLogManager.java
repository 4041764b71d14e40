/*
 * Gives each thread its own ThreadLogs holder, created on first access, and reads and writes that
 * thread's client context through it.
 */
package dorvizo.pi3000.framework.audit;

import dorvizo.pi3000.framework.xmlrpc.ClientContext;

public class LocalLogManager
{
	private static ThreadLocal<ThreadLogs> threadLogs = new ThreadLocal<ThreadLogs>(){

		@Override
		protected ThreadLogs initialValue()
		{
			return new ThreadLogs();
		}
		
	};
	
	public void setContext(ClientContext context)
	{
		ThreadLogs logs = threadLogs.get();
		logs.setContext(context);
	}
	
	public ClientContext getContext()
	{
		ClientContext context = threadLogs.get().getContext();
		
		// With no context set on this thread, a placeholder with IP "LocalHost" and user
		// "LocalTest" is built; storing it makes later calls on the same thread return that same
		// object.
		if(context == null)
		{
			context = new ClientContext();
			context.setIp("LocalHost");
			context.setUserName("LocalTest");
		}
		
		setContext(context);
		
		return context;
	}
}
