/*
 * StAX filter that drops whitespace-only text, comments and processing instructions but always
 * keeps CDATA, even when blank. For example, a text event "  " is skipped, while a CDATA "  "
 * passes.
 */
package dorvizo.pi3000.framework.xml;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;

public class XmlSerializeStreamFilter implements StreamFilter {
	public boolean accept(XMLStreamReader reader) {
		if ((reader.getEventType() != XMLStreamReader.SPACE 
			&& reader.getEventType() != XMLStreamReader.PROCESSING_INSTRUCTION
			&& reader.getEventType() != XMLStreamReader.COMMENT 
			&& !reader.isWhiteSpace()) || reader.getEventType() == XMLStreamReader.CDATA) {
			return true;
		}
		return false;
	}
}
