/*
 * Serves one accepted client connection on its own thread. A fresh SocketHandler receives the
 * server's interceptor list and processes the socket's streams, and the socket is closed
 * afterwards whatever happens.
 */
package dorvizo.pi3000.framework.socket;

import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class RequestProcessor extends Thread
{
	private Socket client = null;

	public RequestProcessor(Socket clientSocket, List<IRequestInterceptor> interceptors)
	{
		this.client = clientSocket;
		// The list is shared with SocketServer and not copied here; the handler copies its entries
		// into its own list when run starts.
		this.interceptors = interceptors;
	}

	@Override
	public void run()
	{
		try
		{
			SocketHandler handler = new SocketHandler();
			handler.addInterceptors(interceptors);
			// buffered, so the response reaches the client whole rather than a byte at a time
			handler.service(client.getInputStream(), new BufferedOutputStream(client.getOutputStream()));
		} catch (Exception e)
		{

		}
		finally
		{
			try
			{
				// Closing in finally releases the socket even when service throws, and failures
				// from service are dropped without a reply from this thread.
				client.close();
			} catch (Exception e)
			{

			}
		}
	}

	private List<IRequestInterceptor> interceptors = new ArrayList<IRequestInterceptor>();
}
