/*
 * Servlet endpoint that reads a remote procedure call from an HTTP POST body, runs it through
 * XmlRpcInvoker and writes the result back. A request arrives either as a Java-serialized
 * XmlRpcRequest, chosen by the header pi3000.rpc.type equal to "1", or as XML, and either may be
 * gzip-compressed according to content-encoding; the same header picks the response format, so
 * both directions always use one format. doPost publishes the request context to holders before
 * invoking, and its finally block clears per-thread debug state, records the action and releases
 * leaked local connections. GET requests are redirected to a page.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.audit.LocalLogManager;
import dorvizo.pi3000.framework.audit.UserActionRecorder;
import dorvizo.pi3000.framework.constants.GlobalConstants;
import dorvizo.pi3000.framework.dalc.UpdateContext;
import dorvizo.pi3000.framework.data.LocalConnectionManager;
import dorvizo.pi3000.framework.data.ThreadServerDebugLogManager;
import dorvizo.pi3000.framework.exception.XmlRpcSecurityException;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.platform.PlatformState;
import dorvizo.pi3000.framework.utility.DateUtil;
import dorvizo.pi3000.framework.utility.NetUtil;
import dorvizo.pi3000.framework.utility.PerfUtil;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xml.XmlSerializeHelper;
import dorvizo.pi3000.framework.xml.XmlSerializeStreamFilter;

public class XmlRpcHttpHandler extends HttpServlet {

	private static final long serialVersionUID = 2400696226946115612L;
	
	// HTTP content-encoding value for gzip
	private final static String CT_GZIP = "gzip";
	
	/**
	 * The header value is compared after uppercasing both sides, so "gzip", "GZIP" or "Gzip" all
	 * count; a missing header means the body is read uncompressed.
	 */
	private boolean isGZIPFormat(HttpServletRequest p_request) {
		return p_request.getHeader("content-encoding") != null
				&& p_request.getHeader("content-encoding").toUpperCase().equals(CT_GZIP.toUpperCase());
	}
	
	/**
	 * Only the exact value "1" selects Java object serialization; any other value, or no header,
	 * means XML.
	 */
	private boolean isObjectRequest(HttpServletRequest p_request) {
		return p_request.getHeader("pi3000.rpc.type") != null
				&& p_request.getHeader("pi3000.rpc.type").equals("1");
	}
	
	/**
	 * Reads the whole body as UTF-8 line by line and appends "\n" after each line, so CRLF endings
	 * become "\n" and a non-empty body always ends with "\n"; an empty body yields "".
	 */
	private String getRequestContent(HttpServletRequest p_request) throws IOException {
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p_request.getInputStream(), "UTF-8"));
		while (null != (line = bufferedReader.readLine())) {
			stringBuilder.append(line + "\n");
		}
		return stringBuilder.toString();
	}
	
	/**
	 * The body holds one serialized XmlRpcRequest, unwrapped from gzip first when the header says
	 * so; the filter from GlobalConstants is set before readObject so it governs that read. The
	 * XmlRpcRequest created at the start is replaced in both branches.
	 */
	private XmlRpcRequest inputObjectRpcRequest(HttpServletRequest p_request) throws Exception {
		
		XmlRpcRequest xmlRpcRequest = new XmlRpcRequest();
		
		if (!isGZIPFormat(p_request)) {
			
			ObjectInputStream objin = new ObjectInputStream(p_request.getInputStream());
			objin.setObjectInputFilter(GlobalConstants.SERIAL_FILTER);
			xmlRpcRequest = (XmlRpcRequest)objin.readObject();
			objin.close();
			
			return xmlRpcRequest;
			
		} else {
			
			ObjectInputStream objin = new ObjectInputStream(new GZIPInputStream(p_request.getInputStream()));
			objin.setObjectInputFilter(GlobalConstants.SERIAL_FILTER);
			xmlRpcRequest = (XmlRpcRequest) objin.readObject();
			objin.close();
			
			return xmlRpcRequest;
			
		}
	}
	
	private XmlRpcRequest inputRpcRequest(HttpServletRequest p_request) throws Exception {
		
		if (isObjectRequest(p_request))
			return inputObjectRpcRequest(p_request);
		else return inputXmlRpcRequest(p_request);
		
	}
	
	/**
	 * Three body shapes are accepted: uncompressed "methodCall=<url-encoded XML>", uncompressed
	 * raw XML, or gzip-compressed raw XML streamed straight into the parser. Each is parsed
	 * through a reader wrapped in XmlSerializeStreamFilter, and XmlRpcRequest.readXml fills the
	 * request.
	 */
	private XmlRpcRequest inputXmlRpcRequest(HttpServletRequest p_request) throws Exception {
		
		XmlRpcRequest xmlRpcRequest = new XmlRpcRequest();
		
		if (!isGZIPFormat(p_request)) {

			String requestContent = getRequestContent(p_request);
			
			if (requestContent.startsWith("methodCall=")) {
				
				// 11 is the length of "methodCall=", so substring drops that prefix before URL
				// decoding; for example "methodCall=%3CmethodCall%3E" becomes "<methodCall>".
				StringReader stringReader = new StringReader(URLDecoder.decode(requestContent.substring(11), "UTF-8"));
				
				XMLInputFactory xmlInputFactory = XmlSerializeHelper.createXMLInputFactory();
				XMLStreamReader xmlReader = xmlInputFactory.createFilteredReader(xmlInputFactory.createXMLStreamReader(stringReader), new XmlSerializeStreamFilter());
				
				xmlRpcRequest.readXml(xmlReader);
				
				xmlReader.close();
				stringReader.close();
				
			} else {
				
				StringReader stringReader = new StringReader(requestContent);
				
				XMLInputFactory xmlInputFactory = XmlSerializeHelper.createXMLInputFactory();
				XMLStreamReader xmlReader = xmlInputFactory.createFilteredReader(xmlInputFactory.createXMLStreamReader(stringReader), new XmlSerializeStreamFilter());
				
				xmlRpcRequest.readXml(xmlReader);
				
				xmlReader.close();
				stringReader.close();
				
			}

		} else {
			
			// The gzip branch streams the bytes directly and does not look for the methodCall=
			// prefix.
			InputStream inputStream = new GZIPInputStream(p_request.getInputStream());
			
			XMLInputFactory xmlInputFactory = XmlSerializeHelper.createXMLInputFactory();
			XMLStreamReader xmlReader = xmlInputFactory.createFilteredReader(xmlInputFactory.createXMLStreamReader(inputStream), new XmlSerializeStreamFilter());
			
			xmlRpcRequest.readXml(xmlReader);
			
			xmlReader.close();
			inputStream.close();
			
		}
		
		return xmlRpcRequest;
	}
	
	/**
	 * The response is gzip-compressed, with a matching content-encoding header, unless
	 * accept-encoding contains "none" anywhere in its value. The format follows isObjectRequest on
	 * the incoming request, and both branches close the output stream, which also ends the gzip
	 * trailer.
	 */
	private void outputXmlRpcResponse(HttpServletRequest p_request, HttpServletResponse p_response, XmlRpcResponse p_xmlRpcResponse) throws Exception {
		
		OutputStream outputStream = null;
		
		if (p_request.getHeader("accept-encoding") != null
				&& p_request.getHeader("accept-encoding").contains("none")) {
			
			outputStream = p_response.getOutputStream();
			
		} else {
			
			p_response.setHeader("content-encoding", CT_GZIP);
			outputStream = new GZIPOutputStream(p_response.getOutputStream());
		}
		
		if (isObjectRequest(p_request)) {
			
			ObjectOutputStream objOut = new ObjectOutputStream(outputStream);
			objOut.writeObject(p_xmlRpcResponse);
			objOut.flush();
			outputStream.close();
			
		} else {
			
			XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
			XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(outputStream, "UTF-8");
			xmlWriter.writeProcessingInstruction("xml version=\"1.0\" encoding=\"UTF-8\"");

			p_xmlRpcResponse.writeXml(xmlWriter);
			
			xmlWriter.flush();
			xmlWriter.close();
			outputStream.close();
			
		}
		
	}
	
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	response.setContentType("text/xml;charset=UTF-8;");
    	
    	if(!request.getMethod().equals("POST")){
    		response.getWriter().println("若使用 XML 远程过程调用，请使用 HTTP POST 方法。");
    	}

		// While the platform is not ACTIVATED, the body is never read; the client gets
		// XmlRpcException code 13 with the fail reason, or a "reason unknown" suffix when it is
		// empty, and any error while writing that answer is swallowed.
		if (Platform.getPlatform().getPlatformState() != PlatformState.ACTIVATED) {
			
			XmlRpcResponse xmlRpcResponse = new XmlRpcResponse();
			xmlRpcResponse.setException(new XmlRpcException(13, "服务处于不可用状态"+ 
					(StringUtil.isNullOrEmpty(Platform.getPlatform().getFailReason()) ? ",原因未知" :
						(",可能的原因[" + Platform.getPlatform().getFailReason() + "]"))));
			
			try {
				outputXmlRpcResponse(request, response, xmlRpcResponse);
			} catch (Exception e) {}
			
			return;
		}
			
		XmlRpcRequest xmlRpcRequest = null;
		XmlRpcResponse xmlRpcResponse = null;
		
		try {
			
			try {
				
				xmlRpcRequest = inputRpcRequest(request);
				XmlRpcInvoker xmlRpcInvoker = new XmlRpcInvoker();
				
				// The invoker gets a session id only when the request carries a non-empty token
				// and a session already exists; getSession(false) keeps a new session from being
				// created here.
				if (!StringUtil.isNullOrEmpty(xmlRpcRequest.getToken())) {
					HttpSession session = request.getSession(false);
					if (session != null) {
						xmlRpcInvoker.setSessionID(session.getId());
					}
				}
				
				// The server-side remote address overwrites whatever IP the client placed in the
				// context, before the context is handed to the log manager and
				// ClientContextHolder.
				xmlRpcRequest.getContext().setRequestIP(request.getRemoteAddr());
				
				new LocalLogManager().setContext(xmlRpcRequest.getContext()); // 设置context.用以跟踪客户端.
				ClientContextHolder.getInstance().setClientContext(xmlRpcRequest.getContext());
				
				// 后台交互返回调试日志
				if(xmlRpcRequest.getContext().isDebugingServer()){
					// In debug mode the per-thread log buffer is started before the call and its
					// contents are attached to the response afterwards; the finally block clears
					// it again.
					ThreadServerDebugLogManager.initVal();
					xmlRpcResponse = xmlRpcInvoker.invoke(xmlRpcRequest);
					xmlRpcResponse.setServerDebugLogs(ThreadServerDebugLogManager.getDebugServerLogs());
					
				}else{	//生产模式
					xmlRpcResponse = xmlRpcInvoker.invoke(xmlRpcRequest);
				}
				
			} catch (XmlRpcException e) {
				
				// Reuses a response already assigned, after reset, or creates one; the result is
				// set to null so the client receives only the exception.
				if (xmlRpcResponse == null)
					xmlRpcResponse = new XmlRpcResponse();
				else
					xmlRpcResponse.reset();
				
				xmlRpcResponse.setResult(null);
				xmlRpcResponse.setException(e);
				
				Platform.getPlatform().getLogger().error("服务端发生异常:" + e.getMessage() + "\r\n参数["
							+ XmlRpcSerializer.serializeXmlRpcRequest(xmlRpcRequest) + "]", e);
				
			} catch (SocketException se) {
				
				Platform.getPlatform().getLogger().error("服务端发生异常:" + se.getMessage() + 
						"\r\nclient[" + NetUtil.getClientRealIpAddr(request) + "]", se);
				
			} catch (SocketTimeoutException ste) {
				
				Platform.getPlatform().getLogger().error("服务端发生异常:" + ste.getMessage() + 
						"\r\nclient[" + NetUtil.getClientRealIpAddr(request) + "]", ste);
				
			} catch (XmlRpcSecurityException xrpe) { // 安全性校验异常
				// Security check failures answer with bare status 599 and no body, and return at
				// once; the finally block still runs, but the request attribute at the end is not
				// set.
				response.setStatus(599);
				response.flushBuffer();
				return;
				
			} catch (Exception e) {
				
				// Any other failure is wrapped as ServerRunTimeException with an empty message and
				// the original exception as cause, and the request is logged as XML.
				xmlRpcResponse = new XmlRpcResponse();
				xmlRpcResponse.setResult(null);
				xmlRpcResponse.setException(new XmlRpcException(XmlRpcException.ServerRunTimeException, "", e));
				Platform.getPlatform().getLogger().error("服务端发生异常:" + e.getMessage() + "\r\n参数["
						+ XmlRpcSerializer.serializeXmlRpcRequest(xmlRpcRequest) + "]", e);
				
			}
			
			try {
				
				// The elapsed value is labelled ns; above 1,000,000 it is divided down to whole
				// ms, so 2,500,000 prints as "2ms" and 999,999 as "999999ns".
				PerfUtil p = new PerfUtil();
				p.start();
				// 序列化响应对象
				outputXmlRpcResponse(request, response, xmlRpcResponse);
				
				long end = p.end();
				// The invokeDebug flag is read from the config on every call, so changing it takes
				// effect without a restart.
				boolean debug = Platform.getPlatform().getConfig().getBooleanValue("invokeDebug");
				if (debug) {
					StringBuffer buf = new StringBuffer();
					buf.append("完成序列化:method=").append(xmlRpcRequest.getMethodName()).append(",用时：");
					if (end > 1000000l) {
						buf.append(end / 1000000l).append("ms");
					} else {
						buf.append(end).append("ns");
					}
					System.out.println(buf.toString());
				}
				
			} catch (XMLStreamException xse) {
				// On an XML writing failure, the result object is Java-serialized into
				// runInfoDir/xml-exception/<formatted time>_<method>.exp for inspection; the log
				// line names that file only if it exists after the attempt.
				String msg = null;

				if (xmlRpcResponse.getResult() != null) {
					msg = "XML Exception[" + xmlRpcResponse.getResult().getClass().getName() + "]序列化异常,请求参数:";
				} else {
					msg = "XML Exception,请求参数:";
				}

				msg += serializeXmlRpcRequest(xmlRpcRequest);

				File f = new File(Platform.getPlatform().getRunInfoDir() + File.separator + "xml-exception"
						+ File.separator + DateUtil.formatLongtime(new Date()) + "_"
						+ xmlRpcRequest.getMethodName() + ".exp");
				// Creates the xml-exception directory on first use; write errors for the dump are
				// ignored so logging still happens.
				f.getParentFile().mkdirs();
				
				try {
					ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
					out.writeObject(xmlRpcResponse.getResult());
					out.flush();
					out.close();
				} catch (Exception ex) {
					// do nothing
				}
				if (f.exists()) {
					Platform.getPlatform().getLogger().error(msg + ",响应数据文件:" + f.getAbsolutePath());
				} else {
					Platform.getPlatform().getLogger().error(msg);
				}

			} catch (Exception e) {
				// Other serialization errors are only logged with exception type and message,
				// since the response may already be partly written.
				Platform.getPlatform().getLogger().error(String.format("服务端在序列化响应时发生异常。请参考:异常类型:%1$s,异常信息：%2$s", 
						e.getClass().getName(), e.getMessage()), e);
			}
			
		} finally {
			
			// Runs on every path out of the try, including the 599 early return, so per-call flags
			// and debug values are reset afterwards.
			new UpdateContext().setIsUpdateLastModifyTime(true); // 更新最后操作时间.
			new UpdateContext().setForceUpdate(false);
			ThreadServerDebugLogManager.clearSqlRowLimitsInfo();
			ThreadServerDebugLogManager.clearVal();

			// Action recording needs a method name, so it is skipped when the request could not be
			// parsed.
			if (xmlRpcRequest != null) {
				// 记录用户关键性操作
				new UserActionRecorder().recordKeyAction(xmlRpcRequest.getMethodName());
			}

			// 释放本地连接
			LocalConnectionManager lm = new LocalConnectionManager();
			// When the connection manager reports a connection left open, the method name and
			// first parameter are logged, with "未知" or "无" when unavailable, and the connection is
			// force-released.
			if (lm.hasLeak()) {
				Platform.getPlatform().getLogger().error("XMLRPC方法["
						+ (xmlRpcRequest == null ? "未知" : xmlRpcRequest.getMethodName()) + "]连接未释放,已主动释放.方法第一个参数:"
						+ (xmlRpcRequest != null && xmlRpcRequest.getParams().size() > 0 ? String.valueOf(xmlRpcRequest.getParams().get(0)) : "无"));
				lm.forceRelease(); // 设置close,程序执行完
			}
		}

		// Reached only after the finally block on paths that did not return early; the attribute
		// is null when parsing failed.
		request.setAttribute("XmlRpcRequest", xmlRpcRequest);

    }
    
	/**
	 * Renders a request as XML for log messages; any failure leaves the "未知" placeholder, so
	 * logging never throws from here.
	 */
	private String serializeXmlRpcRequest(XmlRpcRequest xmlRpcRequest) {

		String paramXml = "未知";

		try {
			ByteArrayOutputStream bw = new ByteArrayOutputStream();
			XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
			XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(bw, "UTF-8");

			xmlRpcRequest.writeXml(xmlWriter);
			xmlWriter.flush();
			bw.flush();

			paramXml = new String(bw.toByteArray());

			xmlWriter.close();
			bw.close();

		} catch (Exception e) {
			// do nothing
		}

		return paramXml;
	}
    
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The relative target resolves against the request URL, so the page is looked up beside
		// the servlet mapping.
		response.sendRedirect("xmlrpc/Default.jsp");
	}
    
}
