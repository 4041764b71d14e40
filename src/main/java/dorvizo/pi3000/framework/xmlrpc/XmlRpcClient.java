/*
 * Calls a remote service over HTTP POST, sending an XmlRpcRequest and turning the XmlRpcResponse
 * into a return value or a thrown exception. invoke picks the transport from rpcType: Java object
 * serialization for RPC_JAVA, gzip-compressed XML otherwise, with a deprecated variant that posts
 * uncompressed XML. Each call path first fills the shared ClientContextHolder context with
 * defaults, copies this client's needQueryTTE flag into it and attaches it to the request. It then
 * opens a connection through createConnection and brackets the exchange with begin and end debug
 * log entries when debugging is on. Transport failures become XmlRpcException with the
 * ClientInvokeException code, and server failures are rethrown from the response.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.archive.base.IAchvDataAccess;
import dorvizo.pi3000.framework.constants.GlobalConstants;
import dorvizo.pi3000.framework.data.ThreadServerDebugLogManager;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.GUID;
import dorvizo.pi3000.framework.utility.NetUtil;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xml.XmlSerializeHelper;
import dorvizo.pi3000.framework.xml.XmlSerializeStreamFilter;

public class XmlRpcClient implements IAchvDataAccess {
    /**
     * Values of rpcType; invoke treats RPC_JAVA specially and any other value, not only RPC_XML,
     * as the XML transport.
     */
    public static final int RPC_XML = 0;
    public static final int RPC_JAVA = 1;

    private String serviceUrl;
    private boolean needQueryTTE;
    /**
     * The RPC_JAVA initializer never survives, since every constructor assigns rpcType; the no-arg
     * and URL-only constructors end up with RPC_XML.
     */
    private int rpcType = RPC_JAVA;
    /**
     * -1 means not set: createConnection applies connectionTimeout and readTimeout only when
     * greater than zero, leaving the HttpURLConnection defaults otherwise.
     */
    private int connectionTimeout = -1;
    private int readTimeout = -1;

    /**
     * serviceUrl stays null until setServiceUrl is called, so a connection cannot be built before
     * then.
     */
    public XmlRpcClient() {
        this.rpcType = RPC_XML;
    }

    public XmlRpcClient(int rpcType) {
        this.rpcType = rpcType;
    }

    public XmlRpcClient(String p_serviceUrl) {
        this(p_serviceUrl, RPC_XML);
    }

    /**
     * p_serviceUrl must not be null, since it is lowercased straight away.
     */
    public XmlRpcClient(String p_serviceUrl, int rpcType) {
        this.serviceUrl = p_serviceUrl;

        // 将asmx修改为aspx
        if (p_serviceUrl.toLowerCase().endsWith(".asmx")) {
            p_serviceUrl = p_serviceUrl.toLowerCase().replace(".asmx", ".aspx");
            this.serviceUrl = p_serviceUrl;
        }

        this.rpcType = rpcType;
        this.needQueryTTE = false;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Stores the URL as given; unlike the constructor it does not rewrite an .asmx suffix.
     */
    public void setServiceUrl(String p_serviceUrl) {
        this.serviceUrl = p_serviceUrl;
    }

    /**
     * Deprecated XML path: the request body is written as plain UTF-8 XML straight to the
     * connection, while the response is read through GZIPInputStream. Unlike invokeByXmlRpc it
     * does not forward SQL row limit info.
     */
    @Deprecated
    public Object invokeUsingText(XmlRpcRequest p_request) {
        XmlRpcResponse response = null;
        HttpURLConnection conn = null;
        String key = null;

        try {
            // Ensures the shared context exists and has a token before the flag and the request
            // context are taken from it.
            createDefaultContext();
            if (ClientContextHolder.getInstance().getClientContext() != null) {
                ClientContextHolder.getInstance().getClientContext().setNeedQueryTTE(this.needQueryTTE);
            }
            p_request.setContext(ClientContextHolder.getInstance().getClientContext());

            if (ThreadServerDebugLogManager.isDebugging()) {
                key = "XmlRpcClient.invokeUsingText" + GUID.newGUID();
                ThreadServerDebugLogManager.addBeginServerLog(key, "XMLRPC", "XmlRpcClient.invokeUsingText");
            }

            conn = createConnection();
            // A positive per-request timeout from the context replaces the connect timeout set in
            // createConnection; e.g. connectionTimeout 5000 and context timeout 2000 leave 2000.
            if (p_request.getContext() != null && p_request.getContext().getTimeout() > 0) {
                conn.setConnectTimeout(p_request.getContext().getTimeout());
            }

            conn.setRequestProperty("content-encoding", "gzip");
            conn.connect();

            OutputStream outputStream = conn.getOutputStream();
            XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
            XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(outputStream, "UTF-8");
            p_request.writeXml(xmlWriter);

            xmlWriter.flush();
            outputStream.flush();
            outputStream.close();
            xmlWriter.close();

            InputStream inputStream = conn.getInputStream();
            GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);

            response = new XmlRpcResponse();
            XMLInputFactory xmlInputFactory = XmlSerializeHelper.createXMLInputFactory();
            response.readXml(xmlInputFactory.createFilteredReader(
                    xmlInputFactory.createXMLStreamReader("UTF-8", gzipInputStream),
                    new XmlSerializeStreamFilter()));

            gzipInputStream.close();
            inputStream.close();
        } catch (XmlRpcException e) {
            // XmlRpcException passes through unchanged; any other exception is wrapped with the
            // ClientInvokeException code and kept as the cause.
            throw e;
        } catch (Exception e) {
            throw new XmlRpcException(XmlRpcException.ClientInvokeException, e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Runs only after a successful exchange: the server's debug logs are added and the begin
        // entry opened under key is closed.
        if (key != null) {
            ThreadServerDebugLogManager.addDebugServerLogs(response.getServerDebugLogs());
            ThreadServerDebugLogManager.addEndServerLog(key);
        }
        // A failed server call is not returned as a value; the exception carried in the response
        // is thrown to the caller.
        if (response.isSuccessful()) {
            return response.getResult();
        } else {
            throw response.getException();
        }
    }

    /**
     * 设置https方式远程访问证书
     *
     * @throws Exception
     */
    private void trustAllHttpsCertificates() throws Exception {
        TrustManager[] trustAllCerts = new TrustManager[1];
        trustAllCerts[0] = new Pi3000TrustManager();
        SSLContext sc = SSLContext.getInstance("SSL");

        sc.init(null, trustAllCerts, null);
        // The socket factory becomes the JVM-wide default for every HttpsURLConnection created
        // afterwards, not just this client's.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * 处理http连接
     *
     * @return
     * @throws Exception
     */
    private HttpURLConnection createConnection() throws Exception {
        HttpURLConnection conn = null;
        // new URL fails for a null or malformed serviceUrl; the invoke paths wrap that failure
        // into XmlRpcException.
        URL destURL = new URL(this.serviceUrl);

        // 支持https方式的远程连接
        if (this.serviceUrl.trim().toUpperCase().startsWith("HTTPS")) {
            // Straightforward handling of SSL Server Certificate
            HostnameVerifier hv = new HostnameVerifier() {
                @Override
                public boolean verify(String urlHostName, SSLSession session) {
                    // 仅在主机名与证书不符时调用，不接受
                    return false;
                }
            };

            this.trustAllHttpsCertificates();
            // Like the socket factory, this verifier is set as a process-wide default, and both
            // are set again on each HTTPS connection.
            HttpsURLConnection.setDefaultHostnameVerifier(hv);

            conn = (HttpURLConnection) destURL.openConnection();
        }

        conn = (HttpURLConnection) destURL.openConnection();
        conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.2)");
        // doOutput must be true because the invoke paths write the request body through
        // getOutputStream.
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        // The numeric rpcType goes out as a request header value, "0" for RPC_XML or "1" for
        // RPC_JAVA.
        conn.setRequestProperty("pi3000.rpc.type", String.valueOf(this.rpcType));

        if (connectionTimeout > 0) {
            conn.setConnectTimeout(connectionTimeout);
        }

        if (this.readTimeout > 0) {
            conn.setReadTimeout(this.readTimeout);
        }

        return conn;
    }

    /**
     * Dispatches on rpcType, so the same request is serialized as Java objects or as gzip XML
     * depending on how the client was constructed.
     */
    public Object invoke(XmlRpcRequest p_request) {
        if (rpcType == RPC_JAVA) {
            return invokeByObject(p_request);
        } else {
            return invokeByXmlRpc(p_request);
        }
    }

    /**
     * Creates the shared context only when the holder has none, with a fixed user ID, agent "W"
     * and the first local IP or a placeholder. The token check then runs on every call, so a
     * context whose token is empty gets the configured defaultToken again.
     */
    private void createDefaultContext() {
        if (ClientContextHolder.getInstance().getClientContext() == null) {
            ClientContext ctx = new ClientContext();
            ctx.setUserID("0D3C0ACD-C95B-42DA-A5DE-70F019DAB52B");
            ctx.setAgent("W");

            List<String> ips = NetUtil.getSelfIps();
            if (ips.size() > 0) {
                ctx.setIp(ips.get(0));
            } else {
                ctx.setIp("unkonwn");
            }

            ClientContextHolder.getInstance().setClientContext(ctx);
        }
        // 上下文中没有令牌时，设置配置的默认token
        if (StringUtil.isNullOrEmpty(ClientContextHolder.getInstance().getClientContext().getToken())) {
            ClientContextHolder.getInstance().getClientContext().setToken(Platform.getPlatform().getConfig().getValue("defaultToken"));
        }
    }

    /**
     * Sends the whole XmlRpcRequest with Java serialization and reads back one serialized
     * XmlRpcResponse, so the request and every parameter it holds must be Serializable.
     */
    private Object invokeByObject(XmlRpcRequest p_request) {
        XmlRpcResponse response = null;
        HttpURLConnection conn = null;
        String key = null;

        try {
            createDefaultContext();
            if (ClientContextHolder.getInstance().getClientContext() != null) {
                ClientContextHolder.getInstance().getClientContext().setNeedQueryTTE(this.needQueryTTE);
            }
            if (ClientContextHolder.getInstance().getClientContext() != null) {
                p_request.setContext(ClientContextHolder.getInstance().getClientContext());
            }

            if (ThreadServerDebugLogManager.isDebugging()) {
                key = "XmlRpcClient.invoke" + GUID.newGUID();
                ThreadServerDebugLogManager.addBeginServerLog(key, "XMLRPC", "XmlRpcClient.invoke");
            }

            conn = createConnection();
            if (p_request.getContext() != null && p_request.getContext().getTimeout() > 0) {
                conn.setConnectTimeout(p_request.getContext().getTimeout());
            }
            // Asks for an uncompressed reply, since the body is read raw by ObjectInputStream.
            conn.setRequestProperty("accept-encoding", "none");

            conn.connect();

            OutputStream outputStream = conn.getOutputStream();
            // ObjectOutputStream writes its stream header on construction, before the request
            // object itself.
            ObjectOutputStream objOut = new ObjectOutputStream(outputStream);

            objOut.writeObject(p_request);
            objOut.flush();

            outputStream.close();
            objOut.close();

            InputStream inputStream = conn.getInputStream();
            // The constructor reads the stream header, so it blocks until the server replies. The
            // filter allows any Throwable subclass so that a server exception and its cause chain
            // deserialize; every other class, and checks with no class such as depth or array
            // limits, go to GlobalConstants.SERIAL_FILTER.
            ObjectInputStream objin = new ObjectInputStream(inputStream);
            // 服务端异常的cause可为任意异常类型
            objin.setObjectInputFilter(info -> info.serialClass() != null && Throwable.class.isAssignableFrom(info.serialClass())
                    ? ObjectInputFilter.Status.ALLOWED : GlobalConstants.SERIAL_FILTER.checkInput(info));
            // A reply that is not an XmlRpcResponse fails the cast and is wrapped like any other
            // client error.
            response = (XmlRpcResponse) objin.readObject();

            inputStream.close();
            objin.close();

            if (key != null) {
                ThreadServerDebugLogManager.addDebugServerLogs(response.getServerDebugLogs());
            }
        } catch (XmlRpcException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlRpcException(XmlRpcException.ClientInvokeException, e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (key != null) {
            ThreadServerDebugLogManager.addDebugServerLogs(response.getServerDebugLogs());
            ThreadServerDebugLogManager.addEndServerLog(key);
        }
        if (response.isSuccessful()) {
            return response.getResult();
        } else {
            throw response.getException();
        }
    }

    /**
     * Both directions are gzip: the request XML is compressed on the way out, and the response is
     * decompressed and parsed through a filtered StAX reader.
     */
    private Object invokeByXmlRpc(XmlRpcRequest p_request) {
        XmlRpcResponse response = null;
        HttpURLConnection conn = null;
        String key = null;

        try {
            createDefaultContext();
            if (ClientContextHolder.getInstance().getClientContext() != null) {
                ClientContextHolder.getInstance().getClientContext().setNeedQueryTTE(this.needQueryTTE);
            }
            if (ClientContextHolder.getInstance().getClientContext() != null) {
                p_request.setContext(ClientContextHolder.getInstance().getClientContext());
            }

            if (ThreadServerDebugLogManager.isDebugging()) {
                key = "XmlRpcClient.invoke" + GUID.newGUID();
                ThreadServerDebugLogManager.addBeginServerLog(key, "XMLRPC", "XmlRpcClient.invoke");
            }

            conn = createConnection();
            if (p_request.getContext().getTimeout() > 0) {
                conn.setConnectTimeout(p_request.getContext().getTimeout());
            }

            conn.setRequestProperty("content-encoding", "gzip");
            conn.connect();

            OutputStream outputStream = conn.getOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);

            XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
            XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(gzipOutputStream, "UTF-8");

            p_request.writeXml(xmlWriter);

            xmlWriter.flush();
            gzipOutputStream.flush();
            // Closing the GZIPOutputStream writes the gzip trailer; without it the server would
            // receive an incomplete compressed stream.
            gzipOutputStream.close();
            outputStream.close();
            xmlWriter.close();

            InputStream inputStream = conn.getInputStream();
            GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);

            response = new XmlRpcResponse();
            XMLInputFactory xmlInputFactory = XmlSerializeHelper.createXMLInputFactory();
            response.readXml(xmlInputFactory.createFilteredReader(
                    xmlInputFactory.createXMLStreamReader("UTF-8", gzipInputStream),
                    new XmlSerializeStreamFilter()));

            inputStream.close();
            gzipInputStream.close();

            if (key != null) {
                ThreadServerDebugLogManager.addDebugServerLogs(response.getServerDebugLogs());
            }

            //debug server时，sql行数限制信息
            if (response.getSqlRowLimitsInfo() != null) {
                // Each row-limit message is forwarded whether or not debugging is on; a null list
                // is skipped.
                for (String info : response.getSqlRowLimitsInfo()) {
                    ThreadServerDebugLogManager.addSqlRowLimitInfo(info);
                }
            }
        } catch (XmlRpcException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlRpcException(XmlRpcException.ClientInvokeException, e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (key != null) {
            ThreadServerDebugLogManager.addDebugServerLogs(response.getServerDebugLogs());
            ThreadServerDebugLogManager.addEndServerLog(key);
        }
        if (response.isSuccessful()) {
            return response.getResult();
        } else {
            throw response.getException();
        }
    }

    /**
     * Parameters are added in call order, and a call with no arguments sends an empty parameter
     * list. It goes through invoke(XmlRpcRequest), so rpcType still picks the transport.
     */
    public Object invoke(String p_methodName, Object... p_parameters) {
        XmlRpcRequest request = new XmlRpcRequest();

        request.setMethodName(p_methodName);
        for (Object object : p_parameters) {
            request.getParams().add(object);
        }
        return invoke(request);
    }

    /**
     * The flag is only stored here; each invoke path copies it into the shared context, overriding
     * whatever flag that context held.
     */
    @Override
    public void setNeedQueryTTE(boolean needQueryTTE) {
        this.needQueryTTE = needQueryTTE;
    }

    public boolean isNeedQueryTTE() {
        return needQueryTTE;
    }

    /**
     * Applies to connections created afterwards; zero or negative leaves the default. A positive
     * context timeout on the request still overrides it.
     */
    public void setConnectionTimeout(int timeout) {
        this.connectionTimeout = timeout;
    }

    /**
     * There is no per-request override for the read timeout; zero or negative leaves the default.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
