/*
 * Listens on a port and hands each accepted connection to a new RequestProcessor thread, passing
 * the server's interceptor list. start blocks the calling thread in the accept loop and registers
 * the server with SocketServerManager. stop closes the listening socket, which ends the loop.
 */
package dorvizo.pi3000.framework.socket;

import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class SocketServer
{
	private int port = 2048;
	private boolean toStop = false;
	private ServerSocket server = null;

	public SocketServer(int port)
	{
		this.port = port;
	}

	public  void start() throws Exception
	{
		// Calling start while the server is already listening returns at once without another
		// loop.
		if(this.server == null || this.server.isClosed())
		{
			this.server = new ServerSocket(this.port);
			this.toStop = false;
		}
		else
		{
			return;
		}

		SocketServerManager.getInstance().setServer(this);

		while(!toStop)
		{
			try
			{
				new RequestProcessor(this.server.accept(), interceptors).start();
			} catch (SocketException e)
			{
				// After stop closes the socket, accept throws SocketException, which ends the
				// loop.
				break;
			}
		}
	}
	public void stop()
	{
		this.toStop = true;
		try
		{
			this.server.close();
		} catch (Exception e)
		{

		}
		SocketServerManager.getInstance().setServer(null);
		this.server = null;
	}
	public void addInterceptor(IRequestInterceptor p_interceptor)
	{
		interceptors.add(p_interceptor);
	}

	public boolean isStopped()
	{
		return this.toStop;
	}
	private List<IRequestInterceptor> interceptors = new ArrayList<IRequestInterceptor>();
}
