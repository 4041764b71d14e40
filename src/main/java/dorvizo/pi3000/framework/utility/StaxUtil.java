/*
 * StAX helpers that move a stream reader to a named start element, find an attribute's index, and
 * read the text directly inside the first element with a given name in an XML string.
 */
package dorvizo.pi3000.framework.utility;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.xml.XmlSerializeHelper;

public final class StaxUtil {

	/**
	 * Scans forward from the reader's current event, so an element already passed is not found. On
	 * true, the reader rests on that start element. Stream errors become MWRuntimeException.
	 */
	public static boolean locateElement( String p_elementName, XMLStreamReader p_reader ) {
		boolean flag = false;

		try {
			int event = p_reader.getEventType( );

			while ( event != XMLStreamConstants.END_DOCUMENT ) {
				if ( ( event == XMLStreamConstants.START_ELEMENT )
						&& ( p_reader.getLocalName( ).equals( p_elementName ) ) ) {
					flag = true;

					break;
				}

				event = p_reader.next( );
			}
		} catch ( Exception ex ) {
			throw new MWRuntimeException( "执行locateElement出错", ex );
		}

		return flag;
	}

	/**
	 * Compares against QName.toString(), so a namespaced attribute matches only in its
	 * "{uri}local" form. Returns -1 when the attribute is absent.
	 */
	public static int getAttributePosition( String attrName, XMLStreamReader p_reader ) {
		for ( int i = 0; i < p_reader.getAttributeCount( ); i++ ) {
			if ( attrName.equals( p_reader.getAttributeName( i ).toString( ) ) ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 获取<Test>T</Test>的字符值
	 */
	public static String getElementValue( String p_xml, String p_elementName ) {
		if ( StringUtil.isNullOrEmpty( p_xml ) )
			return null;
		if ( StringUtil.isNullOrEmpty( p_elementName ) ) {
			return null;
		}
		// Returns null early when the name first appears at index 0 or not at all. In
		// "<Root><Test>T</Test></Root>", "Test" is at 7, so parsing goes on.
		if ( p_xml.indexOf( p_elementName ) <= 0 ) {
			return null;
		}
		XMLInputFactory factory = XmlSerializeHelper.createXMLInputFactory( );
		StringReader sr = new StringReader( p_xml );
		XMLStreamReader reader = null;
		try {
			reader = factory.createXMLStreamReader( sr );
			if ( !locateElement( p_elementName, reader ) ) {
				return null;
			}
			// Moves to the event after the start tag. If that event is not text (an empty element,
			// or a child tag first), getText throws and the catch returns null.
			reader.next( );
			return reader.getText( );
		} catch ( Exception ex ) {
			return null;
		} finally {
			if ( reader != null ) {
				try {
					reader.close( );
				} catch ( XMLStreamException e ) {
				}
			}
			sr.close( );
		}
	}

	public static void main( String[] args ) {
		String xml = "<Root><Test>T</Test></Root>";
		System.out.println( getElementValue( xml, "Test" ) );
		System.out.println( Dom4jUtil.getInstance( ).getElementValue( xml, "Test" ) );
	}

}
