/*
 * Holds one name/value pair read from a param XML element. Both strings are filled through the XML
 * attribute annotations and exposed read-only, with no setters.
 */
package dorvizo.pi3000.framework.extension;

import dorvizo.pi3000.framework.xml.XmlAttribute;
import dorvizo.pi3000.framework.xml.XmlElement;
import dorvizo.pi3000.framework.xml.XmlSerializable;

/**
 * 扩展实现的参数：&lt;param name="字段名" value="值"/&gt;，创建扩展实现对象后注入到同名字段。
 */
@XmlSerializable
@XmlElement(name = "param")
public class ExtensionImplParam {

	@XmlAttribute(name = "name")
	private String name;
	@XmlAttribute(name = "value")
	private String value;

	/**
	 * 参数名，即扩展实现类中的字段名。
	 */
	public String getName() {
		return name;
	}

	/**
	 * 参数值的字符串形式。
	 */
	public String getValue() {
		return value;
	}
}
