/*
 * XML-bound configuration section that holds extension points, which ExtensionManager scans by
 * path. merge appends another section's points after this section's own points.
 */
package dorvizo.pi3000.framework.extension;

import java.util.ArrayList;

import dorvizo.pi3000.framework.configuration.IConfiguraitonMergeable;
import dorvizo.pi3000.framework.xml.XmlArray;
import dorvizo.pi3000.framework.xml.XmlElement;
import dorvizo.pi3000.framework.xml.XmlSerializable;

@XmlSerializable
@XmlElement(name = "extensionConfigSection")
public class ExtensionConfigSection implements IConfiguraitonMergeable {

    /**
     * Starts as an empty array rather than null, so merge and ExtensionManager can loop over it
     * without checks.
     */
    @XmlArray(name = "extensionPoints")
    private ExtensionPoint[] extensionPoints = new ExtensionPoint[0];

    public ExtensionPoint[] getExtensionPoints() {
        return this.extensionPoints;
    }

    /**
     * A null argument or one of another type is ignored. Points with the same path are kept side
     * by side, not combined; ExtensionManager later gathers every point whose path matches.
     */
    public void merge(Object p_mergee) {
        if (p_mergee != null && p_mergee instanceof ExtensionConfigSection) {
            ArrayList<ExtensionPoint> list = new ArrayList<ExtensionPoint>();
            for (ExtensionPoint ep : this.extensionPoints) {
                list.add(ep);
            }

            ExtensionConfigSection mergee = (ExtensionConfigSection) p_mergee;
            for (ExtensionPoint ep : mergee.getExtensionPoints()) {
                list.add(ep);
            }

            this.extensionPoints = list.toArray(this.extensionPoints);
        }
    }
}
