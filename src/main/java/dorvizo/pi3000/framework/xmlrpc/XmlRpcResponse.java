/*
 * Holds the outcome of a call, either a result or an XmlRpcException, plus optional server debug
 * logs and row-limit notes, and converts it to and from XML. writeXml emits a methodResponse
 * containing either params with a single value or a fault struct with faultCode, faultString and
 * faultStack, then appends debugSqlLogs and sqlRowLimitInfo when they have entries. readXml
 * reverses this. It reads at most one return value, and any failure while reading the extra
 * sections is ignored so that the result survives. A fault is rebuilt as an XmlRpcException from
 * its code, message and stack text.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.data.ThreadServerDebugLogManager;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xml.IXmlSerializable;
import dorvizo.pi3000.framework.xml.XmlSerializeHelper;

/**
 * <p>
 * 类名：XmlRpcResponse<br>
 * 描述：XML RPC Response类
 * </p>
 */
public class XmlRpcResponse implements IXmlSerializable, Serializable {

	private static final long serialVersionUID = -1874050075014963504L;
	/**
	 * 字段名：exception
	 */
	private XmlRpcException exception;

	/**
	 * 字段名：result
	 */
	private Object result;

	/**
	 * Filled from ThreadServerDebugLogManager during writeXml, or from the sqlRowLimitInfo element
	 * during readXml.
	 */
	private List<String> sqlRowLimitsInfo;

	/**
	 * Each entry holds six strings in order: key, type, begintime, endtime, time and content.
	 */
	private ArrayList<String[]> serverDebugLogs;

	public void setServerDebugLogs(ArrayList<String[]> p_logs) {
		this.serverDebugLogs = p_logs;
	}

	public ArrayList<String[]> getServerDebugLogs() {
		return this.serverDebugLogs;
	}

	public List<String> getSqlRowLimitsInfo() {
		return sqlRowLimitsInfo;
	}

	/**
	 * Success depends only on the exception, so a null result still counts as successful.
	 */
	public boolean isSuccessful() {
		return exception == null;
	}

	/**
	 * <p>
	 * 描述：获取XML RPC异常，调用成功时为null
	 * </p>
	 * 
	 * @return XML RPC异常
	 */
	public XmlRpcException getException() {
		return exception;
	}

	/**
	 * <p>
	 * 描述：设置XML RPC异常
	 * </p>
	 * 
	 * @param p_exception
	 *            异常
	 */
	public void setException(XmlRpcException p_exception) {
		exception = p_exception;
	}

	/**
	 * <p>
	 * 描述：获取该对象的结果属性
	 * </p>
	 * 
	 * @return result XML
	 */
	public Object getResult() {
		return result;
	}

	/**
	 * <p>
	 * 描述：设置该对象的结果属性
	 * </p>
	 * 
	 */
	public void setResult(Object p_result) {
		result = p_result;
	}

	/**
	 * <p>
	 * 描述：重置本XML RPC Response对象中的异常和返回值
	 * </p>
	 */
	public void reset() {
		// Debug logs and row-limit info are not cleared here.
		exception = null;
		result = null;
	}

	/**
	 * <p>
	 * 描述：序列化XML RPC Response对象为XML字符串
	 * </p>
	 * 
	 * @param p_writer
	 * 
	 */
	public void writeXml(XMLStreamWriter p_writer) {
		try {
			p_writer.writeStartElement("methodResponse");
			// Only one of result and exception is written, chosen by whether an exception is set.
			if (isSuccessful()) {
				p_writer.writeStartElement("params");
				p_writer.writeStartElement("param");

				p_writer.writeStartElement("value");
				if (result instanceof String) {
					// 字符串直接写为文本
					XmlSerializeHelper.writeText(p_writer, result.toString());
				} else {
					XmlRpcSerializer.serialize(result, p_writer);
				}
				p_writer.writeEndElement();

				p_writer.writeEndElement();
				p_writer.writeEndElement();
			} else {
				// 写入异常信息
				p_writer.writeStartElement("fault");

				// fault结构体
				p_writer.writeStartElement("value");
				p_writer.writeStartElement("struct");

				// faultCode结构体
				p_writer.writeStartElement("member");
				p_writer.writeStartElement("name");
				p_writer.writeCharacters("faultCode");
				p_writer.writeEndElement();

				p_writer.writeStartElement("value");
				p_writer.writeStartElement("int");
				p_writer.writeCharacters(Integer.toString(exception.getCode()));
				p_writer.writeEndElement();
				p_writer.writeEndElement();

				p_writer.writeEndElement();// </member>

				// faultString结构体，内容为异常的完整堆栈输出
				p_writer.writeStartElement("member");
				p_writer.writeStartElement("name");
				p_writer.writeCharacters("faultString");
				p_writer.writeEndElement();// </name>
				p_writer.writeStartElement("value");
				// faultString carries the full printStackTrace text of the exception, including
				// its causes.
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);

				exception.printStackTrace(printWriter);
				printWriter.flush();
				p_writer.writeCharacters(stringWriter.toString());
				printWriter.close();

				try {
					stringWriter.close();
				} catch (IOException e) {

				}

				p_writer.writeEndElement();// </value>
				p_writer.writeEndElement();// </member>

				// faultStack结构体
				p_writer.writeStartElement("member");
				p_writer.writeStartElement("name");
				p_writer.writeCharacters("faultStack");
				p_writer.writeEndElement();// </name>

				p_writer.writeStartElement("value");
				// faultStack comes from the exception's own getStackTraceString, separate from the
				// printed trace above.
				p_writer.writeCharacters(exception.getStackTraceString());
				p_writer.writeEndElement();

				p_writer.writeEndElement();// </member>

				p_writer.writeEndElement();// </struct>
				p_writer.writeEndElement();// </value>
				p_writer.writeEndElement();// </fault>
			}

			// Written after either branch, so debug logs accompany both successful and faulted
			// responses.
			if (this.serverDebugLogs != null && this.serverDebugLogs.size() > 0) {
				p_writer.writeStartElement("debugSqlLogs");
				for (int i = 0; i < this.serverDebugLogs.size(); i++) {
					String[] log = this.serverDebugLogs.get(i);
					// Writes indexes 0 to 5 as key, type, begintime, endtime, time and content,
					// the order in which readXml fills its six-slot arrays.
					if (log != null && log.length > 1) {
						p_writer.writeStartElement("log");
						p_writer.writeStartElement("key");
						XmlSerializeHelper.writeText(p_writer, log[0]);
						p_writer.writeEndElement();
						p_writer.writeStartElement("type");
						XmlSerializeHelper.writeText(p_writer, log[1]);
						p_writer.writeEndElement();
						p_writer.writeStartElement("begintime");
						XmlSerializeHelper.writeText(p_writer, log[2]);
						p_writer.writeEndElement();
						p_writer.writeStartElement("endtime");
						XmlSerializeHelper.writeText(p_writer, log[3]);
						p_writer.writeEndElement();
						p_writer.writeStartElement("time");
						XmlSerializeHelper.writeText(p_writer, log[4]);
						p_writer.writeEndElement();
						p_writer.writeStartElement("content");
						XmlSerializeHelper.writeText(p_writer, log[5]);
						p_writer.writeEndElement();
						p_writer.writeEndElement();
					}
				}
				p_writer.writeEndElement();
			}
			// Read from ThreadServerDebugLogManager at write time, and the list is also kept in
			// the sqlRowLimitsInfo field.
			if (ThreadServerDebugLogManager.getSqlRowLimitsInfo().size() > 0) {
				p_writer.writeStartElement("sqlRowLimitInfo");
				sqlRowLimitsInfo = ThreadServerDebugLogManager
						.getSqlRowLimitsInfo();
				for (String info : sqlRowLimitsInfo) {
					// Null or empty notes are skipped and produce no info element.
					if (StringUtil.isNullOrEmpty(info)) {
						continue;
					}
					p_writer.writeStartElement("info");
					XmlSerializeHelper.writeText(p_writer, info);
					p_writer.writeEndElement();
				}
				p_writer.writeEndElement();
			}

			p_writer.writeEndElement();// methodResponse finished
		} catch (Exception e) {
			throw new XmlRpcException("序列化请求对象时发生异常。请参考: " + e.getMessage(), e);
		}
	}

	/**
	 * <p>
	 * 描述：将以xml字符串方式传入的XML RPC Response转化为XML RPC Response对象
	 * </p>
	 * 
	 * @param p_reader
	 *            用于封装一个待解析的XML字符串
	 */
	public void readXml(XMLStreamReader p_reader) {
		try {
			// 重置对象
			reset();
			// 读方法调用结果
			XmlSerializeHelper.readToStartElement(p_reader);

			// Moves from methodResponse to its first child, which decides between the result path
			// and the fault path.
			p_reader.next();
			if (p_reader.getLocalName().equals("params")) {
				// 转到<param>。注意：只支持单个/无返回值
				p_reader.next();

				// An empty param element leaves the result null.
				if (!p_reader.isEndElement()) {
					p_reader.next();
					result = XmlRpcSerializer.deserialize(p_reader);
				}
				// The extra sections are read in their own try block so a malformed tail does not
				// discard the result already read.
				try {
					XmlSerializeHelper.readToStartElement(p_reader);
					if (p_reader.getLocalName().equals("debugSqlLogs")) {
						// 每个<log>依次含 key、type、begintime、endtime、time、content
						serverDebugLogs = new ArrayList<String[]>();
						p_reader.next();// <log>
						// Loops while the reader is on a log start tag. Each entry reads six child
						// texts in order, then takes two steps: past the log end tag and onto the
						// next log or the closing debugSqlLogs tag.
						while (p_reader.isStartElement() && p_reader.getLocalName().equals("log")) {
							String[] log = new String[6];
							for (int i = 0; i < log.length; i++) {
								p_reader.next();// <key>、<type>……
								p_reader.next();// 文本，或空值时的结束标记
								log[i] = XmlSerializeHelper.readText(p_reader);
							}
							serverDebugLogs.add(log);
							p_reader.next();// </log>
							p_reader.next();// 下一个<log>或</debugSqlLogs>
						}
						XmlSerializeHelper.readToStartElement(p_reader);
					}
					if (p_reader.getLocalName().equals("sqlRowLimitInfo")) {
						if (sqlRowLimitsInfo == null) {
							sqlRowLimitsInfo = new ArrayList<>();
						}
						// Each pass steps to the next element and stops at the first one not named
						// info, such as the closing sqlRowLimitInfo tag.
						while (true) {
							p_reader.next();
							if (!p_reader.getLocalName().equals("info")) {
								break;
							}
							p_reader.next();
							sqlRowLimitsInfo.add(p_reader.getText());
							if (!p_reader.isEndElement()) {
								p_reader.next();
							}
						}
					}
				} catch (Exception e) {
					// 附加信息读取失败时忽略
				}
			} else if (p_reader.getLocalName().equals("fault")) {
				// If a member is missing, its value stays at this default: null message and stack,
				// and code 0.
				String message = null;
				String stackTrace = null;
				int code = 0;

				// 读取<fault>内容
				p_reader.next();// <value>
				p_reader.next();// <struct>
				p_reader.next();// <member>
				// Each pass starts on a member element; the loop ends when the reader reaches the
				// closing struct tag.
				while (!p_reader.getLocalName().equals("struct")) {

					p_reader.next();// <name>
					p_reader.next();// name string
					String name = p_reader.getText();
					p_reader.next(); // </name>
					p_reader.next();// <value>

					if (name.equals("faultString")) {
						// 读取异常消息
						p_reader.next();
						message = XmlSerializeHelper.readText(p_reader);
					} else if (name.equals("faultCode")) {
						// This branch walks to the value's end tag itself, so the two shared steps
						// below reach the next member or the closing struct tag.
						p_reader.next();// <int>
						p_reader.next();// number
						code = Integer.parseInt(p_reader.getText());
						p_reader.next(); // </int>
						p_reader.next();// </value>
					} else if (name.equals("faultStack")) {
						// 读取异常堆栈信息
						p_reader.next();
						stackTrace = XmlSerializeHelper.readText(p_reader);
					}

					p_reader.next();// </value>
					p_reader.next();// </member>
				}

				// The message is the faultString text behind a fixed prefix, and the faultStack
				// text travels with the rebuilt exception.
				exception = new XmlRpcException(code, "服务端在调用方法时发生异常："
						+ message, stackTrace);
			}
		} catch (Exception e) {
			throw new XmlRpcException("已接收到远程方法调用的返回结果，但在进行XML RPC反序列化时发生异常。请参考: "
					+ e.getMessage(), e);
		}
	}
}
