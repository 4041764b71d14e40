/*
 * Sends an XML-RPC request over a new TCP connection on each call and returns the decoded result.
 * Each invoke opens a socket, writes the request as UTF-8 XML with the client context attached,
 * reads the reply through XmlSerializeStreamFilter, and then closes the socket. A successful
 * response yields its result; otherwise the response's exception is thrown.
 */
package dorvizo.pi3000.framework.socket;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.xml.XmlSerializeHelper;
import dorvizo.pi3000.framework.xml.XmlSerializeStreamFilter;
import dorvizo.pi3000.framework.xmlrpc.ClientContextHolder;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcException;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcRequest;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcResponse;

public class SocketClient
{
	private String host = null;
	private int    port = -1;
	private int    timeout = 0;

	public SocketClient(String host, int port, int timeout)
	{
		this.host = host;
		this.port = port;
		// A negative timeout becomes 0, which setSoTimeout treats as waiting for the reply without
		// limit.
		this.timeout = (timeout >= 0 ? timeout : 0);
	}
	public SocketClient(String host, int port)
	{
		this.host = host;
		this.port = port;
		// The default read timeout is 10 seconds, given in milliseconds.
		this.timeout = 10 * 1000;
	}

	public Object invoke(XmlRpcRequest p_request)
	{
		XmlRpcResponse response = null;
		Socket client = null;
		try
		{
			client = new Socket(host, port);
		} catch (Exception e1)
		{
			throw new MWSocketException("网络异常", e1);
		}

		try
		{
			// If the timeout cannot be set, the error is ignored and the call goes on with the
			// socket's default.
			client.setSoTimeout(this.timeout);
		} catch (SocketException e1)
		{
		}

		try
		{
			//输出xml (buffered, so the request reaches the server whole rather than a byte at a time)
			XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
			XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(new BufferedOutputStream(client.getOutputStream()), "UTF-8");
			// The context comes from ClientContextHolder, and SocketHandler installs it into the
			// same holder on the server side.
			p_request.setContext(ClientContextHolder.getInstance().getClientContext());
			p_request.writeXml(xmlWriter);
			xmlWriter.flush();
			xmlWriter.close();

			//读取返回Xml
			InputStream inputStream = client.getInputStream();
			response = new XmlRpcResponse();
			XMLInputFactory xmlInputFactory = XmlSerializeHelper.createXMLInputFactory();
			response.readXml(xmlInputFactory.createFilteredReader(
									xmlInputFactory.createXMLStreamReader("UTF-8",inputStream),
									new XmlSerializeStreamFilter()));

			inputStream.close();
		} catch (XmlRpcException e)
		{
			throw e;
		} catch (Exception e)
		{
			// Any other failure, including I/O errors, read timeouts and XML parse errors, is
			// wrapped as a ClientInvokeException that keeps the original message.
			throw new XmlRpcException(XmlRpcException.ClientInvokeException, e.getMessage(), e);
		}
		finally
		{
			if(client != null)
			{
				try
				{
					client.close();
				} catch (Exception e)
				{

				}
			}
		}

		// Here response is non-null, because every failure above has already thrown.
		if (response.isSuccessful())
		{
			return response.getResult();
		}
		throw response.getException();
	}

	public Object invoke(String p_methodName, Object... p_parameters)
	{
		XmlRpcRequest request = new XmlRpcRequest();
		request.setMethodName(p_methodName);
		// Parameters are added in the order given.
		for (Object object : p_parameters)
		{
			request.getParams().add(object);
		}

		return this.invoke(request);
	}
}
