/*
 * Converts between annotated objects and XML by reflection. deserialize first parses the whole
 * string into a dom4j tree, with external entities and external DTD loading turned off. readValue
 * then walks that tree and picks a path by type: IXmlSerializable types are re-streamed through
 * StAX, XmlSerializable types are bound field by field, and simple types are converted from their
 * text. serialize goes the other way, writing straight to a StAX writer through writeValue and
 * writeObject, which recurse into nested objects and arrays. Both directions share the same
 * element-name rules and the same set of simple types, and the class holds no fields of its own.
 */
package dorvizo.pi3000.framework.xml;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 按注解在对象与 XML 之间转换，用于标注了 {@link XmlSerializable} 的类型（如配置段对象）。
 * <ul>
 * <li>对象的元素名取自类上的 {@link XmlElement}；</li>
 * <li>绑定类及其父类的实例字段（含私有字段），跳过静态、transient 和标注了 {@link XmlIgnore} 的字段；</li>
 * <li>{@link XmlAttribute} 字段对应属性，值为简单类型（字符串、基本类型及其包装类、枚举）的字符串形式；</li>
 * <li>{@link XmlArray} 数组字段对应一个包装元素，其每个子元素为一个数组项，项的元素名取自项类型上的 {@link XmlElement}，
 * 可用 {@link XmlArrayItem} 列出允许的项类型，读取时按子元素名选择类型；</li>
 * <li>其余字段对应子元素，元素名取自字段上的 {@link XmlElement}，未标注时为字段名；数组字段对应多个同名子元素；</li>
 * <li>元素的值：简单类型为元素文本；{@link XmlSerializable} 类型为嵌套对象；
 * {@link IXmlSerializable} 类型由其 writeXml/readXml 读写自身的元素（其元素名须与字段的元素名一致）。</li>
 * </ul>
 * 值为 null 的字段（及数组中的 null 项）不写出；读取时缺少的属性或元素保留字段的默认值。
 */
public class XmlSerializer {

	/**
	 * 将 XML 字符串反序列化为指定类型的新对象。
	 * @param p_xml XML 字符串，根元素对应该对象
	 * @param p_type 对象类型，标注了 XmlSerializable 或实现了 IXmlSerializable，须有无参构造函数
	 * @return 反序列化得到的对象
	 * @throws XmlSerializeException 解析或绑定失败
	 */
	public static Object deserialize(String p_xml, Class p_type) {
		Element root;
		try {
			SAXReader saxReader = new SAXReader();
			// These three SAX features stop the parser from fetching external general and
			// parameter entities and from loading an external DTD; setFeature throws if the parser
			// does not know a name, and that lands in the catch below.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The whole document is read into memory, and only its root element is kept for
			// readValue with the requested type.
			root = saxReader.read(new StringReader(p_xml)).getRootElement();
		} catch (Exception e) {
			throw new XmlSerializeException("解析 XML 字符串失败，无法反序列化为 " + p_type.getName() + "，请参考："
					+ e.getMessage(), e);
		}
		// For example, a root element with a class marked XmlSerializable goes to readObject,
		// while an IXmlSerializable type gets the root written back to text and reads it itself.
		return readValue(root, p_type);
	}

	/**
	 * 将对象序列化为一个 XML 元素，写入 XMLStreamWriter。
	 * @param p_object 标注了 XmlSerializable 或实现了 IXmlSerializable 的对象
	 * @param p_writer XML 写入器
	 * @throws XMLStreamException 写入失败
	 * @throws XmlSerializeException 对象无法序列化
	 */
	public static void serialize(Object p_object, XMLStreamWriter p_writer) throws XMLStreamException {
		// Null is rejected up front because writeValue calls getClass on the value.
		if (p_object == null) {
			throw new XmlSerializeException("无法序列化 null 对象。");
		}
		// The root name comes from the runtime class: its XmlElement name, or else the simple name
		// with only its first letter lowered (MyConfig becomes myConfig).
		writeValue(p_writer, p_object, getElementName(p_object.getClass()));
	}

	//////////////////////////////////////// 反序列化 ////////////////////

	/** 将元素转换为指定类型的值。 */
	private static Object readValue(Element p_element, Class<?> p_type) {
		// The checks run in this order, so a type that implements IXmlSerializable and also
		// carries XmlSerializable is read by its own readXml, never by field binding.
		if (IXmlSerializable.class.isAssignableFrom(p_type)) {
			IXmlSerializable instance = (IXmlSerializable) newInstance(p_type);
			readXmlSerializable(p_element, instance);
			return instance;
		} else if (p_type.isAnnotationPresent(XmlSerializable.class)) {
			return readObject(p_element, p_type);
		} else if (isSimpleType(p_type)) {
			// Simple types go through fromString, so the text is trimmed for every type except
			// String and char.
			return fromString(p_element.getText(), p_type);
		}
		throw new XmlSerializeException("无法反序列化元素 " + p_element.getName() + "：类型 " + p_type.getName()
				+ " 既不是简单类型，也没有标注 XmlSerializable 或实现 IXmlSerializable。");
	}

	/** 由 IXmlSerializable 对象读取元素，读取器定位在该元素的开始标记上。 */
	private static void readXmlSerializable(Element p_element, IXmlSerializable p_instance) {
		XMLInputFactory factory = XmlSerializeHelper.createXMLInputFactory();
		XMLStreamReader reader = null;
		try {
			// The element is written back out with asXML and parsed again, because
			// IXmlSerializable reads from a StAX cursor rather than from a dom4j tree.
			reader = factory.createFilteredReader(
					factory.createXMLStreamReader(new StringReader(p_element.asXML())), new XmlSerializeStreamFilter());
			// A new reader starts before the first element, so it is moved onto the element's
			// start tag before readXml sees it.
			XmlSerializeHelper.readToStartElement(reader);
			p_instance.readXml(reader);
		} catch (XMLStreamException e) {
			throw new XmlSerializeException("读取元素 " + p_element.getName() + " 失败，请参考：" + e.getMessage(), e);
		} finally {
			// Errors from close are swallowed so they cannot replace an exception already thrown
			// from readXml.
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
				}
			}
		}
	}

	/** 将元素绑定到 XmlSerializable 类型的新对象。 */
	private static Object readObject(Element p_element, Class<?> p_type) {
		// Fields are visited in getFields order, superclass fields first; a missing attribute or
		// element leaves the field at whatever the no-arg constructor set.
		Object instance = newInstance(p_type);
		for (Field field : XmlSerializeHelper.getFields(p_type)) {
			if (field.isAnnotationPresent(XmlIgnore.class)) {
				continue;
			}
			XmlAttribute attribute = field.getAnnotation(XmlAttribute.class);
			XmlArray array = field.getAnnotation(XmlArray.class);
			Object value;
			if (attribute != null) {
				// An absent attribute skips the field, but an empty one still goes through
				// fromString, so an empty value for an int field throws.
				String text = p_element.attributeValue(attribute.name());
				if (text == null) {
					continue;
				}
				value = fromString(text, field.getType());
			} else if (array != null) {
				// Only the first child with the XmlArray name serves as the wrapper, and every
				// child element inside it, whatever its name, becomes one array item.
				Element wrapper = p_element.element(array.name());
				if (wrapper == null) {
					continue;
				}
				value = readArray(wrapper.elements(), field, getArrayItemClasses(field));
			} else {
				String name = getElementName(field);
				if (field.getType().isArray()) {
					// This gathers every direct child with the field's element name, adjacent or
					// not; with none, the field keeps its default instead of becoming an empty
					// array.
					List<Element> children = p_element.elements(name);
					if (children.isEmpty()) {
						continue;
					}
					value = readArray(children, field, new Class<?>[0]);
				} else {
					// element(name) returns the first matching child, so later duplicates are
					// ignored.
					Element child = p_element.element(name);
					if (child == null) {
						continue;
					}
					value = readValue(child, field.getType());
				}
			}
			// Each branch above either skips the field or produces a value, so null is never set
			// here; a primitive field receives the boxed result and Field.set unboxes it.
			setFieldValue(field, instance, value);
		}
		return instance;
	}

	/** 将一组元素读为数组字段的值；元素名与 p_itemClasses 中某类型的元素名相同时按该类型读取。 */
	private static Object readArray(List<Element> p_elements, Field p_field, Class<?>[] p_itemClasses) {
		// This throws when the field is not an array, which also catches XmlArray placed on a
		// non-array field.
		Class<?> componentType = getComponentType(p_field);
		// The array is sized to the element count, so null items skipped on writing are absent on
		// reading: an array written as [a, null, b] reads back as [a, b].
		Object result = Array.newInstance(componentType, p_elements.size());
		for (int i = 0; i < p_elements.size(); i++) {
			Element element = p_elements.get(i);
			Class<?> itemType = componentType;
			// The first item class whose element name equals this element's name wins; with no
			// match, the declared component type is used.
			for (Class<?> itemClass : p_itemClasses) {
				if (getElementName(itemClass).equals(element.getName())) {
					itemType = itemClass;
					break;
				}
			}
			try {
				// Array.set throws IllegalArgumentException when the value cannot go into the
				// array, for instance when the chosen item class is not a subtype of the component
				// type.
				Array.set(result, i, readValue(element, itemType));
			} catch (IllegalArgumentException e) {
				throw new XmlSerializeException("元素 " + element.getName() + " 的类型 " + itemType.getName()
						+ " 不能放入字段 " + p_field.getName() + " 的数组。", e);
			}
		}
		return result;
	}

	//////////////////////////////////////// 序列化 ////////////////////

	/** 写出一个值对应的元素。 */
	private static void writeValue(XMLStreamWriter p_writer, Object p_value, String p_name) throws XMLStreamException {
		// Dispatch uses the value's runtime class, so a subclass of a field's declared type is
		// written by its own annotations.
		Class<?> type = p_value.getClass();
		// p_name is not used on this path; writeXml chooses the element name itself.
		if (p_value instanceof IXmlSerializable) {
			((IXmlSerializable) p_value).writeXml(p_writer);
		} else if (type.isAnnotationPresent(XmlSerializable.class)) {
			writeObject(p_writer, p_value, p_name);
		} else if (isSimpleType(type)) {
			p_writer.writeStartElement(p_name);
			// An empty string writes no text and so reads back as an empty string.
			XmlSerializeHelper.writeText(p_writer, toString(p_value));
			p_writer.writeEndElement();
		} else {
			throw new XmlSerializeException("无法序列化元素 " + p_name + "：类型 " + type.getName()
					+ " 既不是简单类型，也没有标注 XmlSerializable 或实现 IXmlSerializable。");
		}
	}

	/** 写出 XmlSerializable 对象对应的元素：先写属性，再写子元素。 */
	private static void writeObject(XMLStreamWriter p_writer, Object p_object, String p_name) throws XMLStreamException {
		// The fields are fetched once and walked twice, because every attribute has to be written
		// while the start tag is still open, before the first child element.
		Field[] fields = XmlSerializeHelper.getFields(p_object.getClass());
		p_writer.writeStartElement(p_name);
		for (Field field : fields) {
			XmlAttribute attribute = field.getAnnotation(XmlAttribute.class);
			if (attribute == null || field.isAnnotationPresent(XmlIgnore.class)) {
				continue;
			}
			Object value = getFieldValue(field, p_object);
			if (value != null) {
				// The runtime class is checked, so an Object-typed field holding an Integer is
				// accepted as an attribute, while one holding a nested object fails.
				if (!isSimpleType(value.getClass())) {
					throw new XmlSerializeException("字段 " + field.getName() + " 的类型 " + value.getClass().getName()
							+ " 不是简单类型，不能作为 XML 属性。");
				}
				p_writer.writeAttribute(attribute.name(), toString(value));
			}
		}
		for (Field field : fields) {
			if (field.isAnnotationPresent(XmlAttribute.class) || field.isAnnotationPresent(XmlIgnore.class)) {
				continue;
			}
			Object value = getFieldValue(field, p_object);
			if (value == null) {
				continue;
			}
			XmlArray array = field.getAnnotation(XmlArray.class);
			if (array != null) {
				Class<?> componentType = getComponentType(field);
				// A non-null XmlArray field always writes its wrapper, so a zero-length array
				// reads back as an empty array rather than as the default.
				p_writer.writeStartElement(array.name());
				for (int i = 0; i < Array.getLength(value); i++) {
					Object item = Array.get(value, i);
					if (item != null) {
						// An item takes its own class's name when that class carries XmlElement,
						// otherwise the component type's name; readArray matches these names
						// against the item classes.
						Class<?> itemClass = item.getClass().isAnnotationPresent(XmlElement.class) ? item.getClass()
								: componentType;
						writeValue(p_writer, item, getElementName(itemClass));
					}
				}
				p_writer.writeEndElement();
			} else if (field.getType().isArray()) {
				// Plain arrays repeat the field's element name once for each non-null item, with
				// no wrapper, so a zero-length or all-null array writes nothing and reads back as
				// the default.
				String name = getElementName(field);
				for (int i = 0; i < Array.getLength(value); i++) {
					Object item = Array.get(value, i);
					if (item != null) {
						writeValue(p_writer, item, name);
					}
				}
			} else {
				writeValue(p_writer, value, getElementName(field));
			}
		}
		p_writer.writeEndElement();
	}

	//////////////////////////////////////// 内部函数 ////////////////////

	/** 类型的元素名：类上 XmlElement 的名称，未标注时为首字母小写的类名。 */
	private static String getElementName(Class<?> p_type) {
		XmlElement element = p_type.getAnnotation(XmlElement.class);
		if (element != null) {
			return element.name();
		}
		String name = p_type.getSimpleName();
		// Only the first character is lowered, so XMLConfig becomes xMLConfig, not xmlConfig.
		return name.substring(0, 1).toLowerCase() + name.substring(1);
	}

	/** 字段的元素名：字段上 XmlElement 的名称，未标注时为字段名。 */
	private static String getElementName(Field p_field) {
		XmlElement element = p_field.getAnnotation(XmlElement.class);
		return element != null ? element.name() : p_field.getName();
	}

	/** 数组字段的元素类型。 */
	private static Class<?> getComponentType(Field p_field) {
		if (!p_field.getType().isArray()) {
			throw new XmlSerializeException("字段 " + p_field.getDeclaringClass().getName() + "." + p_field.getName()
					+ " 标注了 XmlArray，但不是数组类型。");
		}
		return p_field.getType().getComponentType();
	}

	/** 数组字段允许的项类型：取自字段上的 XmlArrayItem，其次为数组元素类型上的 XmlArrayItem。 */
	private static Class<?>[] getArrayItemClasses(Field p_field) {
		// The field's own XmlArrayItem takes precedence, and the component type's is used only
		// when the field has none.
		XmlArrayItem arrayItem = p_field.getAnnotation(XmlArrayItem.class);
		if (arrayItem == null) {
			arrayItem = getComponentType(p_field).getAnnotation(XmlArrayItem.class);
		}
		if (arrayItem == null) {
			return new Class<?>[0];
		}
		// Names resolve through the thread's context loader, falling back to this class's loader
		// when none is set, and each class is initialised as it loads.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = XmlSerializer.class.getClassLoader();
		}
		String[] classNames = arrayItem.classNames();
		Class<?>[] classes = new Class<?>[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			try {
				classes[i] = Class.forName(classNames[i], true, loader);
			} catch (ClassNotFoundException e) {
				throw new XmlSerializeException("字段 " + p_field.getName() + " 的 XmlArrayItem 中的类 " + classNames[i]
						+ " 不存在。", e);
			}
		}
		return classes;
	}

	/** 是否为以字符串形式读写的简单类型。 */
	private static boolean isSimpleType(Class<?> p_type) {
		// Primitives count as simple as well as their wrappers, String and any enum;
		// isAssignableFrom also admits the subclasses that enum constants with bodies get.
		return p_type.isPrimitive() || p_type == String.class || p_type == Boolean.class || p_type == Character.class
				|| p_type == Byte.class || p_type == Short.class || p_type == Integer.class || p_type == Long.class
				|| p_type == Float.class || p_type == Double.class || Enum.class.isAssignableFrom(p_type);
	}

	/** 简单类型值的字符串形式；枚举取其名称。 */
	private static String toString(Object p_value) {
		// Enums are written with name(), not toString(), so an overridden toString does not affect
		// the name fromString matches.
		if (p_value instanceof Enum) {
			return ((Enum<?>) p_value).name();
		}
		return String.valueOf(p_value);
	}

	/** 将字符串转换为简单类型的值。 */
	private static Object fromString(String p_text, Class<?> p_type) {
		// String is returned exactly as read, surrounding whitespace included.
		if (p_type == String.class) {
			return p_text;
		}
		String text = p_text.trim();
		try {
			if (p_type == boolean.class || p_type == Boolean.class) {
				// Booleans accept true or false in any case, and 1 or 0, so a value written as
				// TRUE reads as true; anything else falls through to the error at the end.
				if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
					return Boolean.TRUE;
				} else if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
					return Boolean.FALSE;
				}
			} else if (p_type == char.class || p_type == Character.class) {
				// The check uses the untrimmed text, which must be exactly one character: a single
				// space reads as a space, while a padded letter fails.
				if (p_text.length() == 1) {
					return Character.valueOf(p_text.charAt(0));
				}
			} else if (p_type == byte.class || p_type == Byte.class) {
				// Numbers follow the wrapper's valueOf: 08 reads as 8 for int, while 1.5 for int
				// or 300 for byte throws NumberFormatException, which is caught below.
				return Byte.valueOf(text);
			} else if (p_type == short.class || p_type == Short.class) {
				return Short.valueOf(text);
			} else if (p_type == int.class || p_type == Integer.class) {
				return Integer.valueOf(text);
			} else if (p_type == long.class || p_type == Long.class) {
				return Long.valueOf(text);
			} else if (p_type == float.class || p_type == Float.class) {
				return Float.valueOf(text);
			} else if (p_type == double.class || p_type == Double.class) {
				return Double.valueOf(text);
			} else if (p_type.isEnum()) {
				// An exact name match is tried first so that constants differing only in case
				// still resolve exactly; a case-insensitive pass follows, so red finds RED.
				for (Object constant : p_type.getEnumConstants()) {
					if (((Enum<?>) constant).name().equals(text)) {
						return constant;
					}
				}
				for (Object constant : p_type.getEnumConstants()) {
					if (((Enum<?>) constant).name().equalsIgnoreCase(text)) {
						return constant;
					}
				}
			} else {
				throw new XmlSerializeException("类型 " + p_type.getName() + " 不是简单类型，不能由字符串转换。");
			}
		} catch (NumberFormatException e) {
			throw new XmlSerializeException("无法将“" + p_text + "”转换为 " + p_type.getName() + "。", e);
		}
		// Reached when a boolean, char or enum text matched nothing.
		throw new XmlSerializeException("无法将“" + p_text + "”转换为 " + p_type.getName() + "。");
	}

	/** 用无参构造函数（可为私有）创建对象。 */
	private static Object newInstance(Class<?> p_type) {
		try {
			// getDeclaredConstructor with setAccessible lets a private no-arg constructor work; a
			// missing constructor or one that throws is wrapped.
			Constructor<?> constructor = p_type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new XmlSerializeException("无法创建 " + p_type.getName() + " 的实例，该类型须有无参构造函数。请参考："
					+ e.getMessage(), e);
		}
	}

	private static Object getFieldValue(Field p_field, Object p_object) {
		try {
			// Access is opened on every call so that private and inherited fields can be read.
			p_field.setAccessible(true);
			return p_field.get(p_object);
		} catch (Exception e) {
			throw new XmlSerializeException("无法读取字段 " + p_field.getName() + " 的值。请参考：" + e.getMessage(), e);
		}
	}

	private static void setFieldValue(Field p_field, Object p_object, Object p_value) {
		try {
			p_field.setAccessible(true);
			p_field.set(p_object, p_value);
		} catch (Exception e) {
			throw new XmlSerializeException("无法为字段 " + p_field.getName() + " 赋值。请参考：" + e.getMessage(), e);
		}
	}
}
