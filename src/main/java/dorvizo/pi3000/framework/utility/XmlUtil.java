/*
 * Parses XML strings into DOM documents with external entities and external DTD loading turned
 * off, reads or sets the text of the first element with a given tag, runs XPath selections and
 * removals, and serializes documents back to strings. Every parsing method builds its own factory
 * through newDocumentBuilderFactory, so no parser objects are shared between calls.
 * setElementValue parses, edits and then hands the document to transformDocToString, so its output
 * follows that method's charset and its stripping of the XML declaration.
 */
package dorvizo.pi3000.framework.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {
	
	/**
	 * The class has no other fields, so this one eagerly built instance carries no state between
	 * calls.
	 */
	private static XmlUtil instance = new XmlUtil();

	/**
	 * Private so that callers go through getInstance.
	 */
	private XmlUtil() {

	}

	public static XmlUtil getInstance() {
		return instance;
	}

	/**
	 * 创建不解析外部实体的DocumentBuilderFactory
	 */
	private DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		// If the JAXP implementation does not support one of these features, setFeature throws
		// ParserConfigurationException, which then surfaces from every parsing method below.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Entity references are left as reference nodes in the tree rather than replaced by their
		// expansion.
		factory.setExpandEntityReferences(false);
		return factory;
	}

	/**
	 * 根据元素名获取XML中第一个该元素的内容值
	 * 
	 * @param p_xml
	 * @param p_elementName
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public String getElementValue(String p_xml, String p_elementName) 
			throws ParserConfigurationException, SAXException, IOException {
		
		// The parser reads the string's characters, whatever encoding the declaration names.
		InputSource bis = new InputSource(new StringReader(p_xml));
		DocumentBuilderFactory factory = newDocumentBuilderFactory();
		DocumentBuilder builder;
		Document document = null;
		// Each catch rethrows the same exception, so the caller sees the parser's error unchanged.
		try {
			builder = factory.newDocumentBuilder();
			document = builder.parse(bis);
		} catch (ParserConfigurationException parserException) {
			throw parserException;
		} catch (SAXException saxException) {
			throw saxException;
		} catch (IOException ioException) {
			throw ioException;
		}

		// getElementsByTagName searches the whole tree, root included, in document order.
		// getTextContent then joins the text of every descendant, so for <a><b>x<c>y</c></b></a>
		// and the name "b" the result is "xy". No match returns null.
		NodeList nodeList = document.getElementsByTagName(p_elementName);
		if (nodeList.getLength() > 0)
			return nodeList.item(0).getTextContent();
		else
			return null;
	}

	/**
	 * 根据XML字符串创建Document对象，用utf-8解析报文。
	 * 
	 * @param p_xml
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public Document getDocumentByXml(String p_xml) 
			throws ParserConfigurationException, SAXException, IOException {
		
		// Here the parser reads bytes, so an encoding named in the XML declaration decides how
		// they are decoded. With no declaration, or with a UTF-8 one, the text comes through as
		// written.
		ByteArrayInputStream bis=new ByteArrayInputStream(p_xml.getBytes("utf-8"));
		DocumentBuilderFactory factory = newDocumentBuilderFactory();
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			return builder.parse(bis);
		} catch(ParserConfigurationException parserException){
			throw parserException;
		}catch (SAXException saxException) {
			throw saxException;
		} catch (IOException ioException) {
			throw ioException;
		}
	}

	public String setElementValue(String p_xml, String p_elementName, String p_value) 
			throws ParserConfigurationException, SAXException, IOException, TransformerException {
		
		// Null or empty input starts from an empty Root document, so the new element lands under
		// Root.
		if(StringUtil.isNullOrEmpty(p_xml)){
			p_xml = "<Root/>";
		}
		InputSource bis = new InputSource(new StringReader(p_xml));
		DocumentBuilderFactory factory = newDocumentBuilderFactory();
		DocumentBuilder builder;
		Document document = null;
		
		try {
			builder = factory.newDocumentBuilder();
			document = builder.parse(bis);
		} catch (ParserConfigurationException parserException) {
			throw parserException;
		} catch (SAXException saxException) {
			throw saxException;
		} catch (IOException ioException) {
			throw ioException;
		}

		// Only the first match in document order is changed, and setTextContent replaces all of
		// its children with one text node. With no match, the element is appended as the last
		// child of the root. For example, setElementValue("", "Name", "x") yields
		// "<Root><Name>x</Name></Root>".
		NodeList nodeList = document.getElementsByTagName(p_elementName);
		if (nodeList.getLength() > 0) {
			nodeList.item(0).setTextContent(p_value);
		} else {
			Element element = document.createElement(p_elementName);
			element.setTextContent(p_value);
			document.getDocumentElement().appendChild(element);
		}
		// The result is the transformed document with the XML declaration stripped, not the original text.
		return transformDocToString(document);
	}
	
	/**
	 * Compiles the expression on each call and returns the first matching node in document order.
	 * No match gives null, because item(0) of an empty list is null. Any exception, such as a
	 * syntax error or an expression that does not yield nodes, also gives null.
	 */
	public Node selectSingleNode(Document p_doc, String xpathExpression) {
		try {
			XPathFactory pathFactory = XPathFactory.newInstance();
			XPath path = pathFactory.newXPath();
			XPathExpression pathExpression = path.compile(xpathExpression);
			Object value = pathExpression.evaluate(p_doc, XPathConstants.NODESET);
			if(value == null) return null;
			NodeList list = (NodeList) value;
			return list.item(0);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Same evaluation as selectSingleNode, but returns the whole list. On any exception it returns
	 * null, so callers must check the result before use.
	 */
	public NodeList selectNodes(Document p_doc, String xpathExpression) {
		NodeList list = null;
		try {
			XPathFactory pathFactory = XPathFactory.newInstance();
			XPath path = pathFactory.newXPath();
			XPathExpression pathExpression = path.compile(xpathExpression);
			Object value = pathExpression.evaluate(p_doc, XPathConstants.NODESET);
			list = (NodeList) value;
			return list; 
		} catch (Exception e) {
			return list;
		}
	}
	
	/**
	 * Each matched node is detached from its own parent, and its whole subtree goes with it.
	 */
	public void removeNodes(Document p_doc, String xpathExpression) {
		 NodeList nodeList = selectNodes(p_doc,xpathExpression);
		 for (int i = 0; i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			n.getParentNode().removeChild(n);
		}
	}
	
	/**
	 * A transformer created without a stylesheet copies the tree unchanged, so this step only
	 * serializes the document.
	 */
	public String transformDocToString(Document document) throws TransformerException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Result result = new StreamResult(bos);
		Source xmlSource = new DOMSource(document);
		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		try {
			Transformer transformer = transformerFactory.newTransformer();
			// Written as GB2312 and decoded below with the same charset.
			transformer.setOutputProperty(OutputKeys.ENCODING, "GB2312");
			transformer.transform(xmlSource, result);
		} catch (TransformerException transformException) {
			throw transformException;
		}

		String text = bos.toString(Charset.forName("GB2312"));
        // The declaration begins at index 0, so its closing "?>" is found after that point. For
        // "<?xml version="1.0" encoding="GB2312"?><Root/>" the result is "<Root/>". If no "?>" is
        // found, the text is returned whole.
        int startIndex = text.indexOf("?>");
        if (startIndex > 0)
            return text.substring(startIndex + 2);
        else
            return text;
	}
}
