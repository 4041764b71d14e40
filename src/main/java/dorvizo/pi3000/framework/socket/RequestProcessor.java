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
		this.interceptors = interceptors;
	}

	@Override
	public void run()
	{
		try
		{
			SocketHandler handler = new SocketHandler();
			handler.addInterceptors(interceptors);
			// buffered: written a byte at a time, the response reached the client in pieces
			handler.service(client.getInputStream(), new BufferedOutputStream(client.getOutputStream()));
		} catch (Exception e)
		{

		}
		finally
		{
			try
			{
				client.close();
			} catch (Exception e)
			{

			}
		}
	}

	private List<IRequestInterceptor> interceptors = new ArrayList<IRequestInterceptor>();
}
