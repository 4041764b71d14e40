/*
 * Walks a directory of compiled classes, loads each one by name, and builds a dom4j DOM
 * description of the types marked XmlRpcSerializable and the public methods marked XmlRpcMethod.
 * While scanning, it gathers the marked types and the parameter and return types of the marked
 * methods into relatedTypes. When checking is on, each of those types goes through
 * checkSerializable, which fills the errors and warnings lists. The document is written to
 * "<output>.rpc.xml" only when at least one type or method was found. The four lists are instance
 * state that is cleared at the start of each DiscoverPath call, so one instance runs one discovery
 * at a time.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import dorvizo.pi3000.framework.xml.IXmlSerializable;
import dorvizo.pi3000.framework.xml.XmlSerializeHelper;

import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 这个类负责遍历给定的 ClassPath 中的类文件，发现带有 XmlRpcSerializable 标注的类型和带有
 * XmlRpcMethod 标注的方法，并生成 XML RPC 描述文档。
 * 使用 -t 选项，该类将能够对所有相关的类定义和类属性定义进行 XML RPC 规则检查
 * 
 */
public class XmlRpcDiscoverer
{
    /**
     * 当在命令中进行执行时，应当提供三个参数
     * arg[0] - 要发现的ClassPath
     * arg[1] - 输出的描述文档文件名
     * arg[2] - 是否进行验证检查（-t 或 -f）
     * 
     * @param args 应用程序参数
     */
    public static void main(String[] args) throws IOException
    {
        // Exactly three arguments are required; any other count prints the usage text and exits
        // with status 1.
        if (args.length != 3)
        {
            printUsage();
            System.exit(1);
        }
        // The option is compared case-insensitively, so "-T" and "-F" are accepted too.
        if (args[2].toLowerCase().equals("-t") == false && args[2].toLowerCase().equals("-f") == false)
        {
            printUsage();
            System.exit(1);
        }
        XmlRpcDiscoverer discoverer = new XmlRpcDiscoverer();
        boolean needCheck = false;
        if (args[2].toLowerCase().equals("-t"))
        {
            needCheck = true;
        }
        // Discovery runs for both options; -t also checks the related types.
        discoverer.DiscoverPath(args[0], args[1], needCheck);
    }

    /**
     * 显示帮助信息
     */
    public static void printUsage()
    {
        System.out.println(
                "欢迎使用 XML RPC Discoverer 工具，该程序用于为指定ClassPath生成 XML RPC 描述文件。\n" +
                        "版权所有(C) 2006-2007 示例软件公司。保留所有权利。\n");
        System.out.println("用法： java XmlRpcDiscoverer <ClassPath> <选项>\n");
        System.out.println("其中，ClassPath指的是Discover操作的目标ClassPath，例如：");
        System.out.println("D:\\PI3000 for Java\\Build\\Bin\\Infrastructure\\Framework\n");
        System.out.println("其中，选项指的是Discover过程中是否检查Xml Rpc配置，\n" +
                "可能的选项包括：");
        System.out.println("-t 检查Xml Rpc配置");
        System.out.println("-f 不检查Xml Rpc配置");
    }

    /**
     * Messages gathered by the check pass; they are printed and counted in the summary, and
     * cleared by each DiscoverPath call.
     */
    private ArrayList<String> warnings = new ArrayList<String>();
    private ArrayList<String> errors = new ArrayList<String>();
    /**
     * Types reached from serializable classes and remote method signatures, kept in discovery
     * order without duplicates; each one is validated when checking is on.
     */
    private ArrayList<Class> relatedTypes = new ArrayList<Class>();
    /**
     * Types that checkSerializable has accepted, plus annotated types found implementing
     * IXmlSerializable; checkSerializable returns early for any type already in this list.
     */
    private ArrayList<Class> serializableTypes = new ArrayList<Class>();

    /**
     * 创建一个空白的 XML RPC 配置文档
     * 
     * @return 空白的描述文档
     */
    private DOMDocument createEmptyDescriptionDocument()
    {
        // The skeleton is parsed with a DOM document factory so that the result can be cast to
        // DOMDocument and its elements used through DOM calls such as appendChild and
        // getChildNodes.
        SAXReader saxReader = new SAXReader();
        saxReader.setDocumentFactory(new DOMDocumentFactory());
        DOMDocument document = null;
        try
        {
            document = (DOMDocument)saxReader
                    .read(new StringReader(
                            "<xmlRpcDescription platform='Java' version='1.0'><types/><methods /></xmlRpcDescription>"));
        }
        catch (Exception e)
        {
            // createEmptyDescriptionDocument declares no checked exceptions, so a parse failure
            // surfaces as XmlRpcDiscoverException with the cause's message appended.
            throw new XmlRpcDiscoverException("创建空描述文档时发生异常。请参考：" + e.getMessage());
        }
        return document;
    }

    /**
     * 获取指定文件路径下的所有类定义名称的列表
     * 
     * @return 类名列表
     */
    private ArrayList<String> getClassNames(String p_path, String p_pkgPrefix)
    {
        // Recurses depth first, joining the subdirectory names with dots and dropping the
        // six-character ".class" suffix; for example root/a/b/C.class becomes "a.b.C". The empty
        // prefix marks the root, so top-level classes get no leading dot. Files without the suffix
        // are ignored.
        ArrayList<String> result = new ArrayList<String>();
        File dir = new File(p_path);
        File[] files = dir.listFiles();
        for (File aFile : files)
        {
            String fileName = aFile.getName();
            if (aFile.isFile() == true && fileName.endsWith(".class") == true)
            {
                String className = fileName.substring(0, fileName.length() - 6);
                if (p_pkgPrefix.equals("") == false)
                {
                    className = p_pkgPrefix + "." + className;
                }
                result.add(className);
            }
            else if (aFile.isDirectory() == true)
            {
                String pkgPrefix = fileName;
                if (p_pkgPrefix.equals("") == false)
                {
                    pkgPrefix = p_pkgPrefix + "." + pkgPrefix;
                }
                result.addAll(getClassNames(aFile.getPath(), pkgPrefix));
            }
        }
        return result;
    }

    /**
     * 发现并创建指定类路径的XML RPC描述文档
     * 
     * @param p_outputFileName 输出的 XML RPC 描述文档文件名，如果类路径中没有找到任何 XML RPC 内容，将不会生成描述文档
     * @param p_doCheck 是否进行 XML RPC 检查
     * 
     * @throws IOException
     */
    public void DiscoverPath(String p_classPath, String p_outputFileName, boolean p_doCheck)
            throws IOException
    {
        // Clearing all four lists first keeps results from an earlier run on the same instance out
        // of this one.
        warnings.clear();
        errors.clear();
        relatedTypes.clear();
        serializableTypes.clear();

        DOMDocument descriptionDocument = createEmptyDescriptionDocument();
        DOMElement typesElement = (DOMElement)descriptionDocument
                .selectSingleNode("xmlRpcDescription/types");
        DOMElement methodsElement = (DOMElement)descriptionDocument
                .selectSingleNode("xmlRpcDescription/methods");
        // The suffix is always appended, so an output name of "out" writes "out.rpc.xml".
        String descriptionFileName = p_outputFileName + ".rpc.xml";

        // 遍历类路径中的所有类型
        ArrayList<String> classNames = getClassNames(p_classPath, "");
        for (String className : classNames)
        {
            Class<?> aClass = null;
            try
            {
                // Names are loaded through the class loader of XmlRpcDiscoverer itself, so a class
                // that loader cannot reach lands in the ClassNotFoundException prompt below.
                aClass = getClass().getClassLoader().loadClass(className);
            }
            catch (ClassNotFoundException e)
            {
                System.out.println("\r\n\r\n类装载器无法找到类型" + className + "，是否立刻终止当前 XML RPC 发现操作？(Y/N)");
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                // Only "y" (in any case) stops the run; any other answer, or no console to answer
                // from, skips this class.
                if (System.console() != null && "y".equalsIgnoreCase(reader.readLine()))
                {
                    System.out.println("用户终止了 XML RPC 发现操作");
                    return;
                }
                continue;
            }
            catch (Throwable otherException)
            {
                // Any other failure while loading, including linkage errors caught as Throwable,
                // gets the same prompt; the class is skipped unless the user answers y.
                System.out.println(
                        "\r\n\r\n类装载器加载类型" + className + "时发生异常，异常信息为：" + otherException.getMessage() +
                                "是否立刻终止当前 XML RPC 发现操作？(Y/N)");
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                if (System.console() != null && "y".equalsIgnoreCase(reader.readLine()))
                {
                    System.out.println("用户终止了 XML RPC 发现操作");
                    return;
                }
                continue;
            }
            XmlRpcSerializable serializable = aClass.getAnnotation(XmlRpcSerializable.class);
            if (serializable != null)
            {
                // One type element per annotated class records its alias and canonical name, and
                // the class also joins relatedTypes so that it is validated itself.
                DOMElement xmlRpcObjectTypeElement = new DOMElement("type");
                xmlRpcObjectTypeElement.setAttribute("alias", serializable.alias());
                xmlRpcObjectTypeElement.setAttribute("name", aClass.getCanonicalName());
                typesElement.add(xmlRpcObjectTypeElement);
                if (relatedTypes.contains(aClass) == false)
                {
                    relatedTypes.add(aClass);
                }
                // Annotated classes that implement IXmlSerializable go into serializableTypes up
                // front, so checkSerializable accepts them without inspecting their fields.
                if (serializableTypes.contains(aClass) == false &&
                        XmlSerializeHelper.isInterface(aClass, IXmlSerializable.class))
                {
                    serializableTypes.add(aClass);
                }
                System.out.println(
                        "发现可序列化类:  " + serializable.alias() + " -> " + aClass.getCanonicalName());
            }
            // getMethods returns public methods, inherited ones included, so an annotated method
            // inherited by several scanned classes produces a method element under each class
            // name.
            Method[] methods = aClass.getMethods();
            for (Method method : methods)
            {
                XmlRpcMethod xmlRpcMethod = method.getAnnotation(XmlRpcMethod.class);
                if (xmlRpcMethod != null)
                {
                    DOMElement xmlRpcMethodElement = new DOMElement("method");
                    xmlRpcMethodElement.setAttribute("alias", xmlRpcMethod.alias());
                    xmlRpcMethodElement.setAttribute("className", aClass.getCanonicalName());
                    xmlRpcMethodElement.setAttribute("methodName", method.getName());
                    methodsElement.appendChild(xmlRpcMethodElement);
                    // Each parameter type and non-void return type is added to relatedTypes once,
                    // so the check pass covers the types in every remote signature.
                    Class<?>[] paramTypes = method.getParameterTypes();
                    for (Class paramType : paramTypes)
                    {
                        if (relatedTypes.contains(paramType) == false)
                        {
                            relatedTypes.add(paramType);
                        }
                    }
                    if (method.getReturnType() != void.class && method.getReturnType() != null &&
                            relatedTypes.contains(method.getReturnType()) == false)
                    {
                        relatedTypes.add(method.getReturnType());
                    }
                    System.out.println("发现远程方法:    " + xmlRpcMethod.alias() + " -> " +
                            aClass.getCanonicalName() + "." + method.getName());
                }
            }
        }
        // When no type or method was found, nothing is checked and no file is written, as the
        // DiscoverPath documentation states.
        if (typesElement.getChildNodes().getLength() > 0 || methodsElement.getChildNodes().getLength() > 0)
        {
            if (p_doCheck)
            {
                System.out.println("\r\n验证 XML RPC 序列化类型\r\n");
                // Types are checked in discovery order; after each error the user is asked whether
                // to stop, and any answer other than y moves on to the next type.
                for (Class relatedClass : relatedTypes)
                {
                    try
                    {
                        // The inner catch of Exception swallows every other checkSerializable
                        // failure; XmlRpcDiscoverException goes on to the outer handler and the
                        // errors list.
                        try
                        {
                            checkSerializable(relatedClass);
                        }
                        catch (XmlRpcDiscoverException e)
                        {
                            throw e;
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    catch (XmlRpcDiscoverException e)
                    {
                        System.out.println();
                        System.out.println("错误: " + e.getMessage());
                        errors.add(e.getMessage());
                        System.out.println("\r\n\r\n是否立刻终止当前 XML RPC 发现操作？(Y/N)");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                        if (System.console() != null && "y".equalsIgnoreCase(reader.readLine()))
                        {
                            System.out.println("用户终止了 XML RPC 发现操作");
                            return;
                        }
                    }
                }
                // Warnings are printed together only after every related type has been checked,
                // because a single type can add several of them.
                for (String warning : warnings)
                {
                    System.out.println("警告: " + warning);
                }
                if (warnings.size() > 0)
                {
                    System.out.println();
                }
            }
            // An existing description file is deleted, then rewritten with four-space indentation
            // and line breaks.
            File descriptionFile = new File(descriptionFileName);
            if (descriptionFile.exists())
            {
                descriptionFile.delete();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(descriptionFileName);
            XMLWriter xmlWriter = new XMLWriter(fileOutputStream, new OutputFormat("    ", true));
            xmlWriter.write(descriptionDocument);
            xmlWriter.flush();
            xmlWriter.close();
        }

        // The counts are the child nodes under types and methods, so there is one per element
        // added during the scan.
        System.out.println("生成 XML RPC 描述 -- " + typesElement.getChildNodes().getLength() + " 个可序列化类，" +
                methodsElement.getChildNodes().getLength() + " 个远程方法，" +
                errors.size() + " 个错误，" +
                warnings.size() + " 个警告");
        if (typesElement.getChildNodes().getLength() > 0 || methodsElement.getChildNodes().getLength() > 0)
        {
            System.out.println(p_classPath + " -> " + descriptionFileName);
        }
    }

    /**
     * 判断一个类型是否可序列化
     * 
     * @param p_class 目标类型
     * 
     * @return true 可序列化
     */
    private boolean checkSerializable(Class<?> p_class) throws Exception
    {
        // The checks run in this order: XmlRpcIgnore on the class, membership in
        // serializableTypes, the allowed wrapper and array types, the warned types, and finally
        // the required annotation. A class accepted through its annotation is added to
        // serializableTypes after its fields are checked, so a later call for the same class
        // returns at the second step.
        XmlRpcIgnore xmlRpcIgnore = p_class.getAnnotation(XmlRpcIgnore.class);
        if (xmlRpcIgnore != null)
        {
            return true;
        }

        // 禁止出现序列化循环
        if (serializableTypes.contains(p_class) == true)
        {
            return true;
        }

        // 允许的一些字段类型
        if (p_class == Boolean.class
                || p_class == Integer.class
                || p_class == String.class
                || p_class == Date.class
                || p_class == byte[].class
                || p_class == String[].class
                || p_class == int[].class)
        {
            return true;
        }
        // Long, Double and Object are accepted but warned about; because relatedTypes holds no
        // duplicates, each of these types yields at most one warning through this path.
        if (p_class == Long.class || p_class == Double.class || p_class == Object.class)
        {
            warnings.add(
                    "在该类型中使用了 " + p_class.getCanonicalName() +
                            " 类型的值，该类型在 JavaScript 脚本中可能将无法获得客户端 XML RPC 序列化支持。");
            return true;
        }

        // 必须允许序列化处理
        XmlRpcSerializable serializable = p_class.getAnnotation(XmlRpcSerializable.class);
        // An unannotated type that reaches this point is an error, and DiscoverPath records the
        // thrown exception's message in errors.
        if (serializable == null)
        {
            throw new XmlRpcDiscoverException(
                    p_class.getCanonicalName() + " 类在 XML RPC 中被引用，但没有使用 XmlRpcSerializableAttribute 标注。");
        }

        // 校验类下的所有成员
        Field[] fields = XmlSerializeHelper.getFields(p_class);
        for (Field field : fields)
        {
            xmlRpcIgnore = field.getAnnotation(XmlRpcIgnore.class);
            if (xmlRpcIgnore == null)
            {
                checkSerializable(p_class, field);
            }
        }
        serializableTypes.add(p_class);
        return true;
    }

    /**
     * The field check only adds warnings and always returns true; it does not recurse into the
     * field's type.
     */
    private boolean checkSerializable(Class p_class, Field p_field)
    {
        // A field whose type equals its declaring class is warned about, because serializing it
        // can recurse without end.
        if (p_field.getType() == p_class)
        {
            warnings.add("在 " + p_class.getCanonicalName() + " 类中包含了与自身类型相同的 " + p_field.getName() +
                    " 属性，这可能会在 XML RPC 序列化时形成堆栈移除。");
        }

        Class fieldType = p_field.getType();
        // Primitive long and double fields and Object fields are warned about, in parallel with
        // the Long, Double and Object checks on whole types.
        if (fieldType == long.class
                || fieldType == double.class
                || fieldType == Object.class)
        {
            warnings.add(p_class.getCanonicalName() + " 类中 " + p_field.getName() + " 属性的类型为 " +
                    fieldType.getCanonicalName() + "，该类型在 JavaScript 脚本中可能将无法获得客户端 XML RPC 序列化支持。");
        }

        return true;
    }
}
