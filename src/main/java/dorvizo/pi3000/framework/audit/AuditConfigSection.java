/*
 * Holds the audit configuration items bound through the framework's XML annotations to an
 * auditConfigSection element whose items sit in an auditItems array.
 */
package dorvizo.pi3000.framework.audit;

import dorvizo.pi3000.framework.xml.XmlArray;
import dorvizo.pi3000.framework.xml.XmlElement;
import dorvizo.pi3000.framework.xml.XmlSerializable;

@XmlSerializable
@XmlElement(name = "auditConfigSection")
public class AuditConfigSection
{
	@XmlArray(name = "auditItems")
	private AuditConfigItem[] items;

	public AuditConfigItem[] getItems()
	{
		return items;
	}

	public void setItems(AuditConfigItem[] items)
	{
		this.items = items;
	}	
}
