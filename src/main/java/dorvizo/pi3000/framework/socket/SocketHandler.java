/*
 * Handles one request on a pair of socket streams. It parses an XML-RPC request, installs its
 * context, and passes the request through the interceptors in registration order. It then invokes
 * the target through XmlRpcInvoker and writes back an XML-RPC response. An interceptor may cut the
 * chain short and answer with its own result, and one return code also stops the registered
 * server. Exceptions become error responses and are not propagated.
 */
package dorvizo.pi3000.framework.socket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.audit.LocalLogManager;
import dorvizo.pi3000.framework.xml.XmlSerializeHelper;
import dorvizo.pi3000.framework.xml.XmlSerializeStreamFilter;
import dorvizo.pi3000.framework.xmlrpc.ClientContextHolder;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcException;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcInvoker;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcRequest;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcResponse;

/**
 * socket处理类
 *
 * */
public class SocketHandler
{
	/**
	 * socket请求处理
	 *
	 * 处理本地socket请求
	 *
	 * 接收到本地请求时，交给本地控制层 ，走正常调用逻辑
	 * */
	public void service(InputStream socketIn, OutputStream socketOut)
	{
		XmlRpcRequest request = null;
		// Created up front so that interceptor short-circuits can fill it; on the normal path the
		// invoker's response replaces it.
		XmlRpcResponse	xmlRpcResponse = new XmlRpcResponse();
		try
		{

			//XML请求读取
			request = this.getRequest(socketIn);
			new LocalLogManager().setContext(request.getContext());
			// The context is stored before any interceptor runs, so it is in place for them and
			// for the invoked service.
			ClientContextHolder.getInstance().setClientContext(request.getContext());
			//依次调用拦截器
			for(IRequestInterceptor interceptor : interceptors)
			{
				int nextAction = interceptor.before(request);
				switch (nextAction)
				{
				// A return of 1 moves on to the next interceptor, so the request is invoked only
				// when every interceptor returns 1.
				case 1:
					break;
				// A return of 2 sends the interceptor's result and then stops the server held by
				// SocketServerManager, closing its listening socket.
				case 2:
					xmlRpcResponse.setResult(interceptor.getResult());
					this.outputXmlRpcResponse(socketOut, xmlRpcResponse);
					SocketServerManager.getInstance().getServer().stop();
					return ;
				// Any other value, for example 0, sends the interceptor's result and returns
				// without invoking the request.
				default:
					xmlRpcResponse.setResult(interceptor.getResult());
					this.outputXmlRpcResponse(socketOut, xmlRpcResponse);
					return ;
				}
			}

			XmlRpcInvoker xmlRpcInvoker = new XmlRpcInvoker();
			//调用并返回结果
			xmlRpcResponse = xmlRpcInvoker.invoke(request);

		} catch (XmlRpcException e)
		{
			xmlRpcResponse.setResult(null);
			xmlRpcResponse.setException(e);
		} catch (Exception e)
		{
			xmlRpcResponse.setResult(null);
			// Other failures, including XML parse errors from getRequest, are wrapped as a
			// ServerRunTimeException with an empty message.
			xmlRpcResponse.setException(new XmlRpcException(XmlRpcException.ServerRunTimeException,"", e));
		}
		//输出返回结果
		this.outputXmlRpcResponse(socketOut, xmlRpcResponse);
	}
	//获取请求Request
	private XmlRpcRequest getRequest(InputStream socketIn) throws Exception
	{

		//读取InputStream
		XMLInputFactory xmlInputFactory = XmlSerializeHelper.createXMLInputFactory();
		XMLStreamReader xmlReader =  xmlInputFactory.createFilteredReader(
				                     xmlInputFactory.createXMLStreamReader(socketIn),
				                     new XmlSerializeStreamFilter());
		XmlRpcRequest xmlRpcRequest = new XmlRpcRequest();
		xmlRpcRequest.readXml(xmlReader);
		xmlReader.close();
		return xmlRpcRequest;
	}
	//输出XMLRPC结果
	private void outputXmlRpcResponse(OutputStream socketOut,XmlRpcResponse p_xmlRpcResponse)
	{
			XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
			try
			{
				XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(socketOut,"UTF-8");
				xmlWriter.writeProcessingInstruction("xml version=\"1.0\" encoding=\"UTF-8\"");
				p_xmlRpcResponse.writeXml(xmlWriter);
				xmlWriter.flush();
				xmlWriter.close();
				socketOut.flush();
				// Closing socketOut ends the response for the client. Errors while writing are
				// dropped, so nothing propagates to the caller.
				socketOut.close();
			} catch (Exception e)
			{
			}
	}


	public void addInterceptor(IRequestInterceptor p_interceptor)
	{
		interceptors.add(p_interceptor);
	}
	/**
	 * A null list is ignored. Entries are appended after any that were already added, and they
	 * keep their order.
	 */
	public void addInterceptors(List<IRequestInterceptor> p_interceptors)
	{
		if(p_interceptors != null)
		{
			interceptors.addAll(p_interceptors);
		}
	}

	/**
	 * Each handler has its own list. RequestProcessor builds a new handler for every connection,
	 * so entries added here do not reach other connections.
	 */
	private List<IRequestInterceptor> interceptors = new ArrayList<IRequestInterceptor>();
}
