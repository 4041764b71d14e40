/*
 * Converts ServiceCommand, ServiceConfig and ServiceStatic objects, and lists of the last two, to
 * and from XML with one XStream instance. Every method catches any exception and returns null
 * instead, so callers must check for null rather than catch.
 */
package dorvizo.pi3000.framework.servlets;

import com.thoughtworks.xstream.XStream;

import java.util.List;

public class ServiceCommandSeriabler {

    private XStream stream;

    public ServiceCommandSeriabler() {
        stream = new XStream();
        // Aliases make element names the simple class names, e.g. <ServiceCommand> instead of the
        // qualified name, so XML produced elsewhere must use these short names.
        stream.alias(ServiceConfig.class.getSimpleName(), ServiceConfig.class);
        stream.alias(ServiceCommand.class.getSimpleName(), ServiceCommand.class);
        stream.alias(ServiceStatic.class.getSimpleName(), ServiceStatic.class);
        // Registers exactly these three classes with XStream's type permissions so they can be
        // read back from XML.
        stream.allowTypes(new Class[] { ServiceConfig.class, ServiceCommand.class, ServiceStatic.class });
    }

    public String toXml(ServiceCommand cmd) {
        try {
            return stream.toXML(cmd);
        } catch (Exception e) {
            return null;
        }
    }

    public ServiceCommand fromXml(String xml) {
        try {
            // The cast sits inside the try, so XML that describes some other type also yields
            // null.
            return (ServiceCommand) stream.fromXML(xml);
        } catch (Exception e) {
            return null;
        }
    }

    public String toXml(ServiceConfig config) {
        try {
            return stream.toXML(config);
        } catch (Exception e) {
            return null;
        }
    }

    public String toXml(List<ServiceConfig> configs) {
        try {
            return stream.toXML(configs);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public List<ServiceConfig> fromXml2List(String xml) {
        try {
            // The unchecked cast only checks that the result is a List; its elements are not
            // checked, so a wrong element type fails later, where an element is used.
            return (List<ServiceConfig>) stream.fromXML(xml);
        } catch (Exception e) {
            return null;
        }
    }

    public ServiceConfig fromXml2Config(String cofingXml) {
        try {
            return (ServiceConfig) stream.fromXML(cofingXml);
        } catch (Exception e) {
            return null;
        }
    }

    public String toXml(ServiceStatic st) {
        try {
            return stream.toXML(st);
        } catch (Exception e) {
            return null;
        }
    }

    public ServiceStatic fromXml2Static(String xml) {
        try {
            return (ServiceStatic) stream.fromXML(xml);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public List<ServiceStatic> fromXml2Statics(String xml) {
        try {
            return (List<ServiceStatic>) stream.fromXML(xml);
        } catch (Exception e) {
            return null;
        }
    }

    public String serviceStatics2Xml(List<ServiceStatic> ssts) {
        try {
            return stream.toXML(ssts);
        } catch (Exception e) {
            return null;
        }
    }

}
