/*
 * Platform singleton wrapping a shared thread pool that runs submitted tasks. unload shuts the
 * pool down so that it accepts no new work.
 */
package dorvizo.pi3000.framework.threadpool;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;

public class ThreadPoolManager implements ISingletonObject
{
	/**
	 * The pool keeps 20 core threads and grows toward 40 only once 10 tasks are queued. Extra
	 * threads end after 2 idle seconds. When all 40 threads are busy and the queue is full, the
	 * submitting thread runs the task itself.
	 */
	private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(20, 40, 2, TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>(10),
			new ThreadPoolExecutor.CallerRunsPolicy());
	
	public static ThreadPoolManager getInstance()
	{
		return (ThreadPoolManager)SingletonObjectFactory.getInstance(ThreadPoolManager.class);
	}
	
	public void execute(Runnable p_thread)
	{
		this.threadPool.execute(p_thread);
	}
	
	public void shutdown()
	{
		
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			this.threadPool.shutdownNow();
		}
		catch(Exception ex)
		{
			
		}
		super.finalize();
	}

	@Override
	public void load()
	{
		
	}

	@Override
	public void unload()
	{
		this.threadPool.shutdown();		
	}
}
