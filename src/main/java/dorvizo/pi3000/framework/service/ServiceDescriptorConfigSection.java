/*
 * Configuration section object whose serviceDescriptors array holds the descriptors that
 * PlatformRpcServiceFactory scans for the broker URL.
 */
package dorvizo.pi3000.framework.service;

import dorvizo.pi3000.framework.xml.XmlArray;
import dorvizo.pi3000.framework.xml.XmlElement;
import dorvizo.pi3000.framework.xml.XmlSerializable;

/**
 *  服务描述配置段对象
 *
 */
@XmlSerializable
@XmlElement(name = "serviceDescriptorConfigSection")
public class ServiceDescriptorConfigSection {

	/**
	 * Null until it is set; the getter returns this array itself, not a copy.
	 */
	@XmlArray(name = "serviceDescriptors")
	private ServiceDescriptor[] descriptors;

	public ServiceDescriptor[] getDescriptors() {
		return descriptors;
	}

	public void setDescriptors(ServiceDescriptor[] descriptors) {
		this.descriptors = descriptors;
	}
}
