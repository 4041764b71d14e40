/*
 * Per-thread state stored in LocalLogManager's ThreadLocal: a list of ThreadLog entries plus the
 * thread's client context. getLogs returns the live list and setLogs replaces it, so callers share
 * and mutate the same instance.
 */
package dorvizo.pi3000.framework.audit;

import java.util.ArrayList;

import dorvizo.pi3000.framework.xmlrpc.ClientContext;

public class ThreadLogs
{
	private ArrayList<ThreadLog> logs = new ArrayList<ThreadLog>();
	private ClientContext context = null;
	
	public ArrayList<ThreadLog> getLogs()
	{
		return logs;
	}
	public void setLogs(ArrayList<ThreadLog> logs)
	{
		this.logs = logs;
	}
	
	public void addLog(ThreadLog log)
	{
		logs.add(log);
	}
	
	public void clearLog()
	{
		logs.clear();
	}
	
	public ClientContext getContext()
	{
		return context;
	}
	
	public void setContext(ClientContext context)
	{
		this.context = context;
	}
}
