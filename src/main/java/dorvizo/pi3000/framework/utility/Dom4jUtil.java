/*
 * Singleton XML helper built on dom4j. Strings are parsed with external entities and external DTD
 * loading turned off, and single element values can be set. Documents are written back to text
 * without the XML declaration. Parse or update failures come back as null rather than as
 * exceptions.
 */
package dorvizo.pi3000.framework.utility;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class Dom4jUtil {

  /**
   * Created eagerly and holds no state, so one shared instance serves every caller.
   */
  private static Dom4jUtil instance = new Dom4jUtil();

  private Dom4jUtil() {

  }

  public static Dom4jUtil getInstance() {
    return instance;
  }

  /**
   * 解析xml字符串，不加载外部实体
   */
  private static Document parseXml(String p_xml) throws DocumentException {
    // Turns off general and parameter external entities and external DTD loading.
    SAXReader reader = new SAXReader();
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (SAXException e) {
      // 解析器不支持时沿用默认设置
    }
    return reader.read(new StringReader(p_xml));
  }

  //------------------------------------ element属性操作 ---------------------------
  /**
   * 返回传入参数和形式语法为: &lt;name&gt;value&lt;/name&gt; 的 name在传入的xml中对应的元素的值
   *
   * @param p_xml     输入的xml String
   * @param p_elementName 目标结点名称
   * @return 元素的值
   */
  @Deprecated
  public String getElementValue(String p_xml, String p_elementName) {
    // Delegates to StaxUtil, which does the lookup.
    return StaxUtil.getElementValue(p_xml, p_elementName);
  }

  /**
   *给xml中第一个名为p_elementName的结点赋值，不存在时在根元素下新增
   *
   * @param p_xml     输入的xml String
   * @param p_elementName 目标结点名称
   * @param p_value         结点的值
   * @return 替换后的XML的字符串
   */
  public String setElementValue(String p_xml, String
                                       p_elementName,String p_value) {
    if(StringUtil.isNullOrEmpty(p_xml)){
      // Null or empty input starts from a bare Root element.
      p_xml = "<Root/>";
    }
    try {
      Document doc = parseXml(p_xml);
      // The "//" XPath searches at any depth, and setText replaces the whole content of the first
      // match in document order.
      List nodes = doc.selectNodes("//" + p_elementName);

      if (nodes.size() != 0) {
        ((Node) nodes.get(0)).setText(p_value);
      }
      else {
        //在根元素下增加
        Element e=doc.getRootElement().addElement(p_elementName);
        // With no match, the new element is appended as the last child of the root.
        e.setText(p_value);
      }
      return this.transformDocToString(doc);
    }
    catch (Exception e) {
      // Any parse or XPath failure, including an element name that is not valid XPath, yields
      // null.
      return null;
    }
  }

  /**
   *根据xml转换为Document
   * @param p_xml  待获取节点的xml
   * @return Document
   */
  public Document getDocumentByXml(String p_xml){
    try {
      return parseXml(p_xml);
    }
    catch (Exception e) {
      // Returns null instead of throwing when p_xml cannot be parsed.
      return null;
    }
  }


  /**
   *
   * 把document对象转换为字符串
   * @param document Document
   * @return String
   */
  public String transformDocToString(Document document) {
    // Drops the XML declaration: everything up to and including "?>" is cut, then the text before
    // the next "<" goes too. For example, a declaration followed by a newline and <Root/> gives
    // just <Root/>. Output with no "?>" is returned unchanged.
    String xml = document.asXML();
    int startIndex = xml.indexOf("?>");

    if (startIndex > 0) {

      String s = xml.substring(startIndex + 2);

      return "<" + StringUtil.substringAfter(s, "<");
    }

    return xml;
  }

  //------------------------------------ 测试方法 ---------------------------

  public static void main(String[] args) throws Exception {
    // Demo: reads Gw, adds a new G element under the root, and prints an attribute value that
    // holds markup, which comes back escaped in the printed XML.
    String xml = "<Cls><Attrs><Gw>王五</Gw></Attrs></Cls>";
    String value = Dom4jUtil.getInstance().getElementValue(xml,"Gw");
    System.out.println(value);
    String result =  Dom4jUtil.getInstance().setElementValue(xml, "G", "王五");
    System.out.println(result);

    Document doc  = Dom4jUtil.getInstance().getDocumentByXml(xml);
    Element node = (Element)doc.getRootElement().selectSingleNode("//Gw");
    node.addAttribute("gw","<a>赵六</a>");

    System.out.println("attribute:"+node.attributeValue("gw"));
    System.out.println(Dom4jUtil.getInstance()
                           .transformDocToString(doc));
  }

}
