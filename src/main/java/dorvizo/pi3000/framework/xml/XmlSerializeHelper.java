package dorvizo.pi3000.framework.xml;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML 序列化辅助方法。
 */
public final class XmlSerializeHelper {

	/**
	 * JDK 自带 StAX 实现的属性：把 CDATA 段作为 CDATA 事件报告（默认作为 CHARACTERS 报告）。
	 */
	private static final String REPORT_CDATA_EVENT = "http://java.sun.com/xml/stream/properties/report-cdata-event";

	/**
	 * Set once under the class lock in createXMLInputFactory and shared afterwards. Read it only
	 * through that method.
	 */
	private static XMLInputFactory inputFactory;
	private static XMLOutputFactory outputFactory;

	private XmlSerializeHelper() {
	}

	/**
	 * 获取共享的 XMLInputFactory（首次调用时创建）。该工厂不解析外部实体和 DTD，
	 * 并在实现支持时把 CDATA 段作为 CDATA 事件报告，使 XmlSerializeStreamFilter 不会丢弃只含空白的文本。
	 * 取得的工厂只用于创建读取器，不要修改其属性。
	 * @return XMLInputFactory
	 */
	public static synchronized XMLInputFactory createXMLInputFactory() {
		if (inputFactory == null) {
			XMLInputFactory factory = XMLInputFactory.newFactory();
			// Both properties are set before the factory is published, so every reader created
			// from it ignores external entities and DTDs.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			// Some StAX implementations do not know this property, and setProperty throws
			// IllegalArgumentException for an unsupported one. That is why it is checked first.
			if (factory.isPropertySupported(REPORT_CDATA_EVENT)) {
				factory.setProperty(REPORT_CDATA_EVENT, Boolean.TRUE);
			}
			inputFactory = factory;
		}
		return inputFactory;
	}

	/**
	 * 获取共享的 XMLOutputFactory（首次调用时创建）。取得的工厂只用于创建写入器，不要修改其属性。
	 * @return XMLOutputFactory
	 */
	public static synchronized XMLOutputFactory createXmlOutputFactory() {
		if (outputFactory == null) {
			outputFactory = XMLOutputFactory.newFactory();
		}
		return outputFactory;
	}

	/**
	 * 以 CDATA 段写入文本，使只含空白的文本在读取端得以保留；文本中的 "]]&gt;" 拆分到相邻的两个 CDATA 段中。
	 * null 或空串不写入任何内容。
	 * @param p_writer XML 写入器
	 * @param p_text 文本
	 * @throws XMLStreamException 写入失败
	 */
	public static void writeText(XMLStreamWriter p_writer, String p_text) throws XMLStreamException {
		if (p_text == null || p_text.length() == 0) {
			return;
		}
		int start = 0;
		// For "a]]>b" pos is 1, so the sections are "a]]" and ">b". The reader concatenates them
		// back to "a]]>b".
		int pos = p_text.indexOf("]]>");
		while (pos >= 0) {
			// "]]" 留在本段，">" 放到下一段
			p_writer.writeCData(p_text.substring(start, pos + 2));
			start = pos + 2;
			pos = p_text.indexOf("]]>", start);
		}
		p_writer.writeCData(p_text.substring(start));
	}

	/**
	 * 从当前位置起读取并连接连续的文本事件（CHARACTERS、CDATA、SPACE、ENTITY_REFERENCE），
	 * 返回时游标位于第一个非文本事件上（通常是元素结束标记）。当前位置不是文本事件时返回空串且不移动游标。
	 * @param p_reader XML 读取器
	 * @return 文本
	 * @throws XMLStreamException 读取失败
	 */
	public static String readText(XMLStreamReader p_reader) throws XMLStreamException {
		StringBuilder text = new StringBuilder();
		int event = p_reader.getEventType();
		// ENTITY_REFERENCE is included so a text with an unreplaced entity is not cut short at the
		// reference.
		while (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
				|| event == XMLStreamConstants.SPACE || event == XMLStreamConstants.ENTITY_REFERENCE) {
			text.append(p_reader.getText());
			event = p_reader.next();
		}
		return text.toString();
	}

	/**
	 * 把游标移到下一个元素开始标记上；当前已在元素开始标记上时不移动。
	 * @param p_reader XML 读取器
	 * @throws XMLStreamException 读取失败
	 * @throws XmlSerializeException 到达文档结尾仍未遇到元素开始标记
	 */
	public static void readToStartElement(XMLStreamReader p_reader) throws XMLStreamException {
		while (!p_reader.isStartElement()) {
			// Checked before next(), which throws NoSuchElementException once hasNext() is false.
			if (!p_reader.hasNext()) {
				throw new XmlSerializeException("已到达 XML 文档结尾，未找到元素开始标记。");
			}
			p_reader.next();
		}
	}

	/**
	 * 判断类型是否实现（或继承）了指定的接口或类。
	 * @param p_class 类型
	 * @param p_interface 接口
	 * @return p_class 可赋值给 p_interface 时返回 true
	 */
	public static boolean isInterface(Class p_class, Class p_interface) {
		if (p_class == null || p_interface == null) {
			return false;
		}
		return p_interface.isAssignableFrom(p_class);
	}

	/**
	 * 判断对象是否为集合（java.util.Collection）。
	 * @param p_object 对象
	 * @return 是集合时返回 true
	 */
	public static boolean isGenericCollectionType(Object p_object) {
		return p_object instanceof Collection;
	}

	/**
	 * 判断类型是否为集合类型（实现了 java.util.Collection）。
	 * @param p_class 类型
	 * @return 是集合类型时返回 true
	 */
	public static boolean isGenericCollectionType(Class p_class) {
		return isInterface(p_class, Collection.class);
	}

	/**
	 * 获取类及其所有父类声明的实例字段（含私有字段），父类字段在前；
	 * 不含静态、transient 和编译器生成的字段。
	 * @param p_class 类型
	 * @return 字段数组
	 */
	public static Field[] getFields(Class p_class) {
		List<Class> hierarchy = new ArrayList<Class>();
		// The walk stops at Object, so Object's fields are never included. Inserting at index 0
		// puts the topmost superclass first.
		for (Class c = p_class; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		List<Field> fields = new ArrayList<Field>();
		for (Class c : hierarchy) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Synthetic fields, such as an inner class's reference to its outer instance, are
				// never bound.
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
					continue;
				}
				fields.add(field);
			}
		}
		return fields.toArray(new Field[fields.size()]);
	}
}
