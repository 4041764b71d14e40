/*
 * Builds one in-memory XML-RPC description and answers lookups against it. It first reads a
 * bundled default descriptor, then appends every .rpc.xml file found directly in the platform's
 * XMLRPC-INF directory. Type aliases resolve to classes and method aliases to reflective Methods,
 * and successful lookups are kept in concurrent caches. Each parsed file is also kept under its
 * project name. The constructor runs load, so the merged document exists before any lookup, while
 * clear and unload drop the caches and the document, so lookups need load to run again.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;

import org.dom4j.Document;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.SAXReader;
import org.w3c.dom.NodeList;

/**
 * 描述类文件类型与 XMLRPC 序列化别名的对应关系。
 *
 */
public class XmlRpcDescription implements ISingletonObject {
	/**
	 * Resolved against the platform base directory by plain string concatenation.
	 */
	private static final String XMLRPC_DIRECTORY_NAME = "XMLRPC-INF";
	
	// key, 描述类文件的别名
	// value，描述类文件的类型
	private ConcurrentHashMap<String, Class> alias2TypeCache = new ConcurrentHashMap<String, Class>();
	// key, 描述方法文件的别名
	// value，描述方法文件的Method
	private ConcurrentHashMap<String, Method> alias2MethodCache = new ConcurrentHashMap<String, Method>();
    /**
     * Project names in the order their files were loaded; the default descriptor is not listed.
     * Running load again without clear appends the same names a second time.
     */
    private ArrayList<String> projectNames = new ArrayList<String>();

    /**
     * Keeps each parsed file on its own, keyed by file name minus .rpc.xml; for example,
     * orders.rpc.xml is stored under orders.
     */
    private ConcurrentHashMap<String, DOMDocument> projectName2DocumentCache = new ConcurrentHashMap<String, DOMDocument>();

    /**
     * Copies each type and method entry of a partial descriptor into the shared document, keeping
     * only the listed attributes. Requires document to be loaded already with types and methods
     * elements, since the new elements are appended to them.
     */
    private void mergeDescription(DOMDocument descriptionDocument) {
        List typeNodes = descriptionDocument.selectNodes("xmlRpcDescription/types/type");
        List methodNodes = descriptionDocument.selectNodes("xmlRpcDescription/methods/method");

        DOMElement typesElement = (DOMElement) document.selectSingleNode("xmlRpcDescription/types");
        DOMElement methodsElement = (DOMElement) document.selectSingleNode("xmlRpcDescription/methods");

        // Entries go after the ones already present, so default mappings stay first in document
        // order.
        for (Object o : typeNodes) {
            DOMElement ele = (DOMElement) o;

            DOMElement newEle = new DOMElement("type");
            newEle.setAttribute("alias", ele.getAttribute("alias"));
            newEle.setAttribute("name", ele.getAttribute("name"));
            typesElement.appendChild(newEle);
        }

        for (Object o : methodNodes) {
            DOMElement ele = (DOMElement) o;
            DOMElement newEle = new DOMElement("method");
            newEle.setAttribute("alias", ele.getAttribute("alias"));
            newEle.setAttribute("className", ele.getAttribute("className"));
            newEle.setAttribute("methodName", ele.getAttribute("methodName"));
            methodsElement.appendChild(newEle);
        }
    }

    /**
     * Parses one descriptor file, records it under its project name, then merges it into the
     * shared document. A parse failure is wrapped in XmlRpcException with the file name, so one
     * bad file stops the whole load.
     */
    private void mergeDescription(String p_fileName) {
        SAXReader saxReader = new SAXReader();
        // The DOM factory makes parsed nodes DOMElement instances, which the casts in
        // mergeDescription and in the lookups rely on.
        saxReader.setDocumentFactory(new DOMDocumentFactory());
        DOMDocument partialDocument = null;

        try {
            File rpcFile = new File(p_fileName);
            partialDocument = (DOMDocument) saxReader.read(rpcFile);

            String projectName = rpcFile.getName().replace(".rpc.xml", "");
            projectNames.add(projectName);
            projectName2DocumentCache.put(projectName, partialDocument);
        } catch (Exception e) {
            throw new XmlRpcException("\u52a0\u8f7d" + p_fileName + "\u5931\u8d25\u3002\u8bf7\u53c2\u8003\uff1a" + e.getMessage());
        }
        // The merge runs outside the try, so the file is already recorded under its project name
        // before its entries are copied.
        mergeDescription(partialDocument);
    }


	/**
	 * 取得XML-RPC映射文件的目录地址，即平台基础目录下的 XMLRPC-INF 目录。
	 * @return XML-RPC映射文件的目录地址，无法取得时返回 null
	 * @see Platform#getBaseDir
	 */
	private File getXmlRpcDirectory() {
		// Any failure to reach the platform yields null, which loadFromPath treats as no
		// directory, leaving only the default mappings.
		try {
			// No separator is inserted, so the base directory string must end with one for the
			// path to land inside it.
			return new File(Platform.getPlatform().getBaseDir() + XMLRPC_DIRECTORY_NAME);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 加载指定路径下全部XML-RPC描述文件，不含子目录
	 * @param p_path
	 */
	private void loadFromPath(File p_path) {
		if (p_path == null)
			return;
		
		// list returns null when the path is missing or is not a directory, and then nothing
		// beyond the default is loaded.
		String[] files = p_path.list();
		if (files == null)
			return;
		
		// The order of names from list is not specified, so the relative order of user files in
		// the merged document can vary between runs.
		for (String file : files) {
			if (new File(p_path.getAbsolutePath() + File.separator + file).isFile()) {
				// Subdirectories and files with any other suffix are skipped.
				if (file.endsWith(".rpc.xml")) { // 只解析 .rpc.xml 文件
                    mergeDescription(p_path.getAbsolutePath() + File.separator + file);
				}
			}
		}
	}

	/**
	 * 先加载Pi3000一个基础的类文件映射，然后再加载映射目录下的类文件映射
	 */
	public void load() {
	    // 先完成一个缺省的 RPC 映射文件
        InputStream resourceStream = this.getClass().getResourceAsStream("/dorvizo/pi3000/framework/xmlrpc/Default.rpc.xml");
        // The default must be read first, because mergeDescription appends into this document.
        SAXReader sr = new SAXReader();
        sr.setDocumentFactory(new DOMDocumentFactory());

        try {
            document = (DOMDocument)sr.read(resourceStream);
        } catch (Exception e) {
            throw new XmlRpcException("\u52a0\u8f7dDefault.rpc.xml\u5931\u8d25\u3002\u8bf7\u53c2\u8003\uff1a" + e.getMessage());
        } finally {
            // Closing in finally releases the stream even when parsing fails; a failure while
            // closing is reported as its own XmlRpcException.
            try {
                if (resourceStream != null)
                    resourceStream.close();
            } catch (IOException e) {
                throw new XmlRpcException("\u52a0\u8f7dDefault.rpc.xml\u540e\u5173\u95edStream\u65f6\u53d1\u751fIO\u5f02\u5e38\u3002");
            }
        }
	    
	    // 再加载Pi3000中的相关用户映射
	    // 从 XMLRPC-INF 目录下逐个插入描述文件
	    try {
	        // Errors from user files are wrapped a second time here, so this message nests the
	        // per-file message.
	        loadFromPath(getXmlRpcDirectory());
	    } catch (Exception e) {
	        throw new XmlRpcException("\u52a0\u8f7dXmlRpc\u6620\u5c04\u6587\u4ef6\u5931\u8d25\u3002\u8bf7\u53c2\u8003\uff1a"+e.getMessage());
	    }
	}
	
    /**
     * Merged descriptor: default entries followed by each user file's entries; null after clear.
     */
    private DOMDocument document;

    public XmlRpcDescription() {
        // Because loading runs in the constructor, a descriptor error makes construction itself
        // throw.
        load();
    }
	public static XmlRpcDescription getCurrent(){
		return (XmlRpcDescription)SingletonObjectFactory.getInstance(XmlRpcDescription.class);
	}

    /**
     * 返回XML-RPC总描述文档
     * @return
     */
    public Document getDocument() {
		return document;
	}

    /**
     * 返回接口名集合
     * @return
     */
    public ArrayList<String> getProjectNames() {
        // The live list is returned rather than a copy, so a caller that changes it changes this
        // object's state.
        return projectNames;
    }

    public Document getDocument(String p_projectName) {
        // Returns null for an unknown project name, since the map has no entry for it.
        return projectName2DocumentCache.get(p_projectName);
    }

	
	/**
	 * 返回程序中的类在XMLRPC 描述文件中对应的别名
	 * @param p_class 类的实际类
	 * @return XMLRPC 描述文件中的别名
	 */
	public String getTypeAlias(Class<?> p_class) {
		// An XmlRpcSerializable annotation on the class takes precedence over any descriptor
		// entry.
		XmlRpcSerializable xmlRpcSerializable = p_class.getAnnotation(XmlRpcSerializable.class);
	    if (xmlRpcSerializable != null) {
	        return p_class.getAnnotation(XmlRpcSerializable.class).alias();
	    }
	    DOMElement typeElement = null;
	    try {
	    	// selectSingleNode returns the first match in document order, so a default mapping for
	    	// the class wins over one from a user file.
	    	typeElement = (DOMElement)document.selectSingleNode("//type[@name='"+p_class.getName()+"']");
	    }catch (Exception e) {
	    	Platform.getPlatform().getLogger().error(p_class.getName() + e.getMessage() , e);
	    	throw new XmlRpcException(e.getMessage());
	    }
	    if (typeElement != null) {
	        return typeElement.getAttribute("alias");
	    }
	    
	    // Reached when neither the annotation nor a descriptor entry names the class.
	    throw new XmlRpcException(XmlRpcException.AliasNotFound, p_class.getName() + " \u7c7b\u578b\u6ca1\u6709\u6307\u5b9a XML RPC \u5e8f\u5217\u5316\u7684\u522b\u540d\u3002");
	}
	
	/**
	 * 返回在XMLRPC 描述文件的中所描述的类型信息
	 * @param p_alias XMLRPC 描述文件中的类型别名
	 * @return XMLRPC 描述文件的中所描述的类
	 */
	  
	public Class getType(String p_alias) {
		
	    // Only successful lookups are cached; unknown or unloadable aliases are searched again on
	    // every call.
	    if (alias2TypeCache.containsKey(p_alias)) {
	        return alias2TypeCache.get(p_alias);
	    }
	    
	    // <types>
	    //   <type alias="mainrequest" name="com.dorvizo.pi3000.common.util.rpc.MainRequest" />
	    //   <type alias="mainresponse" name="com.dorvizo.pi3000.common.util.rpc.MainResponse" />
	    // </types>
	    // 逐个比较别名，别名不拼接进 XPath 表达式
        DOMElement typeElement = null;
        // Scans every type element and stops at the first exact alias match, so when an alias
        // repeats, the default or earliest-merged entry wins.
        for (Object o : document.selectNodes("//type")) {
            DOMElement candidate = (DOMElement) o;
            if (p_alias.equals(candidate.getAttribute("alias"))) {
                typeElement = candidate;
                break;
            }
        }
	    if (typeElement != null) {
	        String typeName = typeElement.getAttribute("name");
	        Class type = null;
            Throwable ex = null;
            try {
	            // Class.forName uses the loader of this class, unlike getMethod, which uses the
	            // thread context loader.
	            type = Class.forName(typeName);
	        } catch (Exception e) {
                ex = e;
	        }
	        
	        if (type != null) {
	        	 alias2TypeCache.put(p_alias, type);
	        	 return type;
	        } else {
	        	
	        	// The exception from Class.forName is kept as the cause.
	        	throw new XmlRpcException("\u65e0\u6cd5\u52a0\u8f7d " + typeElement.getAttribute("name") + " \u7c7b\u578b\uff08XML RPC \u5e8f\u5217\u5316\u522b\u540d\u4e3a\u201c" + p_alias + "\u201d\uff09\u3002", ex);
	        }
	   }
	   
	   throw new XmlRpcException(XmlRpcException.TypeError, "XML RPC \u5e8f\u5217\u5316\u65f6\uff0c\u6ca1\u6709\u67e5\u627e\u5230\u522b\u540d\u4e3a\u201c" + p_alias + "\u201d\u7684\u7c7b\u3002");
	 }

	/**
	 * 创建类型别名的实例对象
	 * @param p_alias 类型别名
	 * @param p_args 构造参数
	 * @return
	 */
	public Object CreateInstanceByTypeAlias(String p_alias, Object... p_args) {
		try {
			Class aClass = getType(p_alias);
			// Parameter types come from the runtime classes of the arguments, so only a
			// constructor declared with exactly those classes matches. For example, an Integer
			// argument does not match an int or Number parameter. A null argument fails here and,
			// like any failure inside the try, becomes a TypeError.
			Class[] paramTypes = new Class[p_args.length];
			for(int i = 0; i < p_args.length; i++){
				paramTypes[i] = p_args[i].getClass();
			}
			Constructor constructor = aClass.getConstructor(paramTypes);
			return constructor.newInstance(p_args);
		} catch (Exception e) {
			throw new XmlRpcException(XmlRpcException.TypeError, "\u65e0\u6cd5\u521b\u5efa " + p_alias + " \u7c7b\uff08XML RPC \u5e8f\u5217\u5316\u522b\u540d\u4e3a\u201c" + p_alias + "\u201d\uff09\u7684\u5b9e\u4f8b\u3002\u8bf7\u53c2\u8003: " + e.getMessage());
		}
	}
	
	/**
	 * 返回在XMLRPC 描述文件的中所描述的接口方法
	 * @param p_alias XMLRPC 描述文件中方法别名
	 * @return XMLRPC 描述文件的中所描述的接口对应的Method
	 */
    public Method getMethod(String p_alias) {
    	
        // Successful resolutions are cached per alias; failures are not.
        if (alias2MethodCache.containsKey(p_alias)) {
        	return alias2MethodCache.get(p_alias);
        }
    
        // The alias must start with a letter, followed by at least one letter, digit, underscore
        // or dot. For example, order.save passes, while a and 9x are rejected with code 4 before
        // any search.
        Pattern p = Pattern.compile("^[a-zA-Z][\\w\\._]+");    
        Matcher m = p.matcher(p_alias);
        if (!m.matches()) {
        	throw new XmlRpcException(4,"XML RPC \u5e8f\u5217\u5316\u65f6\uff0c\u67e5\u627e\u5230\u65b9\u6cd5\u4e2d\u542b\u6709\u672a\u8bc6\u522b\u5b57\u7b26");
        }
            
        DOMElement methodElement = null;
        // Only the first methods element is searched, and only its direct element children.
        NodeList methodsNodeListElement = document.getDocumentElement().getElementsByTagName("methods");
        if (methodsNodeListElement.getLength() > 0) {
            DOMElement methodsElement = (DOMElement) methodsNodeListElement.item(0);
             
            NodeList methodNodeList = methodsElement.getChildNodes();
            // The loop does not stop at a match, so when an alias repeats, the last entry in
            // document order wins.
            for (int i = 0; i < methodNodeList.getLength(); i++) {
                if (methodNodeList.item(i) instanceof DOMElement) {
                    DOMElement methodNode = (DOMElement) methodNodeList.item(i);
                    if(methodNode.getAttribute("alias").equals(p_alias)) {
                    	methodElement = methodNode;
                    }
                }
            }
        }
        
        // <methods>
        //   <method alias="add" className="com.dorvizo.pi3000.common.util.rpc.TestServices" methodName="getFormedMessage" />
        // </methods>
        if (methodElement == null) {
        	throw new XmlRpcException(XmlRpcException.MethodNotFound, "XML RPC \u5e8f\u5217\u5316\u65f6\uff0c\u6ca1\u6709\u67e5\u627e\u5230\u522b\u540d\u4e3a\u201c" + p_alias + "\u201d\u7684\u65b9\u6cd5\u3002");
        }
        
        String className = methodElement.getAttribute("className");
        String methodName = methodElement.getAttribute("methodName");
                
        // 使用类名通过线程上下文类加载器装载方法所在的类
        Class aClass = null;
        try {
			// A loading failure is logged and leaves aClass null, which leads to the TypeError
			// below.
			aClass = Thread.currentThread().getContextClassLoader().loadClass(className);
		} catch (Exception e) {
			Platform.getPlatform().getLogger().error("\u7c7b[" + className + "]\u521d\u59cb\u5316\u5931\u8d25\uff01", e);
		}
          
        if (aClass == null) {
        	throw new XmlRpcException(XmlRpcException.TypeError, "\u65e0\u6cd5\u52a0\u8f7dXML RPC \u65b9\u6cd5\u201c" + p_alias + "\u201d\u4e2d\u63cf\u8ff0\u7684 " + className + " \u7c7b\u3002");
        }
        
        Method method = null;
        try{
        	// The Method is picked by its XmlRpcMethod annotation alias, not by the methodName
        	// attribute, which is only quoted in the error message; any exception from the search
        	// counts as not found.
        	method = getMethodByClass(aClass, p_alias);
        } catch(Exception e){
        }
        if (method == null) {
        	throw new XmlRpcException(XmlRpcException.MethodNotFound, "\u65e0\u6cd5\u5728 RPC \u65b9\u6cd5\u201c" + p_alias + "\u201d\u6307\u5b9a\u7684 " + className + " \u7c7b\u4e2d\uff0c\u67e5\u627e\u5230 " + methodName + " \u65b9\u6cd5\u3002");
        }
        
        alias2MethodCache.put(p_alias, method);
        
        return method;
    }

	/**
	 * 由别名获得Method
	 * @param p_class
	 * @param p_methodAlias
	 * @return 对应Method方法
	 */
	public Method getMethodByClass(Class p_class,String p_methodAlias){
		// getMethods covers public methods, inherited ones included. The first annotated method
		// whose alias equals the argument is returned, or null if none does.
		Method[] methods = p_class.getMethods();
        for (Method method : methods) {
        	XmlRpcMethod xmlRpcMethod = method.getAnnotation(XmlRpcMethod.class);
            if (xmlRpcMethod != null) {
                if(xmlRpcMethod.alias().equals(p_methodAlias)){
                    return method;
                }
            }
        }
		return null;
	}
	
	/**
	 * Empties both caches, the per-project map and the name list, and drops the merged document,
	 * so lookups need load to run again.
	 */
	public void clear() {
        alias2MethodCache.clear();
        alias2TypeCache.clear();
		projectName2DocumentCache.clear();
		projectNames.clear();
        document = null;
	}

	/**
	 * Singleton teardown hook; delegates to clear.
	 */
	@Override
	public void unload() {
		clear();	
	}
}
