/*
 * Holds a client call, namely a method alias, an optional token, a ClientContext and an ordered
 * parameter list, and converts it to and from XML. writeXml emits methodCall with the children in
 * a fixed order: methodName, token, context and then params. readXml walks the same order with
 * single next() steps, so the input must have the elements in that sequence with no text between
 * them; token and context may be absent. Parameters that are strings are written as text; all
 * other parameters go through XmlRpcSerializer, which readXml also uses to read each one back.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.io.Serializable;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.xml.IXmlSerializable;
import dorvizo.pi3000.framework.xml.XmlSerializeHelper;

/**
 * <p>
 * 类名：XmlRpcRequest<br>
 * 描述：该类用已封装从客户端发出的调用请求，包含要调用的方法别名、传递给方法的参数列表
 * </p>
 */
public class XmlRpcRequest implements IXmlSerializable, Serializable {

	private static final long serialVersionUID = 6961887900390865504L;

	/**
	 * <p>
	 * 字段名：methodName
	 * </p>
	 */
	private String methodName;

	/**
	 * <p>
	 * 字段名：token
	 * </p>
	 */
	private String token;

	/**
	 * <p>
	 * 字段名：context
	 * </p>
	 */
	private ClientContext context = new ClientContext();

	/**
	 * <p>
	 * 字段名：params
	 * </p>
	 */
	private XmlRpcParamCollection<Object> params = new XmlRpcParamCollection<Object>();

	/**
	 * <p>
	 * 描述：清空参数列表params
	 * </p>
	 */
	public void resetParams() {
		params.clear();
	}

	/**
	 * <p>
	 * 描述：重置请求对象为初始状态
	 * </p>
	 */
	public void reset() {
		// Clears only the alias and parameters; token and context keep their values.
		methodName = "";
		resetParams();
	}

	/**
	 * <p>
	 * 描述：获取方法别名
	 * </p>
	 * 
	 * @return 方法别名
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * <p>
	 * 描述：设置方法别名
	 * </p>
	 * 
	 * @param p_methodName
	 *            方法别名
	 */
	public void setMethodName(String p_methodName) {
		methodName = p_methodName;
	}

	/**
	 * <p>
	 * 字段名：params
	 * </p>
	 * 
	 * @return params
	 */
	public XmlRpcParamCollection<Object> getParams() {
		return params;
	}

	/**
	 * 获取token信息
	 * 
	 * @return
	 */
	public String getToken() {
		return token;
	}

	/**
	 * 设置token信息
	 * 
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * <p>
	 * 描述：将XMLRpcRequest转化为XML
	 * </p>
	 * 
	 * @param p_writer
	 *            含有XML信息的XMLSteamWriter
	 */
	public void writeXml(XMLStreamWriter p_writer) {
		try {
			// 写入根元素methodCall
			p_writer.writeStartElement("methodCall");

			// 写入方法名methodName
			p_writer.writeStartElement("methodName");
			p_writer.writeCharacters(methodName);
			p_writer.writeEndElement();

			// 写入token
			p_writer.writeStartElement("token");
			// A null token is written as an empty element, so the token element is always present
			// in written XML.
			p_writer.writeCharacters(token == null ? "" : token);
			p_writer.writeEndElement();
			// 写入context
			if (context != null) {
				context.writeXml(p_writer);
			}

			// 写入参数
			p_writer.writeStartElement("params");
			for (Object param : params) {
				p_writer.writeStartElement("param");

				p_writer.writeStartElement("value");
				// Strings are written directly as text rather than through XmlRpcSerializer.
				if (param instanceof String) {
					// 字符串直接写为文本
					XmlSerializeHelper.writeText(p_writer, param.toString());
				} else {
					XmlRpcSerializer.serialize(param, p_writer);
				}

				p_writer.writeEndElement();

				p_writer.writeEndElement();
			}

			p_writer.writeEndElement();// </params>
			p_writer.writeEndElement();// </methodCall>
		} catch (Exception e) {
			throw new XmlRpcException(e.getMessage(), e);
		}
	}

	public void readXml(XMLStreamReader p_reader) {
		try {
			// 重置对象
			reset();

			// 定位到根元素<methodCall>
			XmlSerializeHelper.readToStartElement(p_reader);
			// Assumes methodName is the first child of methodCall, and reads its text with
			// getText.
			p_reader.next();// XMLStreamReader当前指向<methodName>
			p_reader.next();// XMLStreamReader当前指向方法名字符串
			methodName = p_reader.getText();
			p_reader.next();// XMLStreamReader当前指向</methodName>
			p_reader.next();// XMLStreamReader当前指向下一个元素, 可以是<params>, <token>或<context>
			// Token is optional; an empty token element goes straight to its end tag, and the
			// field then keeps its earlier value because reset() does not clear it.
			if (!p_reader.isEndElement()
					&& p_reader.getName().getLocalPart().equals("token")) {
				p_reader.next();
				if (!p_reader.isEndElement()) {
					token = p_reader.getText();
					// XMLStreamReader当前指向</token>
					p_reader.next();
				}
				// XMLStreamReader当前指向下一个元素, 可以是<params>或<context>
				p_reader.next();
			}

			// Context is optional; when present, ClientContext.readXml parses it, then two steps
			// move past its end tag to what follows.
			if (!p_reader.isEndElement()
					&& p_reader.getName().getLocalPart().equals("context")) {
				if (!p_reader.isEndElement()) {
					context = new ClientContext();
					context.readXml(p_reader);
					p_reader.next();
				}
				// XMLStreamReader当前指向下一个元素, 可以是<params>
				p_reader.next();
			}
			// An end tag here means the call carries no params element, which leaves the parameter
			// list empty.
			if (p_reader.isEndElement()) {
				return;
			}
			// 读到第一个参数
			p_reader.next();

			if (!p_reader.isEndElement()) {
				// 若存在参数，读每一个
				while (!p_reader.isEndElement()) {
					// Each pass steps from param to value and lets XmlRpcSerializer read one
					// parameter. The next() after it must land on the next param or on the closing
					// params tag, which ends the loop.
					p_reader.next();
					Object obj = XmlRpcSerializer.deserialize(p_reader);
					params.add(obj);
					// 指向下一个参数
					p_reader.next();
				}
			}
		} catch (Exception e) {
			throw new XmlRpcException(e.getMessage(), e);
		}
	}

	/**
	 * @return the context
	 */
	public ClientContext getContext() {
		return context;
	}

	/**
	 * @param context
	 *            the context to set
	 */
	public void setContext(ClientContext context) {
		this.context = context;
	}
}
