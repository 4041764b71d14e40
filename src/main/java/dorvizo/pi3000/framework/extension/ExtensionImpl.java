/*
 * XML-bound entry for one extension implementation: the class name ExtensionManager instantiates,
 * and named parameters it writes into fields of the new object.
 */
package dorvizo.pi3000.framework.extension;

import dorvizo.pi3000.framework.xml.XmlArray;
import dorvizo.pi3000.framework.xml.XmlAttribute;
import dorvizo.pi3000.framework.xml.XmlElement;
import dorvizo.pi3000.framework.xml.XmlSerializable;

@XmlSerializable
@XmlElement(name = "extensionImpl")
public class ExtensionImpl {

    @XmlAttribute(name = "id")
    private String id;
    /**
     * Loaded through the thread context class loader, so it must be a fully qualified name visible
     * to that loader.
     */
    @XmlAttribute(name = "class")
    private String implClass;
    /**
     * The name of each param must match a field declared directly on the implementation class.
     */
    @XmlArray(name = "params")
    private ExtensionImplParam[] extensionImplParams = new ExtensionImplParam[0];

    public String getId() {
        return id;
    }

    public String getImplClass() {
        return implClass;
    }

    public ExtensionImplParam[] getExtensionImplParams() {
        return this.extensionImplParams;
    }

}
