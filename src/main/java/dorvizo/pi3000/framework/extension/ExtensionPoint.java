/*
 * XML-bound pairing of a path with its implementations; ExtensionManager matches the path ignoring
 * case and joins the implementations of every point that shares it.
 */
package dorvizo.pi3000.framework.extension;

import dorvizo.pi3000.framework.xml.XmlArray;
import dorvizo.pi3000.framework.xml.XmlAttribute;
import dorvizo.pi3000.framework.xml.XmlElement;
import dorvizo.pi3000.framework.xml.XmlSerializable;

@XmlSerializable
@XmlElement(name = "extensionPoint")
public class ExtensionPoint {

    @XmlAttribute(name = "path")
    private String path;

    @XmlArray(name = "extensionImpls")
    private ExtensionImpl[] extensionImpls = new ExtensionImpl[0];

    public String getPath() {
        return path;
    }

    public ExtensionImpl[] getExtensionImpls() {
        return this.extensionImpls;
    }
}
