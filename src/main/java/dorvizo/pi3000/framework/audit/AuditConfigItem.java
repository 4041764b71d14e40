package dorvizo.pi3000.framework.audit;

import dorvizo.pi3000.framework.xml.XmlElement;
import dorvizo.pi3000.framework.xml.XmlSerializable;

/**
 * 审计配置段（auditConfigSection/auditItems）中的一项。
 */
@XmlSerializable
@XmlElement(name = "auditItem")
public class AuditConfigItem {
}
