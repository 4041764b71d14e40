/*
 * Holds application configuration parsed from a required config.xml in the platform config
 * directory and an optional config.xml in the project directory, and keeps three caches: string
 * key/values from appSettings entry elements, name-to-class registrations from configSections
 * section elements, and objects deserialized from the other children of the root element.
 * refresh() empties the caches, re-parses both files into DOM documents, and loads the system
 * document before the extension one, so for a repeated key the extension value wins; two property
 * files are then read on top. Each mutator changes a DOM node and the matching cache entry
 * together, then saveConfigInfo rewrites both DOMs to their files. Node lookups search the
 * extension DOM before the system DOM, and new nodes go into the extension DOM when it exists.
 * refresh(String) replaces the system file with supplied XML and records success or failure in
 * flags instead of throwing.
 */
package dorvizo.pi3000.framework.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xml.IXmlSerializable;
import dorvizo.pi3000.framework.xml.XmlSerializable;
import dorvizo.pi3000.framework.xml.XmlSerializeHelper;
import dorvizo.pi3000.framework.xml.XmlSerializeStreamFilter;
import dorvizo.pi3000.framework.xml.XmlSerializer;

import org.dom4j.DocumentException;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 使用XML对配置信息实现存储和加载的配置信息类型。
 */
public class XmlConfiguration implements IConfiguration 
{
	
	// 存储键值对
	private Map<String,String> keyValues;
	// 存储自定义类型
	private Map<String,Class> customTypes;
	// 存储自定义类型的实例对象
	private List<Object> customObjects;
	// 系统配置信息的DOM
	private DOMDocument systemConfigDOM;
	// 扩展配置信息的DOM
	private DOMDocument extendConfigDOM;
	// 系统配置文件
	private File systemConfigFile;
	// 扩展配置文件
	private File extendConfigFile;
	/**
	 * Set only by refresh(String): true once the supplied XML has been parsed, written and
	 * reloaded, and false after any exception there. A plain refresh() never changes it.
	 */
	private boolean isConfiged=false;
	/**
	 * Holds the toString of the exception from the last failed refresh(String). It stays empty
	 * until such a failure, and a later success does not reset it.
	 */
	private String failReason="";
	
	//#region 私有方法
	
	/**
	 * 创建用于读取配置信息的SAXReader，不加载外部实体和外部DTD。
	 * @return SAXReader对象。
	 */
	private static SAXReader createSAXReader()
	{
		SAXReader sr = new SAXReader();
		// With this factory the reader builds DOMDocument and DOMElement nodes, which every cast
		// to DOMDocument and DOMElement in this class relies on.
		sr.setDocumentFactory(new DOMDocumentFactory());
		try {
			// These three features stop expansion of external general and parameter entities and
			// the loading of external DTDs. A parser that rejects a feature throws SAXException,
			// which is rethrown with its cause.
			sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new ConfigurationException("创建XML读取器失败，请参考："
					+ e.getMessage(), e);
		}
		return sr;
	}
	
	/**
	 * 读取配置文件。
	 */
	private void readConfigFile()
	{
		// The file name is appended to the directory string without a separator, so getConfigDir
		// must already end with one.
		systemConfigFile = new File(Platform.getPlatform().getConfigDir() +
                "config.xml");
		// A missing system file aborts loading. A missing extension file is allowed and is checked
		// separately below.
		if (!systemConfigFile.exists())
            throw new ConfigurationException(String.format(
                    "加载系统配置文件失败：没有在路径[%1$s]找到文件[%2$s]。",
                    Platform.getPlatform().getConfigDir(),
                    "config.xml"));
		
		try {
            SAXReader sr = createSAXReader();
            // Any parse or IO failure becomes a ConfigurationException that carries only the
            // original message.
            systemConfigDOM=(DOMDocument)sr.read(
                    systemConfigFile);
        } catch (Exception e) {
            throw new ConfigurationException("加载系统配置文件config.xml失败。请参考："
                    + e.getMessage());
        }
		extendConfigFile = new File(Platform.getPlatform().getProjectDir() +
                "config.xml");
		
		// When the project file is absent, extendConfigDOM stays null, and every "extension first,
		// else system" branch below tests for that.
		if (!extendConfigFile.exists())
            return;
		
		try {
            SAXReader sr = createSAXReader();
            extendConfigDOM = (DOMDocument) sr.read(
                    extendConfigFile);
        } catch (Exception e) {
            throw new ConfigurationException("加载扩展配置文件config.xml失败。请参考："
                    + e.getMessage());
        }
	}
	
	/**
	 * 加载自定义类型的配置信息。
	 * @param p_customType 自定义类型。
	 * @param p_xmlString 用XmlSerializable标记的配置信息类型，一般为XML节点对应的XML格式的字符串；
	 * 或实现了IXmlSerializable接口的类型，一般为该类型的序列化后的字符串。
	 */
	private void loadCustomObject(Class p_customType,String p_xmlNodeName,String p_xmlString)
	{
		// A child element whose name has no registered section arrives here with a null type and
		// is skipped without error.
		if (p_customType == null)
			return;
		Object customObject=null;
		try {

            // The type needs an accessible no-argument constructor. A failure here is caught at
            // the end of the method and wrapped together with the node name.
            customObject = p_customType.newInstance();
            //实现IXmlSerializable
            if (XmlSerializeHelper.isInterface(p_customType,IXmlSerializable.class)) {
                if (customObject != null) {
                    XMLInputFactory xmlInputFactory = XmlSerializeHelper.createXMLInputFactory();
                    StringReader stringReader = new StringReader(p_xmlString);
                    // The serialized element text is read through XmlSerializeStreamFilter. next()
                    // moves the reader to the first event the filter lets through, and readXml
                    // takes over from that position.
                    XMLStreamReader xmlReader = xmlInputFactory.createFilteredReader(xmlInputFactory.createXMLStreamReader(stringReader)
                    ,new XmlSerializeStreamFilter());
                    try
                    {
                    	//获取当前节点
                    	if(xmlReader.hasNext())
                    	{
                    		xmlReader.next();
                    		((IXmlSerializable) customObject).readXml(xmlReader);
                    	}
                    	
                    }
                    finally
                    {
                    	// These close calls run even when readXml throws, and the exception then
                    	// reaches the outer catch.
                    	stringReader.close();
                    	xmlReader.close();
                    }
                }
            } else {
                if (p_customType.isAnnotationPresent(XmlSerializable.class)) {
                    // For annotated types the deserializer's result replaces the instance created
                    // by newInstance above.
                    customObject = XmlSerializer.deserialize(p_xmlString, p_customType);
                } else {
                    // This is thrown inside the try, so the catch below rewraps it with the node
                    // name.
                    throw new ConfigurationException("无法对配置信息进行反序列化，因为该类型没有实现IXmlSerializable接口或标记为XmlSerializable。");
                }
            }
        } catch (Exception e) {
            throw new ConfigurationException("加载自定义对象["
                    + p_xmlNodeName + "]信息时失败，请参考：" + e.getMessage());
        }
		
		// Objects of mergeable classes are folded into an earlier object of the same class.
		// Because the system file loads first, an extension section merges into the system one.
		// Other objects are appended, so two nodes of one non-mergeable class give two list
		// entries.
		if(customObject!=null)
		{
			//实现 IConfiguraitonMergeable,合并
			if(XmlSerializeHelper.isInterface(customObject.getClass(), IConfiguraitonMergeable.class))
			{
				mergeCustomObject(customObject);
			}
			else
				customObjects.add(customObject);
		}
	}
	
	/**
	 * 合并自定义对象
	 * @param p_customObject 自定义对象
	 */
	public void mergeCustomObject(Object p_customObject)
	{
		// Only an exact class match counts, and the first match absorbs the new object. The cast
		// holds because the existing object has the same class as the mergeable argument.
		for(Object existObject:customObjects)
		{
			if(existObject.getClass().equals(p_customObject.getClass()))
			{
				((IConfiguraitonMergeable) existObject).merge(p_customObject);
				//合并后，跳出
				return;
			}
		}
		//没有找到存在的对象，直接添加到集合
		customObjects.add(p_customObject);
	}
	
	/**
	 * 加载一个DOM中的配置信息。
	 * @param p_doc DOM对象。
	 */
	private void loadConfigInfo(DOMDocument p_doc)
	{
		DOMElement rootElement=(DOMElement)p_doc.getDocumentElement();
		//#region 加载键值
		
		DOMElement keyValueGroupElement=(DOMElement)rootElement.selectSingleNode("appSettings");
		if(keyValueGroupElement!=null)
		{
			//appSettings节点下的所有entry节点
			NodeList keyValueNodeList=keyValueGroupElement.getElementsByTagName("entry");
			for (int i = 0; i < keyValueNodeList.getLength(); i++) {
                if (keyValueNodeList.item(i) instanceof DOMElement) {
                    DOMElement keyValueNode = (DOMElement) keyValueNodeList.item(i);
                    String key = keyValueNode.getAttribute("key");
                    String value = keyValueNode.getAttribute("value");

                    // Entries with an empty key are skipped. A later entry with the same key
                    // overwrites the value but keeps the key's original position in the
                    // LinkedHashMap.
                    if (key != null && !key.equals(""))
                        keyValues.put(key, value);
                }
            }
		}
		
		//#region 加载自定义类型
		
		DOMElement customTypeGroupElement=(DOMElement)rootElement.selectSingleNode("configSections");
		if(customTypeGroupElement!=null)
		{
			//configSections节点下的所有section节点
			NodeList customTypeNodeList=customTypeGroupElement.getElementsByTagName("section");
			for (int i = 0; i < customTypeNodeList.getLength(); i++) {
                if (customTypeNodeList.item(i) instanceof DOMElement) {
                    DOMElement customTypeNode = (DOMElement) customTypeNodeList.item(i);
                    String name = customTypeNode.getAttribute("name");
                    String type = customTypeNode.getAttribute("type");
                    if (name != null && !name.equals("")) {
                        Class customClass = null;
                        try {
                            // The class is resolved through the thread's context class loader. One
                            // unknown type aborts the whole load.
                            customClass = Thread.currentThread().getContextClassLoader().loadClass(type);
                        } catch (ClassNotFoundException e) {
                            throw new ConfigurationException("加载自定义类型["
                                    + name + "]时失败,请参考：" + e.getMessage());
                        }
                        // A section with the same name in the extension document replaces the
                        // class registered by the system document.
                        customTypes.put(name, customClass);
                    }
                }
            }
		}	
		
		//#region 加载自定义对象
		
		NodeList customObjectList=rootElement.getChildNodes();
		for (int i = 0; i < customObjectList.getLength(); i++) {
            if (customObjectList.item(i) instanceof DOMElement) {
                DOMElement customObjectNode = (DOMElement) customObjectList.item(i);
                if (customObjectNode.getName().equals(
                        "configSections") || customObjectNode.getName().equals(
                        "appSettings"))
                    continue;
                Class customType = customTypes.get(customObjectNode.getName());

                // asXML includes the element's own tag, so the deserializer receives the complete
                // object element.
                loadCustomObject(customType, customObjectNode.getName(), customObjectNode.asXML());
            }
        }
	}
	
	 /// <summary>
    /// 加载所有配置信息。
    /// </summary>
    private void loadConfigInfo()
    {
        // Order matters: system first, then extension, so extension keys override system keys and
        // extension objects merge into system objects.
        this.loadConfigInfo(this.systemConfigDOM);
        if (this.extendConfigDOM != null)
            this.loadConfigInfo(this.extendConfigDOM);
		//从file中加载配置信息
		String serviceType = getValue("serviceType");
		// Both files are read in this order, so a key in the second file overrides the same key
		// from the first file and from the XML.
		File[] fs = { new File(Platform.FILE_PROJECTCONFIG), new File(Platform.FILE_NODECONFING) }; 
		for (File f : fs)
		{
			if (!f.exists())	continue;
			Properties p = new Properties();
			try
			{
				p.load(new FileInputStream(f));
				for (Map.Entry<Object, Object> entry : p.entrySet())
				{
					String key = (String)entry.getKey();
					String value = (String)entry.getValue();
					// Empty property values are skipped, so a property file cannot blank out a
					// value from the XML.
					if (!StringUtil.isNullOrEmpty(value))
					{
						//以服务类型为前缀的配置项，去掉前缀后保存，用于区分不同服务的相同配置项
						if (StringUtil.isNullOrEmpty(serviceType))
							keyValues.put(key, value);
						else if (key.startsWith(serviceType))
						{
							// With serviceType "web", the key "web.port" is stored as "port"
							// through substringAfter on "web.". This lets a service-specific value
							// replace the shared "port" entry, depending on load order.
							keyValues.put(StringUtil.substringAfter(key, serviceType+"."), value);
						}
						else
							keyValues.put(key, value);
					}
				}
			}
			catch (Exception e)
			{
				// Any failure while reading a file, including a cast or parse error, ends loading
				// with this exception, which carries only the file path.
				throw new MWRuntimeException("加载 "+f.getAbsolutePath()+" 文件异常,平台启动失败!");
			}
		}
    }
 
	/**
	 * 获取键值对形式的键信息所在的节点。
	 * @param p_doc DOM对象。
	 * @param p_key 键名。
	 * @return 键值对形式的键信息所在的节点。如果没有找到则返回null。
	 */
	private DOMElement getKeyElement(DOMDocument p_doc,String p_key)
	{
		//rootElement为dom中的configuration节点
		DOMElement rootElement=(DOMElement)p_doc.getDocumentElement();
		
		// Returns the first entry, in document order, whose key attribute equals p_key exactly.
		DOMElement keyValueGroupElement=(DOMElement)rootElement.selectSingleNode("appSettings");
		if(keyValueGroupElement!=null)
		{
			NodeList keyValueNodeList=keyValueGroupElement.getElementsByTagName("entry");
			
			for(int i=0;i<keyValueNodeList.getLength();i++)
			{
				//每个entry节点
				if (keyValueNodeList.item(i) instanceof DOMElement)
				{
					DOMElement keyValueNode=(DOMElement) keyValueNodeList.item(i);
					String key=keyValueNode.getAttribute("key");
					
					if(key!=null&&key.equals(p_key))
					{
						return keyValueNode;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取键值对形式的键信息所在的节点。
	 * @param p_key 键名。
	 * @return 键值对形式的键信息所在的节点。如果没有找到则返回null。
	 */
	private DOMElement getKeyElement(String p_key)
	{
		DOMElement result=null;
		// The extension document is searched first. A key that exists only in the system file is
		// therefore found and edited there, even when an extension file exists.
		if(this.extendConfigDOM!=null)
		{
			//存在扩充的配置节点
			result=getKeyElement(this.extendConfigDOM,p_key);
			if(result!=null)
				return result;
		}
		return getKeyElement(this.systemConfigDOM,p_key);
	}
	
	/**
	 * 添加键值对形式的键信息所在的节点。
	 * @param p_doc DOM对象。
	 * @param p_key 键名。
	 * @param p_value 键值。
	 */
	private void addKeyValueElement(DOMDocument p_doc,String p_key,String p_value)
	{
		DOMElement rootElement=(DOMElement)p_doc.getDocumentElement();
		DOMElement keyValueGroupElement=(DOMElement)rootElement.selectSingleNode("appSettings");
		
		// When the root has no appSettings element, one is created and appended at the end of the
		// root.
		if(keyValueGroupElement==null)
		{
			keyValueGroupElement=new DOMElement("appSettings");
			rootElement.appendChild(keyValueGroupElement);
			//configuration节点下不存在appSettings，则，新建，并添加
		}
		
		DOMElement keyValueElement=new DOMElement("entry");
		keyValueElement.setAttribute("key", p_key);
		keyValueElement.setAttribute("value", p_value);
		
		keyValueGroupElement.appendChild(keyValueElement);
	}
	
	/**
	 * 添加键值对形式的键信息所在的节点。
	 * @param p_key 键名。
	 * @param p_value 键值。
	 */
	private void addKeyValueElement(String p_key,String p_value)
	{
		// New keys go only into the extension document when it exists, which leaves the system
		// file's entries unchanged.
		if(this.extendConfigDOM!=null)
		{
			addKeyValueElement(this.extendConfigDOM,p_key,p_value);
		}
		else
		{
			addKeyValueElement(this.systemConfigDOM,p_key,p_value);
		}
	}
	
	/**
	 * 获取自定义类型所在的节点。
	 * @param p_doc DOM对象。
	 * @param p_name 类型名称。
	 * @return 自定义类型所在的节点，如果没有找到则返回null。
	 */
	private DOMElement getCustomTypeElement(DOMDocument p_doc,String p_name)
	{
		DOMElement rootElement=(DOMElement)p_doc.getDocumentElement();
		
		// Same search pattern as getKeyElement, matching section elements by their name attribute.
		DOMElement customTypeGroupElement=(DOMElement)rootElement.selectSingleNode("configSections");
		if(customTypeGroupElement!=null)
		{
			NodeList customTypeNodeList=customTypeGroupElement.getElementsByTagName("section");
			
			for(int i=0;i<customTypeNodeList.getLength();i++)
			{
				if(customTypeNodeList.item(i) instanceof DOMElement)
				{
					DOMElement customTypeNode=(DOMElement)customTypeNodeList.item(i);
					String name=customTypeNode.getAttribute("name");
					
					if(name!=null&&name.equals(p_name))
					{
						return customTypeNode;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取自定义类型所在的节点。
	 * @param p_name 类型名称。
	 * @return 自定义类型所在的节点，如果没有找到则返回null。
	 */
	private DOMElement getCustomTypeElement(String p_name)
	{
		DOMElement result=null;
		if(this.extendConfigDOM!=null)
		{
			result=getCustomTypeElement(this.extendConfigDOM,p_name);
			if(result!=null)
				return result;
		}
		
		return getCustomTypeElement(this.systemConfigDOM,p_name);
	}
	
	/**
	 * 添加自定义类型。
	 * @param p_doc DOM对象。
	 * @param p_name 类型名称。
	 * @param p_customType 类型。
	 */
	private void addCustomTypeElement(DOMDocument p_doc,String p_name,Class p_customType)
	{
		DOMElement rootElement=(DOMElement)p_doc.getDocumentElement();
		DOMElement customTypeGroupElement=(DOMElement)rootElement.selectSingleNode("configSections");
		
		// A missing configSections element is created at the end of the root. Only the class name
		// is stored, and loadConfigInfo resolves it back through the context class loader.
		if(customTypeGroupElement==null)
		{
			customTypeGroupElement=new DOMElement("configSections");
			rootElement.appendChild(customTypeGroupElement);
			//configuration节点下不存在configSections，则，新建，并添加
		}
		
		DOMElement customTypeElement=new DOMElement("section");
		customTypeElement.setAttribute("name", p_name);
		customTypeElement.setAttribute("type", p_customType.getName());
		
		customTypeGroupElement.appendChild(customTypeElement);
	}
	
	/**
	 * 添加自定义类型。
	 * @param p_name 类型名称。
	 * @param p_customType 类型。
	 */
	private void addCustomTypeElement(String p_name,Class p_customType)
	{
		// Like addKeyValueElement, new sections go into the extension document when it exists.
		if(this.extendConfigDOM!=null)
		{
			addCustomTypeElement(this.extendConfigDOM,p_name,p_customType);
		}
		else
		{
			addCustomTypeElement(this.systemConfigDOM,p_name,p_customType);
		}
	}
	
	/**
	 * 获取自定义对象节点。
	 * @param p_doc DOM对象。
	 * @param p_class 对象的类型。
	 * @return 自定义对象节点。如果没找到返回null。
	 */
	private DOMElement getCustomObjectElement(DOMDocument p_doc,Class p_class)
	{
		DOMElement rootElement=(DOMElement)p_doc.getDocumentElement();
		
		NodeList customObjectList=rootElement.getChildNodes();
		
		for(int i=0;i<customObjectList.getLength();i++)
		{
			if(customObjectList.item(i) instanceof DOMElement)
			{
				DOMElement customObjectNode=(DOMElement)customObjectList.item(i);
				
				if(customObjectNode.getName().equals("configSections")
						||customObjectNode.getName().equals("appSettings"))
					continue;
				//获取该对象的类型
				Class customType=customTypes.get(customObjectNode.getName());
				// The comparison is class identity. If several elements map to the same class, the
				// first in document order is returned.
				if(customType==p_class)
					return customObjectNode;
			}
		}
		return null;
	}
	
	/**
	 * 获取自定义对象节点。
	 * @param p_class 对象的类型。
	 * @return 自定义对象节点。如果没找到返回null。
	 */
	private DOMElement getCustomObjectElement(Class p_class)
	{
		DOMElement result=null;
		
		// Extension first, then system, matching the lookup order of the other getters.
		if(this.extendConfigDOM!=null)
		{
			result=getCustomObjectElement(this.extendConfigDOM,p_class);
			if(result!=null)
				return result;
		}
		
		return getCustomObjectElement(this.systemConfigDOM,p_class);
	}
	
	/**
	 * 添加自定义对象。
	 * @param p_doc DOM对象。
	 * @param p_customObject 自定义对象。
	 */
	private void addCustomObjectElement(DOMDocument p_doc, Object p_customObject) {
        DOMElement rootElement = (DOMElement) p_doc.getDocumentElement();
        Class customType = p_customObject.getClass();
        // The object is written through StAX into a string, the string is parsed back into a
        // separate DOM, and that DOM's root element is appended under this document's root.
        XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
        StringWriter stringWriter = new StringWriter();
        XMLStreamWriter xmlWriter = null;
        StringReader stringReader = null;
        try {
            try {
                xmlWriter = xmlOutputFactory.createXMLStreamWriter(stringWriter);

                if (XmlSerializeHelper.isInterface(customType, IXmlSerializable.class)) {
                    ((IXmlSerializable) p_customObject).writeXml(xmlWriter);
                } else {
                    // A type that neither implements the interface nor carries the annotation
                    // writes nothing, so the string parsed below is empty.
                    if (customType.isAnnotationPresent(XmlSerializable.class)) {

                        XmlSerializer.serialize(p_customObject, xmlWriter);
                    }
                }
                xmlWriter.flush();

                String serializingStringResult = stringWriter.toString();
                stringReader = new StringReader(serializingStringResult);
                SAXReader sr = createSAXReader();
                DOMDocument customObjectDOM = (DOMDocument) sr.read(stringReader);
                rootElement.appendChild(customObjectDOM.getDocumentElement());
            } catch (XMLStreamException e1) {
                throw new ConfigurationException(String.format(
                        "添加自定义配置对象[%1$s]时发生异常，请参考：%2$s",
                        p_customObject.toString(), e1.getMessage()), e1);
            } catch (DocumentException e2) {
                throw new ConfigurationException(String.format(
                        "添加自定义配置对象[%1$s]过程中，读取对象的序列化字符串形成DOM时发生异常，请参考：%2$s",
                        p_customObject.toString(), e2.getMessage()), e2);
            }
        } finally {
            // An exception thrown from this cleanup replaces any exception already propagating
            // from the try block.
            try {
                if (xmlWriter != null)
                    xmlWriter.close();
                if (stringReader != null)
                    stringReader.close();
                if (stringWriter != null)
                    stringWriter.close();
            } catch (Exception e3) {
                throw new ConfigurationException(String.format(
                        "添加自定义配置对象[%1$s]过程中，关闭Reader和Writer时发生异常，请参考：%2$s",
                        p_customObject.toString(), e3.getMessage()), e3);
            }
        }
    }
	
	/**
	 * 添加自定义对象。
	 * @param p_customObject 自定义对象。
	 */
	private void addCustomObjectElement(Object p_customObject)
	{
		// Objects are written into the extension document when it exists, otherwise into the
		// system document.
		if(this.extendConfigDOM!=null)
		{
			addCustomObjectElement(this.extendConfigDOM,p_customObject);
		}
		else
		{
			addCustomObjectElement(this.systemConfigDOM,p_customObject);
		}
		
	}
	
	/**
	 * 将配置信息的DOM对象保存到文件中。
	 * @param p_doc DOM对象。
	 */
	private void saveConfigInfoUsingDOM(DOMDocument p_doc,File p_file) {
        //直接采用XMLWriter写入文件中
        XMLWriter writer = null;

        FileOutputStream out = null;
        // The whole file is rewritten as indented UTF-8 from the DOM, so formatting and comments
        // in the original file are replaced by the writer's output.
        OutputFormat outformat = OutputFormat.createPrettyPrint();
        outformat.setEncoding("UTF-8");
        try {
            out = new FileOutputStream(p_file);
            writer = new XMLWriter(out, outformat);

            writer.write(p_doc);
            writer.flush();
            writer.close();
            out.close();
        } catch (Exception e) {
            // Any write failure is rethrown with the message only. The finally block still
            // attempts to close both streams.
            throw new ConfigurationException("保存配置文件[config.xml]失败,请参考："
                    + e.getMessage());
        } finally {
            try {
                if (writer != null)
                    writer.close();
                if (out != null)
                    out.close();
            } catch (IOException e2) {
                throw new ConfigurationException("保存配置文件[config.xml]过程中，关闭Writer和文件时失败,请参考："
                        + e2.getMessage(), e2);
            }
        }
    }
	
	//#endregion
	
	private void initialize()
	{
		// Insertion-ordered maps keep keys in load order for getKeys. The synchronized wrappers
		// lock each single call, while the for-each loops over customObjects elsewhere take no
		// lock of their own.
		this.customObjects=Collections.synchronizedList(new ArrayList<Object>());
		this.keyValues=Collections.synchronizedMap(new LinkedHashMap<String,String>());
		this.customTypes=Collections.synchronizedMap(new LinkedHashMap<String,Class>());
	}
	
	public XmlConfiguration()
	{
		// Both DOMs stay null here, so refresh or refresh(String) must run before the getters
		// return data or the mutators touch a document.
		initialize();
	}
	
	//#region 实现IConfiguration接口
	
	/*	
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#refresh()  
	 */
	public void refresh()
	{
		// The caches are cleared before reloading so that keys deleted from the files disappear.
		// If readConfigFile then throws, the caches stay empty.
		this.keyValues.clear();
		this.customObjects.clear();
		this.customTypes.clear();
		
		systemConfigFile=null;
		extendConfigFile=null;
		systemConfigDOM=null;
		extendConfigDOM=null;
		
		// Reading comes before loading because loadConfigInfo dereferences systemConfigDOM.
		readConfigFile();
		loadConfigInfo();		
	}
	
	/*
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#getValue(java.lang.String) 
	 */
	public String getValue(String p_key)
	{
		// Returns null for a null or empty key and for an unknown key.
		if(StringUtil.isNullOrEmpty(p_key))
			return null;
		return this.keyValues.get(p_key);
	}	

	/*
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#getBooleanValue(java.lang.String) 
	 */
	public boolean getBooleanValue(String key)
	{
		return getBooleanValue(key, false);
	}
	/*
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#getBooleanValue(java.lang.String, boolean) 
	 */
	public boolean getBooleanValue(String key,boolean defaultValue)
	{
		// A missing or empty value yields defaultValue. Otherwise Boolean.parseBoolean applies, so
		// "TRUE" gives true, while "yes" or "1" give false regardless of the default.
		if (keyValues.containsKey(key))
		{
			String v = keyValues.get(key);
			if (StringUtil.isNullOrEmpty(v))
				return defaultValue;
			return Boolean.parseBoolean(v);
		}
		return defaultValue;
	}

	/*	
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#getKeys() 
	 */
	public Set<String> getKeys()
	{
		// This is the key-set view of the synchronized cache, so it reflects later changes and is
		// emptied by refresh.
		return keyValues.keySet();
	}
    
	/*
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#setValue(java.lang.String, java.lang.String)  
	 */
	public void setValue(String p_key, String p_value) 
	{
		setValue(p_key, p_value, true);
	}
	
	/*	
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#setValue(java.lang.String, java.lang.String, boolean) 
	 */
	public void setValue(String p_key,String p_value,boolean p_saveImmediately)
	{
		// A null or empty value is ignored rather than stored, so clearing a key needs removeKey.
		if(StringUtil.isNullOrEmpty(p_key)||StringUtil.isNullOrEmpty(p_value))
			return;
		DOMElement keyNode=getKeyElement(p_key);
		if(keyNode!=null)
			keyNode.setAttribute("value", p_value);
		else
			addKeyValueElement(p_key,p_value);
		
		//#region 更新缓存
		
		this.keyValues.put(p_key, p_value);
		
		//#endregion
		
		if(p_saveImmediately)
		{
			saveConfigInfo();
		}
	}
	
	/*(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#removeKey(java.lang.String)  
	 */
	public void removeKey(String p_key) 
	{
		if(StringUtil.isNullOrEmpty(p_key))
			return;
		// The DOM is searched only when the cache has the key. A key present only in a property
		// file has no entry element, so only the cache is changed, and it returns on the next
		// refresh.
		if(getValue(p_key)!=null)
		{
			DOMElement keyNode=getKeyElement(p_key);
			if(keyNode!=null)
				keyNode.getParent().remove(keyNode);
		}
		
		//#region 更新缓存
		
		this.keyValues.remove(p_key);
		
		//#endregion
		
		saveConfigInfo();
	}
	
	/*
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#addCustomType(java.lang.String, java.lang.Class)  
	 */
	public void addCustomType(String p_name, Class p_class) 
	{
		if(StringUtil.isNullOrEmpty(p_name))
			return;
		if(p_class==null)
			return;
		// Only classes that the serializers can handle are registered. An existing section keeps
		// its place and receives the new type name, otherwise a new section is appended, and the
		// file is saved at once.
		if(p_class.isAnnotationPresent(XmlSerializable.class)||
				XmlSerializeHelper.isInterface(p_class, IXmlSerializable.class))
		{
			DOMElement customTypeNode=getCustomTypeElement(p_name);
			if(customTypeNode!=null)
				customTypeNode.setAttribute("type", p_class.getName());
			else
				addCustomTypeElement(p_name,p_class);
			
			this.customTypes.put(p_name, p_class);
			
			saveConfigInfo();
		}
		else
			throw new ConfigurationException(String.format(
					"在配置信息中添加自定义类型失败，原因为类型[%1$s]必须实现接口IXmlSerializable或标记为XmlSerializable。",p_class.getName()));
		
	}

	/*
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#removeCustomType(java.lang.String)  
	 */
	public void removeCustomType(String p_name)
	{
		if(StringUtil.isNullOrEmpty(p_name))
			return;
		// The DOM search runs only for names present in the cache. The cache removal and the save
		// happen in every case, even for an unknown name.
		if(getCustomType(p_name)!=null)
		{
			DOMElement customTypeNode=getCustomTypeElement(p_name);
			if(customTypeNode!=null)
				customTypeNode.getParent().remove(customTypeNode);
		}
		this.customTypes.remove(p_name);
		this.saveConfigInfo();
	}

	/* 
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#getCustomType(java.lang.String)  
	 */
	public Class getCustomType(String p_name) 
	{
		if(StringUtil.isNullOrEmpty(p_name))
			return null;
		return this.customTypes.get(p_name);
	}
	 
	/**
	 * 根据类型查找该在集合customObjects中是否存在该类型的对象
	 * @param p_class :类型
	 * @return 返回存在的对象，否则，null
	 */
	@SuppressWarnings("unchecked")
	private <T> T getExistObject(Class<T> p_class)
	{
		// Uses exact class equality, so an instance of a subclass is not returned for its
		// superclass, and the first matching list entry wins.
		for(Object customObject:customObjects)
        {
            if (customObject.getClass().equals(p_class)) {
                return (T)customObject;
            }
        }
        return null;
	}

    /*
	 *(non-Javadoc)
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#getObject(java.lang.Class)
	 */
	public <T> T getObject(Class<T> p_class)
	{
		if(p_class==null)
			return null;
		
		//#region 查询现有
		
		//先根据类型查找该在集合customObjects中是否存在该类型的对象
		T existObject=getExistObject(p_class);
		if(existObject!=null)
            return existObject;
		
		//检测传入的类型，是否存在于customTypes中
		if(this.customTypes.containsValue(p_class))
		{
			try
			{
				T newObject = p_class.newInstance();
				setObject(newObject);
				return newObject;
			}
			catch(Exception e)
			{
				throw new ConfigurationException(String.format(
						"使用无参构造函数实例化一个类型为[%1$s]的对象时发生异常，请参考：%2$s",p_class.getName(),e.getMessage()),e);
			}
		}

		//#endregion
		return null;
	}
	
	//根据自定义类型名称获取对象
	public Object getObject(String p_customTypeName)
	{
		if(StringUtil.isNullOrEmpty(p_customTypeName))
			return null;
		// An unregistered name maps to null, and getObject(Class) returns null for it.
		return getObject(this.customTypes.get(p_customTypeName));
	}

	/*
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#setObject(java.lang.Object)
	 */
	public void setObject(Object p_object)
	{
		setObject(p_object, true);
	}
	
	/*
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#setObject(java.lang.Object, boolean)
	 */
	public void setObject(Object p_object,boolean p_saveImmediately)
	{
		if(p_object==null)
			return;
		
		// The object's exact class must be registered. A subclass of a registered class is
		// rejected here.
		if(!this.customTypes.containsValue(p_object.getClass()))
            throw new ConfigurationException(String.format(
                    "无法将类型为[%1$s]的对象设置到配置信息中，因为[%2$s]配置节中没有找到该类型，请使用addCustomType方法注册该类型。",p_object.getClass().getName(),
                    "configSections"));
		
		//#region 删除现有
        Object existObject = getExistObject(p_object.getClass());
		// Replacing an existing object goes through removeObject, which saves the file. A save
		// therefore happens even when p_saveImmediately is false.
		if(existObject!=null)
			removeObject(existObject);
		
		//#endregion
		
		//#region 添加对象
		
		addCustomObjectElement(p_object);
		
		this.customObjects.add(p_object);
		
		//#endregion
		
		if(p_saveImmediately)
			saveConfigInfo();
	}

	/*
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#removeObject(java.lang.Object)  
	 */
	public void removeObject(Object p_object)
	{
		if(p_object==null||customObjects.size()==0)
			return;
		//遍历所有customObjects，找出对应的对象，然后移除
		for(int i=0;i!=customObjects.size();)
		{
			Object object= customObjects.get(i);
			if(object==p_object)
			{
				// The node removed is the first element whose registered class equals the object's
				// class, found extension first, not a node tied to this particular instance.
				DOMElement customObjectNode=getCustomObjectElement(object.getClass());
				if(customObjectNode!=null)
				{
					customObjectNode.getParent().remove(customObjectNode);
				}
				
				customObjects.remove(i);
				continue;
			}
			else
				i++;
		}
		
		// The file is saved even when no list entry matched.
		this.saveConfigInfo();
	}

	/*
	 *(non-Javadoc)  
	 * @see dorvizo.pi3000.framework.configuration.IConfiguration#saveConfigInfo()  
	 */
	public synchronized void saveConfigInfo()
	{
		// Each DOM goes back to the file it was read from. Before the first refresh both DOMs are
		// null and nothing is written.
		if(this.systemConfigDOM!=null)
		{
			saveConfigInfoUsingDOM(this.systemConfigDOM,this.systemConfigFile);
		}
		
		if(this.extendConfigDOM!=null)
		{
			saveConfigInfoUsingDOM(this.extendConfigDOM,this.extendConfigFile);
		}
	}
	/**
	 * 使用配置字符串的信息刷新配置信息
	 */
	public void refresh(String configXml)
	{
		// Uses the same path as readConfigFile, so the string replaces the file that refresh()
		// reads.
		systemConfigFile = new File(Platform.getPlatform().getConfigDir() +
                "config.xml");
		
		try
		{
			SAXReader sr = createSAXReader();
	        StringReader r = new StringReader(configXml);
	        systemConfigDOM=(DOMDocument)sr.read(r);
	        // The existing system file is deleted only once the new text has parsed.
	        if(systemConfigFile.exists())
	            systemConfigFile.delete();
	        // createNewFile returns false if the file still exists after the delete attempt. In
	        // that case nothing is written and refresh reloads the old file.
	        if(systemConfigFile.createNewFile())
	        saveConfigInfoUsingDOM(systemConfigDOM, systemConfigFile);
	        // refresh discards the DOM parsed above and rereads everything from disk, including
	        // the extension file and the property files.
	        refresh();
	        isConfiged = true;
		}
		catch(Exception e)
		{
			// Every exception, including a ConfigurationException from refresh, stops here.
			// Callers learn of the failure only through isConfiged and getFailReason.
			e.printStackTrace();
			failReason = e.toString();
			isConfiged = false;
		}
		
	}
	/**
	 * 判断是否已经配置
	 */
	public boolean isConfiged()
	{
		// Stays false after a plain refresh(); only a successful refresh(String) sets it.
		return isConfiged;
	}
	/**
	 * 获取配置失败的原因(只有在配置失败时才有意义)
	 */
	public String getFailReason()
	{
		return failReason;
	}
}
//#endregion
