/*
 * Lets an object write itself to, and read itself back from, StAX streams.
 */
package dorvizo.pi3000.framework.xml;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public interface IXmlSerializable {
	void writeXml(XMLStreamWriter writer);
	void readXml(XMLStreamReader reader);
}
