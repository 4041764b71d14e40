/*
 * Static debugging helpers that move XML-RPC data between objects, XML files, strings and a live
 * HTTP endpoint. The writers build an XMLStreamWriter from XmlSerializeHelper's output factory,
 * then call writeXml or XmlRpcSerializer.serialize. The readers wrap a factory reader in an
 * XmlSerializeStreamFilter before calling readXml or deserialize. Failures, including those raised
 * while closing streams, are rethrown as XmlRpcException carrying the file name or the cause
 * message. The network method gzips and posts a request, then decompresses the reply into
 * saveInputStreamToFile, which relies on outputInputStream to copy the bytes and close the
 * destination.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.xml.XmlSerializeHelper;
import dorvizo.pi3000.framework.xml.XmlSerializeStreamFilter;

/**
 * 用于调试的辅助类。
 */
public abstract class XmlRpcDebugHelper {

	/**
	 * 将InputStream中的内容输出到OutputStream中。
	 * 
	 * @param p_inputStream
	 *            InputStream。
	 * @param p_outputStream
	 *            OutputStream。
	 */
	public static void outputInputStream(InputStream p_inputStream, OutputStream p_outputStream) {
		// Copies one byte per read call until read returns -1 at end of stream. The output stream
		// is closed in finally, but the input stream is not, so the caller still owns it.
		try {
			int data;
			while ((data = p_inputStream.read()) != -1) {
				p_outputStream.write(data);
			}
			p_outputStream.flush();
		} catch (IOException e) {
			throw new XmlRpcException("IO异常[%1$s]", e);
		} finally {
			try {
				// This runs whether or not the copy succeeded, so the caller cannot write to the
				// output stream after this method returns.
				if (p_outputStream != null) {
					p_outputStream.close();
				}
			} catch (IOException e) {
				throw new XmlRpcException("IO异常", e);
			}
		}
	}

	/**
	 * 将InputStream中的内容保存到指定的文件中。
	 * 
	 * @param p_inputStream
	 *            InputStream。
	 * @param p_fileName
	 *            生成文件的全路径。
	 */
	public static void saveInputStreamToFile(InputStream p_inputStream, String p_fileName) {
		FileOutputStream fileOutputStream = null;
		try {
			// Opening the stream creates or truncates the file. No close is needed here because
			// outputInputStream closes this stream when it finishes.
			fileOutputStream = new FileOutputStream(p_fileName);
			outputInputStream(p_inputStream, fileOutputStream);
		} catch (FileNotFoundException e) {
			throw new XmlRpcException(String.format(
					"将InputStream存为文件[%1$s]时发生异常，没有找到文件[%2$s]", p_fileName,
					p_fileName), e);
		}
	}
	
	/**
	 * 将XML-RPC请求序列化成XML文件。
	 * @param p_request XML-RPC请求对象。
	 * @param p_fileName 生成XML文件的全路径。
	 */
	public static void serializeRequestToFile(XmlRpcRequest p_request, String p_fileName) {
		FileOutputStream fileOutputStream = null; 
		XMLStreamWriter xmlWriter = null;
		try {
			fileOutputStream = new FileOutputStream(p_fileName);
			XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
			xmlWriter = xmlOutputFactory.createXMLStreamWriter(fileOutputStream, "UTF-8");
			p_request.writeXml(xmlWriter);
			// Pushes any XML still buffered in the writer into the file stream. This must happen
			// before finally closes the file stream, or buffered output could be lost.
			xmlWriter.flush();
		} catch (FileNotFoundException e) {
			throw new XmlRpcException(String.format(
					"将XmlRpcRequest存为文件[%1$s]时发生异常，没有找到文件[%2$s]", p_fileName,
					p_fileName), e);
		} catch (XMLStreamException e) {
			throw new XmlRpcException(String.format(
					"将XmlRpcRequest存为文件[%1$s]时发生XMLStreamException异常，请参考：%2$s。",
					p_fileName, e.getMessage()), e);
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (xmlWriter != null) {
					xmlWriter.close();
				}
			} catch (Exception e) {
				throw new XmlRpcException(String.format(
						"将XmlRpcRequest存为文件[%1$s]过程中，释放流时发生异常，请参考：%2$s。",
						p_fileName, e.getMessage()), e);
			}
		}
	}
	
	/**
	 * 从XML文件反序列化生成Request对象。
	 * @param p_fileName XML后缀的文件。
	 * @return 由XML文件反序列化生成的Request对象。
	 */
	public static XmlRpcRequest deserializeRequestFromFile(String p_fileName) {
		FileInputStream fileInputStream = null;
		XMLStreamReader xmlReader = null;
		XmlRpcRequest request = null;
		try { 
			fileInputStream = new FileInputStream(p_fileName);
			XMLInputFactory xmlInputFactory = XmlSerializeHelper.createXMLInputFactory();
			// readXml sees only the events that XmlSerializeStreamFilter accepts, not the raw
			// stream from the file.
			xmlReader = xmlInputFactory.createFilteredReader(xmlInputFactory.createXMLStreamReader(fileInputStream), new XmlSerializeStreamFilter());
			request = new XmlRpcRequest();
			// A missing file, malformed XML or a failure inside readXml all land in the catch
			// below, which wraps the exception with the file name and the cause message.
			request.readXml(xmlReader);
		} catch (Exception e) {
			throw new XmlRpcException(String.format(
					"从文件[%1$s]反序列化生成Request对象时发生异常，请参考：%2$s。", p_fileName,
					e.getMessage()), e);
		} finally {
			try {
				// StAX's XMLStreamReader.close does not close its underlying source, so the file
				// stream needs its own close call below.
				if (xmlReader != null) {
					xmlReader.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {
				throw new XmlRpcException(String.format(
						"从文件[%1$s]反序列化生成Request对象过程中，释放流时发生异常，请参考：%2$s。",
						p_fileName, e.getMessage()), e);
			}
		}
		// This line is reached only when reading succeeded, so the returned request is the
		// instance that readXml populated and is never null.
		return request;
	}
	
	/**
	 * 将XML-RPC响应序列化成XML文件。
	 * @param p_response XML-RPC响应对象。
	 * @param p_fileName 生成XML文件的全路径。
	 */
	public static void serializeResponseToFile(XmlRpcResponse p_response, String p_fileName) {
		// Follows the same steps as serializeRequestToFile, but the root object is an
		// XmlRpcResponse.
		FileOutputStream fileOutputStream = null; 
		XMLStreamWriter xmlWriter = null;
		try {
			fileOutputStream = new FileOutputStream(p_fileName);
			XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
			xmlWriter = xmlOutputFactory.createXMLStreamWriter(fileOutputStream, "UTF-8");
			p_response.writeXml(xmlWriter);
			// Flushes the writer into the file stream before finally closes that stream.
			xmlWriter.flush();
		} catch (FileNotFoundException e) {
			throw new XmlRpcException(String.format(
					"将XmlRpcRequest存为文件[%1$s]时发生异常，没有找到文件[%2$s]", p_fileName,
					p_fileName), e);
		} catch (XMLStreamException e) {
			throw new XmlRpcException(String.format(
					"将XmlRpcRequest存为文件[%1$s]时发生XMLStreamException异常，请参考：%2$s。",
					p_fileName, e.getMessage()), e);
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (xmlWriter != null) {
					xmlWriter.close();
				}
			} catch (Exception e) {
				throw new XmlRpcException(String.format(
						"将XmlRpcRequest存为文件[%1$s]过程中，释放流时发生异常，请参考：%2$s。",
						p_fileName, e.getMessage()), e);
			}
		}
	}
	
	/**
	 * 从XML文件反序列化生成Response对象。
	 * @param p_fileName XML后缀的文件。
	 * @return 由XML文件反序列化生成的Response对象。
	 */
	public static XmlRpcResponse deserializeResponseFromFile(String p_fileName) {
		FileInputStream fileInputStream = null;
		XMLStreamReader xmlReader = null;
		XmlRpcResponse response = null;
		try { 
			fileInputStream = new FileInputStream(p_fileName);
			XMLInputFactory xmlInputFactory = XmlSerializeHelper.createXMLInputFactory();
			xmlReader = xmlInputFactory.createFilteredReader(xmlInputFactory.createXMLStreamReader(fileInputStream), new XmlSerializeStreamFilter());
			response = new XmlRpcResponse();
			// As with the request, only filtered events reach readXml, and any failure is wrapped
			// with the file name.
			response.readXml(xmlReader);
		} catch (Exception e) {
			throw new XmlRpcException(String.format(
					"从文件[%1$s]反序列化生成Request对象时发生异常，请参考：%2$s。", p_fileName,
					e.getMessage()), e);
		} finally {
			try {
				if (xmlReader != null) {
					xmlReader.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {
				throw new XmlRpcException(String.format(
						"从文件[%1$s]反序列化生成Request对象过程中，释放流时发生异常，请参考：%2$s。",
						p_fileName, e.getMessage()), e);
			}
		}
		return response;
	}

	/**
	 * 序列化对象为字符串。
	 * @param p_object 序列化对象。
	 * @return 序列化后的字符串。
	 */
	public static String serializeObjectToString(Object p_object) {
		// Collects the XML in memory, so no file or network resource is involved.
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter xmlWriter = null;
		try {
			// 创建Xml输出工厂
			XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
			// 创建XML流写对象
			xmlWriter = xmlOutputFactory.createXMLStreamWriter(stringWriter);
			// XmlRpcSerializer decides how the object is turned into XML elements. Any object type
			// it rejects surfaces through the catch below.
			XmlRpcSerializer.serialize(p_object, xmlWriter);
			xmlWriter.flush();
			// The string is taken after the flush and before finally runs, so closing the writers
			// afterwards does not change the returned text.
			return stringWriter.toString(); 
		} catch (Exception e) {
			throw new XmlRpcException(String.format(
					"将Object序列化为字符串时发生异常，请参考：%1$s。", e.getMessage()), e);
		} finally {
			try {
				if (stringWriter != null) {
					stringWriter.close();
				}
				if (xmlWriter != null) {
					xmlWriter.close();
				}
			} catch (Exception e) {
				throw new XmlRpcException("关闭StringWriter和XMLWriter时发生异常。");
			}
		} 
	}

	/**
	 * 反序列化字符串为对象。
	 * @param p_string 需反序列化的字符串。
	 * @return 反序列化后的对象。
	 */
	public static Object deserializeObjectFromString(String p_string) {
		// A null argument makes the StringReader constructor throw NullPointerException before the
		// try block, so that case is not wrapped in XmlRpcException.
		StringReader stringReader = new StringReader(p_string);
		XMLStreamReader xmlReader = null;
		try {
			// 创建新的XMLInputFactory
			XMLInputFactory xmlInputFactory = XmlSerializeHelper.createXMLInputFactory();
			// 创建经过滤的XML流读对象
			xmlReader = xmlInputFactory.createFilteredReader(xmlInputFactory.createXMLStreamReader(stringReader), new XmlSerializeStreamFilter());
			// The returned object's type is chosen by XmlRpcSerializer from the filtered XML
			// events.
			return XmlRpcSerializer.deserialize(xmlReader);
		} catch (Exception e) {
			throw new XmlRpcException(String.format(
					"从字符串反序列化生成对象时发生异常，请参考：%1$s。", e.getMessage()), e);
		} finally {
			try {
				if (xmlReader != null) {
					xmlReader.close();
				}
				if (stringReader != null) {
					stringReader.close();
				}
			} catch (Exception e) {
				throw new XmlRpcException(String.format(
						"释放流时发生异常，请参考：%1$s。", e.getMessage()), e);
			}
		}
	}

	/**
	 * 发送XML-RPC请求，并将解压后的响应内容存入文件。
	 * @param p_serviceUrl 服务地址。
	 * @param p_request XML-RPC的请求。
	 * @param p_fileName 生成文件的全路径。
	 */
	public static void getResponseAndSerializeToFile(
			String p_serviceUrl, XmlRpcRequest p_request, String p_fileName) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		GZIPInputStream gzipInputStream = null;
		GZIPOutputStream gzipOutputStream = null;
		try {
			URL destURL = new URL(p_serviceUrl);
			// A fresh connection is opened for each call. Setting doOutput is required before
			// getOutputStream can send a POST body.
			HttpURLConnection conn = (HttpURLConnection) destURL.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Tells the server that the request body is gzip-compressed, which matches the
			// GZIPOutputStream wrapped around the body below.
			conn.setRequestProperty("content-encoding", "gzip");
			conn.connect();
			outputStream = conn.getOutputStream();
			gzipOutputStream = new GZIPOutputStream(outputStream);
			XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
			XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(
					gzipOutputStream, "UTF-8");
			p_request.writeXml(xmlWriter); 
			// Order matters: the XML writer flushes into the gzip stream, and closing the gzip
			// stream writes the gzip trailer. Without that close, the server would receive an
			// incomplete compressed body before the response is requested.
			xmlWriter.flush();
			gzipOutputStream.flush();
			outputStream.flush();
			gzipOutputStream.close();
			outputStream.close();
			// Reading the response completes the exchange. For an HTTP error status,
			// HttpURLConnection throws an IOException here, which the catch below wraps.
			inputStream = conn.getInputStream();
			// The reply is assumed to be gzip-compressed. The GZIPInputStream constructor reads
			// the gzip header immediately and throws if the data is not gzip.
			gzipInputStream = new GZIPInputStream(inputStream);
			// The decompressed bytes are written to the file, and that file stream is closed
			// inside outputInputStream. The network streams are left to the finally block.
			saveInputStreamToFile(gzipInputStream, p_fileName);
		} catch (Exception e) {
			throw new XmlRpcException(String.format(
					"获取XmlRpcRequest的响应并存为文件[%1$s]的过程中发生异常，请参考：%2$s。",
					p_fileName, e.getMessage()), e);
		} finally {
			try {
				// Covers every path, including one where an exception struck before the explicit
				// closes above. On the success path, the output streams are closed a second time
				// here.
				if (inputStream != null) {
					inputStream.close();
				}
				if (gzipInputStream != null) {
					gzipInputStream.close();
				}
				if (gzipOutputStream != null) {
					gzipOutputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception e) {
				throw new XmlRpcException(String.format(
						"获取XmlRpcRequest的响应并存为文件[%1$s]的过程中发生异常，请参考：%2$s。",
						p_fileName, e.getMessage()), e);
			}
		}
	}
}
