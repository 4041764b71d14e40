package dorvizo.pi3000.framework.socket;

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
			handler.service(client.getInputStream(), client.getOutputStream());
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
