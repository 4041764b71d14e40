/*
 * Converts Java values to and from XML-RPC-style XML through StAX. The two-argument serialize
 * picks an element name from the runtime class and recurses into array elements and struct fields,
 * while deserialize steps the reader one event at a time and branches on the element's local name.
 * Enum, array and struct elements carry a type attribute that XmlRpcDescription.getCurrent() maps
 * between aliases and classes, so both ends need the same registry. Each deserialize branch must
 * stop on a known event, because deserialize then advances exactly two events to leave the
 * enclosing </value>.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.json.JSONArray;
import dorvizo.pi3000.framework.json.JSONObject;
import dorvizo.pi3000.framework.xml.IXmlSerializable;
import dorvizo.pi3000.framework.xml.XmlSerializeHelper;

import org.apache.commons.codec.binary.Base64;

/// 用于 XML RPC 值的序列化与反序列化。
public class XmlRpcSerializer {
    /**
     * Writes one value element for p_object. The order of tests decides the element: byte[] is
     * checked before the general array test so it becomes base64, not an array, and any class not
     * matched above (for example Byte or a plain bean) falls through to struct.
     */
    public static void serialize(Object p_object, XMLStreamWriter p_writer) throws Exception {
            if (p_object == null) {
                // A null reference becomes the empty <null/> element, which deserialize turns back
                // into null.
                p_writer.writeEmptyElement("null");
            }
            else if (p_object.getClass().equals(Boolean.class)) {
                serializeAsBoolean(p_object, p_writer);
            } else if (isRpcI4Type(p_object)) {
                serializeAsI4(p_object, p_writer);
            }
            else if (isRpcI8Type(p_object)) {
                serializeAsI8(p_object, p_writer);
            }
            else if (isRpcDoubleType(p_object)) {
                serializeAsDouble(p_object, p_writer);
            }
            else if (p_object.getClass().equals(String.class)) {
                serializeAsString(p_object, p_writer);
            }
            else if (p_object.getClass().equals(Character.class)) {
                serializeAsChar(p_object, p_writer);
            }
            else if (p_object.getClass().isEnum()) {
                serializeAsEnum(p_object, p_writer);
            }
            else if (p_object instanceof Date) {
                serializeAsDateTime(p_object, p_writer);
            }
            else if (p_object.getClass().equals(byte[].class)) {
                serializeAsBase64(p_object, p_writer);
            }
            else if (p_object.getClass().isArray()
                    || XmlSerializeHelper.isGenericCollectionType(p_object)){
                serializeAsArray(p_object, p_writer);
            }
            else if (p_object.getClass().equals(JSONObject.class)) {
                serializeAsJSONObject(p_object, p_writer);
            }
            else if (p_object.getClass().equals(JSONArray.class)) {
                serializeAsJSONArray(p_object, p_writer);
            }
            else {
                serializeAsStruct(p_object, p_writer);
            }
    }

    /**
     * Expects the reader on the event just before a value's content, normally the <value> start
     * tag, and leaves it on the event after the matching </value>. Trace for
     * <value><i4>5</i4></value>: next reaches <i4>, next reaches "5", parse, next reaches </i4>,
     * then the two steps at the end reach </value> and the event after it.
     */
    public static Object deserialize(XMLStreamReader p_reader) throws Exception {
        Object result = null;

        p_reader.next();

        // If no event follows, the document has ended inside a value, so deserialize fails instead
        // of reading past the end.
        if(!p_reader.hasNext()) {
            throw new XmlRpcException("XML RPC 序列化时，遇到意外的 XML 文档结束符号。");
        }

        // Text directly under <value> with no type element is read as a string, matching how
        // serializeAsArray and serializeAsStruct write strings as bare text.
        if (p_reader.isCharacters() || p_reader.getEventType() == XMLStreamReader.CDATA || p_reader.getEventType() == XMLStreamReader.CHARACTERS) {
            result = XmlSerializeHelper.readText(p_reader);
            // readText must stop on the closing </value>; otherwise the content was not a plain
            // text value.
            if (!p_reader.isEndElement()) {
                throw new XmlRpcException("XML RPC反序列化时，从XMLStreamReader读取字符串型值时发生异常，期待出现元素结束标记。");
            }
            p_reader.next();
            return result;
        }
        else if (p_reader.isStartElement()) {
            String typeName = p_reader.getLocalName();

            if (typeName.equals("null")) {
                result = null;
                p_reader.next();
            }
            else if (typeName.equals("boolean")) {
                p_reader.next();
                String value = p_reader.getText();
                // Only "1" or any casing of "true" gives true; every other text, including "0",
                // gives false.
                result = "1".equals(value) || "true".equalsIgnoreCase(value);
                p_reader.next();
            }
            else if (typeName.equals("i4")) {
                p_reader.next();
                result = Integer.parseInt(p_reader.getText());
                p_reader.next();
            }
            else if (typeName.equals("i8")) {
                p_reader.next();
                result = Long.parseLong(p_reader.getText());
                p_reader.next();
            }
            else if (typeName.equals("double")) {
                p_reader.next();
                result = Double.parseDouble(p_reader.getText());
                p_reader.next();
            }
            else if (typeName.equals("string")) {
                p_reader.next();
                // No extra step here, because readText already leaves the reader on </string>,
                // where the other branches also stop before the shared two steps.
                result = XmlSerializeHelper.readText(p_reader);
            }
            else if (typeName.equals("char")) {
                p_reader.next();
                // A char travels as the decimal value of its UTF-16 unit, so "65" becomes 'A'.
                result = (char)Integer.parseInt( p_reader.getText());
                p_reader.next();
            }
            else if (typeName.equals("enum")) {
                result = deserializeAsEnum(p_reader);
            }
            else if (typeName.equals("dateTime")) {
                p_reader.next();
                String dateTimeStr  = p_reader.getText();

                try {
                    // Timestamp.valueOf expects a space between date and time. Replacing "T" lets
                    // it read the six-digit fraction that serializeAsDateTime writes. The result
                    // is always a Timestamp, and deserializeAsStruct narrows it for Date fields.
                    dateTimeStr = dateTimeStr.replace("T"," ");
                    result = Timestamp.valueOf(dateTimeStr );
                } catch (Exception e) {
                    throw new XmlRpcException(4,"XML RPC 反序列化时，解析字符串[" + dateTimeStr  + "]为Timestamp时发生异常，请参考：" + e.getMessage());
                }

                p_reader.next();
            }
            else if (typeName.equals("base64")) {
                p_reader.next();
                String base64Code = XmlSerializeHelper.readText(p_reader);
                // The decoded bytes become a new byte[]. The check below needs readText to have
                // stopped on </base64>.
                result = Base64.decodeBase64(base64Code.getBytes());

                if(!p_reader.isEndElement() || !p_reader.getLocalName().equals("base64")) {
                    throw new XmlRpcException("XML RPC反序列化时，从base64编码的字符串解析为byte[]时发生异常，期待出现</base64>。");
                }
            }
            else if (typeName.equals("array")) {
                result = deserializeAsArray(p_reader);
            }else if (typeName.equals("struct")) {
                result = deserializeAsStruct(p_reader);
            }
            else if(typeName.equals("jsonstruct")) {
                result = deserializeAsJSONStruct(p_reader);
            }
            else
            {
                throw new XmlRpcException(XmlRpcException.UnknownTag,
                        "XML RPC 反序列化时，遇到未知的 XML 元素标记“" + p_reader.getLocalName() + "”，该标记可能未被支持。"
                        + "提示: 在 DorviZo.PI3000.XmlRpc 中废除了一些标记，请用 i4、i8 代替 int 标记，使用 dateTime 代替 dateTime.iso8601 标记。");
            }

            // Every typed branch stops on its own closing tag, so these two steps move onto
            // </value> and then past it.
            p_reader.next();
            p_reader.next();
            return result;
        }
        else {
            // Any other event, such as an empty <value></value> whose next event is the end tag,
            // yields an empty string.
            result = "";
            p_reader.next();
            return result;
        }
    }

    //////////////////////////////////////// 内部函数 ////////////////////

    private static boolean isRpcI4Type(Object p_object) {
        // Short is written as i4 as well, so it reads back as Integer; deserializeAsStruct narrows
        // it again for short fields.
        Class type = p_object.getClass();
        return type.equals(Short.class) || type.equals(Integer.class);
    }

    private static boolean isRpcI8Type(Object p_object) {
        Class type = p_object.getClass();
        return type.equals(Long.class);
    }

    private static boolean isRpcDoubleType(Object p_object) {
        // Float is written as double and reads back as Double; deserializeAsStruct narrows it for
        // float fields.
        Class type = p_object.getClass();
        return type.equals(Double.class) || type.equals(Float.class);
    }

    /// 序列化为<boolean>节点。
    private static void serializeAsBoolean(Object p_value, XMLStreamWriter p_writer) throws XMLStreamException {
        p_writer.writeStartElement("boolean");
        p_writer.writeCharacters(((Boolean)p_value).booleanValue() ? "1" : "0");
        p_writer.writeEndElement();
    }

    private static void serializeAsI4(Object p_value, XMLStreamWriter p_writer) throws XMLStreamException {
        p_writer.writeStartElement("i4");
        // Integer.toString gives plain decimal digits that Integer.parseInt reads back.
        p_writer.writeCharacters(p_value.toString());
        p_writer.writeEndElement();
    }

    private static void serializeAsI8(Object p_value, XMLStreamWriter p_writer) throws XMLStreamException {
        p_writer.writeStartElement("i8");
        p_writer.writeCharacters(p_value.toString());
        p_writer.writeEndElement();
    }

    private static void serializeAsDouble(Object p_value, XMLStreamWriter p_writer) throws XMLStreamException {
        p_writer.writeStartElement("double");
        // Double.toString can give exponent forms such as "1.0E10", which Double.parseDouble
        // accepts.
        p_writer.writeCharacters(p_value.toString());
        p_writer.writeEndElement();
    }

    private static void serializeAsString(Object p_value, XMLStreamWriter p_writer) throws XMLStreamException {
        p_writer.writeStartElement("string");
        // Uses the helper writer so string content goes through the same path that readText
        // reverses.
        XmlSerializeHelper.writeText(p_writer,p_value.toString());
        p_writer.writeEndElement();
    }

    /// 序列化为<char>节点。
    private static void serializeAsChar(Object p_value, XMLStreamWriter p_writer) throws XMLStreamException {
        p_writer.writeStartElement("char");
        p_writer.writeCharacters(String.valueOf((int)((Character)p_value).charValue()));
        p_writer.writeEndElement();
    }

    /// 序列化为<jsonstruct type='object'>节点。
    private static void serializeAsJSONObject(Object p_value, XMLStreamWriter p_writer) throws XMLStreamException {
        p_writer.writeStartElement("jsonstruct");
        p_writer.writeAttribute("type", "object");
        // The element's text is the JSON from toString(); deserializeAsJSONStruct uses the type
        // attribute to choose the parser.
        XmlSerializeHelper.writeText(p_writer,p_value.toString());
        p_writer.writeEndElement();
    }

    /// 序列化为<jsonstruct type='array'>节点。
    private static void serializeAsJSONArray(Object p_value, XMLStreamWriter p_writer) throws XMLStreamException {
        p_writer.writeStartElement("jsonstruct");
        p_writer.writeAttribute("type", "array");
        XmlSerializeHelper.writeText(p_writer, p_value.toString());
        p_writer.writeEndElement();
    }

    /// 序列化为<base64>节点，空数组写成<null/>。
    private static void serializeAsBase64(Object p_object, XMLStreamWriter p_writer) throws XMLStreamException {
        byte[] bytes = (byte[])p_object;

        // An empty array is written as <null/>, so it reads back as null, not as a zero-length
        // array.
        if (bytes == null || bytes.length == 0) {
            p_writer.writeEmptyElement("null");
        } else {
            p_writer.writeStartElement("base64");
            p_writer.writeCharacters(new String(Base64.encodeBase64(bytes)));
            p_writer.writeEndElement();
        }
    }

    /// 序列化为<enum>节点。
    private static void serializeAsEnum(Object p_value, XMLStreamWriter p_writer) throws XMLStreamException {
        p_writer.writeStartElement("enum");
        // The alias for the enum class lets deserializeAsEnum find the class again through the
        // same registry.
        String alias = XmlRpcDescription.getCurrent().getTypeAlias(p_value.getClass());
        p_writer.writeAttribute("type", alias);
        // The constant is written upper-cased. deserializeAsEnum compares in upper case on both
        // sides, so a constant whose toString is "Red" is written "RED" and still matches.
        p_writer.writeCharacters(p_value.toString().toUpperCase());
        p_writer.writeEndElement();

    }

    /// 序列化为<dateTime>节点。
    private static void serializeAsDateTime(Object p_value, XMLStreamWriter p_writer) throws XMLStreamException {
        p_writer.writeStartElement("dateTime");

        if(!(p_value instanceof Timestamp)) {
             // The digits "000" are not pattern letters, so they are copied as-is: 123 ms becomes
             // ".123000", the same six-digit fraction as the Timestamp branch. Both branches
             // format in the JVM's default time zone.
             p_writer.writeCharacters(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS000").format((Date)p_value));
        }
        else {
            // Nanoseconds are rounded to microseconds and left-padded. For nanos 123,456,789 this
            // gives 123457, then "000000123457", and the last six characters are "123457".
            String microSecond = "000000" + Math.round(((Timestamp)p_value).getNanos()/1000.0f);
            microSecond = microSecond.substring(microSecond.length() - 6,microSecond.length());

            p_writer.writeCharacters(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Timestamp)p_value) + "." + microSecond);
        }

        p_writer.writeEndElement();
    }

    /// 序列化为<array>节点。
    private static void serializeAsArray(Object p_value, XMLStreamWriter p_writer) throws Exception {
        p_writer.writeStartElement("array");

        // The type attribute carries the runtime class's alias, so deserializeAsArray can rebuild
        // an array of the same component type or the same collection class.
        String alias = XmlRpcDescription.getCurrent().getTypeAlias(p_value.getClass());
        p_writer.writeAttribute("type", alias);

        // IXmlSerializable values write their own content, and deserializeAsArray hands them to
        // readXml.
        if (IXmlSerializable.class.isInstance(p_value)) {
            ((IXmlSerializable)p_value).writeXml(p_writer);
        }
        else {
            p_writer.writeStartElement("data");

            if(p_value.getClass().isArray()) {
                for(int i = 0;i<Array.getLength(p_value);i++) {
                    Object value = Array.get(p_value,i);

                    p_writer.writeStartElement("value");

                    // String elements go in as bare text inside <value>, which deserialize's text
                    // branch returns as a String. Null elements reach serialize and become
                    // <null/>.
                    if (value instanceof String) {
                        XmlSerializeHelper.writeText(p_writer, value.toString());
                    } else {
                        serialize(value, p_writer);
                    }

                    p_writer.writeEndElement();
                }
            }
            else {
                // Reached only when isGenericCollectionType accepted the object in serialize, so
                // the cast relies on that check.
                Collection collection = (Collection)p_value;

                for (Object value : collection) {
                    p_writer.writeStartElement("value");

                    if (value instanceof String) {
                        XmlSerializeHelper.writeText(p_writer, value.toString());
                    } else {
                        serialize(value, p_writer);
                    }

                    p_writer.writeEndElement();
                }
            }

            p_writer.writeEndElement();
        }

        p_writer.writeEndElement();
    }

    /// 序列化为<struct>节点。
    private static void serializeAsStruct(Object p_object, XMLStreamWriter p_writer) throws Exception {
        Field field;
        Object fieldValue;
        String fieldName;
        Class aClass = p_object.getClass();

        p_writer.writeStartElement("struct");
        // The alias lets deserializeAsStruct instantiate the same class, which needs a no-argument
        // constructor there.
        p_writer.writeAttribute("type", XmlRpcDescription.getCurrent().getTypeAlias(aClass));

        if (IXmlSerializable.class.isInstance(p_object)) {
            ((IXmlSerializable)p_object).writeXml(p_writer);
        }
        else {
            // Each field from getFields becomes one <member> with <name> and <value>, except
            // fields marked XmlRpcIgnore.
            Field[] fields = XmlSerializeHelper.getFields(p_object.getClass());

            for (int i=0;i<fields.length;i++) {
                field = fields[i];

                XmlRpcIgnore ignore = field.getAnnotation(XmlRpcIgnore.class);

                if(ignore != null) continue;

                fieldName = getMemberName(field);

                // Needed so private fields can be read by reflection.
                field.setAccessible(true);
                fieldValue = field.get(p_object);

                p_writer.writeStartElement("member");

                p_writer.writeStartElement("name");
                p_writer.writeCharacters(fieldName);
                p_writer.writeEndElement();

                p_writer.writeStartElement("value");

                // A non-null String field is written as bare text. A null String field falls
                // through to serialize and becomes <null/>, so it reads back as null, not as an
                // empty string.
                if(field.getType().equals(String.class) && fieldValue != null) {
                    XmlSerializeHelper.writeText(p_writer,fieldValue.toString());
                }
                else {
                    serialize(fieldValue,p_writer);
                }

                p_writer.writeEndElement();

                p_writer.writeEndElement();
            }

        }

        p_writer.writeEndElement();
    }

    /// 成员在 XML 中的名称：XmlRpcMember 别名或字段名，首字母小写。
    private static String getMemberName(Field p_field) {
        // The same name is used when writing members and when matching them back in
        // getMemberField, so changing this rule changes the wire names in both directions.
        XmlRpcMember member = p_field.getAnnotation(XmlRpcMember.class);
        String fieldName = member != null ? member.alias() : p_field.getName();

        //首字母小写：
        if (fieldName.length() > 1) {
            // Only the first character is lowered, so "URL" becomes "uRL" and "Name" becomes
            // "name". A one-character name is lowered as a whole.
            return fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);
        }
        return fieldName.toLowerCase();
    }

    /// 按成员在 XML 中的名称查找字段，找不到时按字段名查找。
    private static Field getMemberField(Class p_class, String p_memberName) {
        // Fields not marked XmlRpcIgnore are matched first by their wire name. If none matches,
        // getField looks for a field whose Java name equals the member name exactly.
        for (Field field : XmlSerializeHelper.getFields(p_class)) {
            if (field.getAnnotation(XmlRpcIgnore.class) == null && getMemberName(field).equals(p_memberName)) {
                return field;
            }
        }
        return getField(p_class, p_memberName, false);
    }

    /**
     * Linear search over getFields, returning the first match by exact or case-insensitive name,
     * or null when none matches.
     */
    public static Field getField(Class p_class, String p_fieldName, boolean p_ignoreCase) {
        Field field;
        Field[] fields = XmlSerializeHelper.getFields(p_class);

        for(int i=0;i<fields.length;i++) {
            field = fields[i];

            if (!p_ignoreCase) {
                if (field.getName().equals(p_fieldName)) {
                    return field;
                }
            }
            else {
                if (field.getName().equalsIgnoreCase(p_fieldName)) {
                    return field;
                }
            }
        }
        return null;
    }
////////////////////// 反序列化 ////////////////////////////////////////////////////////////

    /// 将<enum>节点解序列化为枚举。
    private static Object deserializeAsEnum(XMLStreamReader p_reader) throws Exception {
        // Reads the first attribute as the type alias, which serializeAsEnum writes as the
        // element's only attribute.
        String enumTypeName =  p_reader.getAttributeValue(0);
        Class enumType = XmlRpcDescription.getCurrent().getType(enumTypeName);

        Object[] enumValues = enumType.getEnumConstants();

        // Moves onto the text of the constant. The match below compares both sides in upper case.
        p_reader.next();

        for(Object enumValue:enumValues) {
            if (enumValue.toString().toUpperCase().equals(p_reader.getText().toUpperCase())) {
                // Stops on </enum>, the position deserialize expects before its two closing steps.
                p_reader.next(); // skip </enum>
                return enumType.cast(enumValue);
            }
        }

        throw new XmlRpcException("XML RPC反序列化时发生异常，无法将枚举值" + p_reader.getText() + "转化为" + enumType.getName());
    }

    /// 将<array>节点解序列化为数组或集合对象。
    /// 该方法可以反序列化如下类型的对象：
    ///     有空构造函数的集合对象，注意：接口类型是不能被反序列化的；
    ///     数组对象。
    private static Object deserializeAsArray(XMLStreamReader p_reader) throws Exception {
        // Expects the reader on <array>, whose first attribute is the type alias.
        String alias = p_reader.getAttributeValue(0);

        Class aClass = XmlRpcDescription.getCurrent().getType(alias);

        if(!XmlSerializeHelper.isInterface(aClass, IXmlSerializable.class)) {
            Collection list = null;
            Class elementType = null;

            if(aClass.isArray()) {
                elementType = aClass.getComponentType();
                // Arrays are gathered in an ArrayList first, since their length is unknown until
                // </data>. A collection class needs a public no-argument constructor, so interface
                // types cannot be rebuilt.
                list = new ArrayList();
            }
            else if(XmlSerializeHelper.isGenericCollectionType(aClass)) { // 集合类型
                list = (Collection)aClass.newInstance();
            }
            else {
                throw new Exception(aClass.getName() + " 类无法进行自动反序列化。");
            }

            // This stepping assumes no whitespace text between tags, as serialize writes. Indented
            // input would put character events where elements are expected.
            p_reader.next();

            if (p_reader.isStartElement()) { // <data>
                p_reader.next();   // 第一个value标记，或者</data>

                if (!p_reader.isEndElement()) {
                    // Each deserialize call consumes one <value> and stops on the next <value> or
                    // on </data>, whose local name ends the loop.
                    while (p_reader.hasNext() ) {
                        if(p_reader.getLocalName().equals("data")) {
                            break;
                        }

                        Object element = deserialize(p_reader);
                        list.add(element);
                    }
                }
            }

            // Moves from </data> to </array>, the position deserialize expects before its two
            // closing steps.
            p_reader.next();

            if (aClass.isArray()) {
                // The typed array is filled with Array.set, which unboxes wrappers for primitive
                // component types, so an Integer list fills an int[].
                Object objArr = Array.newInstance(elementType,list.size());
                Object[] tempArr = new Object[list.size()];

                list.toArray(tempArr);

                for(int i = 0;i<tempArr.length;i++ ) {
                    Array.set(objArr,i,tempArr[i]);
                }

                return objArr;
            }
            else {
                return list;
            }
        }
        else {
            // For IXmlSerializable types, readXml must stop one event before </array>, so that the
            // step after it lands on the closing tag.
            p_reader.next();
            Object instance = aClass.newInstance();

            ((IXmlSerializable)instance).readXml(p_reader);
            p_reader.next();
            return instance;
        }
    }

    /// 将<jsonstruct>节点解序列化为JSONObject或JSONArray。
    private static Object deserializeAsJSONStruct(XMLStreamReader p_reader) throws Exception {
        Object instance = null;
        String alias = p_reader.getAttributeValue(0);

        p_reader.next();

        // readText leaves the reader on </jsonstruct>, which deserialize then steps past.
        String result = XmlSerializeHelper.readText(p_reader);

        if(alias.equals("object")) {
            instance = new JSONObject(result);
        }
        else if(alias.equals("array")) {
            instance = new JSONArray(result);
        }
        else {
            // A type attribute other than "object" or "array" is parsed as a JSON object.
            instance = new JSONObject(result);
        }

        return instance;
    }

    /// 将<struct>节点解序列化为自定义类。
    private static Object deserializeAsStruct(XMLStreamReader p_reader) throws Exception {
        Object instance = null, fieldValue;
        Field field;
        Class aClass;

        String alias = p_reader.getAttributeValue(0);
        aClass = XmlRpcDescription.getCurrent().getType(alias);

        // Needs a no-argument constructor reachable by newInstance. Fields with no member in the
        // XML keep whatever that constructor set.
        instance = aClass.newInstance();

        if (instance instanceof IXmlSerializable) {
            p_reader.next();
            ((IXmlSerializable)instance).readXml(p_reader);
            p_reader.next();
        }
        else {
            String memberName = null;

            p_reader.next();

            // Each pass reads one <member>. The loop ends when the reader stands on </struct>,
            // which deserialize then steps past.
            while (p_reader.hasNext()) {
                if(p_reader.getLocalName().equals("struct")) { // 成员结束。
                    break;
                }

                // Steps through <name>, its text, </name> and <value>. deserialize then consumes
                // the value and stops on </member>.
                p_reader.next();
                p_reader.next();
                memberName = p_reader.getText();
                p_reader.next();
                p_reader.next();

                try {
                    fieldValue = deserialize(p_reader);
                } catch (Exception e) {
                    throw new XmlRpcException("对 " + aClass.getName() + " 类型实例进行反序列化时，无法对“" + memberName + "”属性的值进行反序列化。请参考: " + e.toString());
                }

                // Moves from </member> to the next <member> or to </struct>.
                p_reader.next();

                field = getMemberField(aClass, memberName);

                if (field == null) {
                    throw new XmlRpcException("对 " + aClass.getName() + " 类型实例进行反序列化时，无法在查找到名为“" + memberName + "”的属性");
                }

                // A <null/> value leaves the field untouched, so primitive fields keep their
                // defaults instead of failing on null.
                if (fieldValue != null) {
                    try {
                        field.setAccessible(true);

                        // The wire types are wider than some field types. A Timestamp becomes a
                        // plain Date, an Integer from i4 becomes a short, and a Double becomes a
                        // float (for example 1.5 becomes 1.5f), since Field.set does not narrow.
                        if (field.getType() == Date.class) {
                            fieldValue = new Date(((Timestamp) fieldValue).getTime());
                        } else if (field.getType() == short.class || field.getType() == Short.class) {
                            fieldValue = ((Number) fieldValue).shortValue();
                        } else if (field.getType() == float.class || field.getType() == Float.class) {
                            fieldValue = ((Number) fieldValue).floatValue();
                        }

                        field.set(instance, fieldValue);
                    } catch (Exception e) {
                        throw new XmlRpcException("对 " + aClass.getName() + " 类型实例进行反序列化时，无法对“" + field.getName() + "”成员变量进行赋值。请参考: " + e.getMessage());
                    }
                }
            }//while
        }

        return instance;
    }

//////////////// 公开函数 //////////////////////////////////////////////////////////////

    public static String serialize(Object p_object) {
        try {
            XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The bytes are written as UTF-8 and decoded with the same charset below.
            XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(bout, "UTF-8");
            // Produces an XML declaration written as a processing instruction before the value
            // element.
            xmlWriter.writeProcessingInstruction("xml version=\"1.0\" encoding=\"UTF-8\"");
            XmlRpcSerializer.serialize(p_object, xmlWriter);
            // The writer is flushed before reading the buffer so that no buffered output is
            // missing from the result.
            xmlWriter.flush();

            bout.flush();

            String result = new String(bout.toByteArray(), "UTF-8");

            xmlWriter.close();
            bout.close();

            return result;
        }
        catch (Exception e) {
            // Any failure is printed and the method returns null instead of throwing.
            e.printStackTrace();
        }

        return null;
    }

    public static String serializeXmlRpcRequest(XmlRpcRequest xmlRpcRequest) {
        // If writing throws, the exception is swallowed and this initial placeholder text is
        // returned instead of the XML.
        String paramXml = "未知";
        try {
            ByteArrayOutputStream bw = new ByteArrayOutputStream();
            XMLOutputFactory xmlOutputFactory = XmlSerializeHelper.createXmlOutputFactory();
            XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(bw, "UTF-8");
            // The request writes its own XML; unlike serialize(Object), no XML declaration is
            // written first.
            xmlRpcRequest.writeXml(xmlWriter);
            xmlWriter.flush();

            bw.flush();

            paramXml = new String(bw.toByteArray(), "UTF-8");

            xmlWriter.close();
            bw.close();

        } catch (Exception e) {
        }

        return paramXml;
    }
}
