/*
 * Holds one business entity class and its cache policy, and converts both to and from a single XML
 * element with businessEntityClass and cachePolicy attributes. readXml fills the fields from a
 * reader positioned on that start element, loading the class by name. writeXml emits the same
 * element again. The policy stays FULL_CACHE when the attribute is absent.
 */
package dorvizo.pi3000.framework.cache;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.xml.IXmlSerializable;

/**
 * 指定业务实体的缓冲类型.
 * 
 * 1. 完全缓冲：业务实体所在的整个表都不会改变的情况下
 * 2. 增量缓冲：业务实体所在的表会发生增减操作
 */
public class BusinessEntityCachePolicy implements IXmlSerializable{

	private Class businessEntityClass;
	/**
	 * Default kept when the XML element has no cachePolicy attribute or the setter is never
	 * called.
	 */
	private CachePolicy cachePolicy = CachePolicy.FULL_CACHE;
	
	@Override
	public void readXml(XMLStreamReader p_reader) {
		try {
			if(p_reader.isStartElement()) {
				String className = p_reader.getAttributeValue(null,"businessEntityClass");
				String policyName = p_reader.getAttributeValue(null, "cachePolicy");
				
				if(className == null) {
					throw new MWRuntimeException("从配置文件中读取业务实体的缓冲策略失败，原因为：businessEntityClass为空。");
				}
				
				try {
					// The class is resolved through the current thread's context class loader; a
					// class that cannot be found becomes an MWRuntimeException naming it.
					this.businessEntityClass = Thread.currentThread().getContextClassLoader().loadClass(className);
				} catch (ClassNotFoundException e) {
					
					throw new MWRuntimeException("从配置文件中读取业务实体的缓冲策略失败，原因为：加载类型["+className+"]失败，无法找到该类型。");
				}
				// valueOf needs the exact constant name, so FULL_CACHE is accepted, while an
				// unknown or lowercase name throws IllegalArgumentException, which the
				// XMLStreamException handler below does not catch.
				if (policyName != null)
					this.cachePolicy = CachePolicy.valueOf(CachePolicy.class, policyName);
				
				// Two advances move the reader past this start element and the event after it (its
				// end element for the empty element writeXml produces), so the caller resumes
				// after it.
				p_reader.next();
				p_reader.next();
			}
			
		} catch (XMLStreamException e) {
			throw new MWRuntimeException(String.format("从配置文件中读取业务实体的缓冲策略失败，请参考：[%1$s]",e.getMessage()));
		}
	}

	@Override
	public void writeXml(XMLStreamWriter p_writer) {
		// With no entity class set, nothing is written and the policy is left out of the output.
		if(this.businessEntityClass==null)
			return;
		
		try {
			p_writer.writeStartElement("cachePolicy");
			p_writer.writeAttribute("businessEntityClass", this.businessEntityClass.getName());
			p_writer.writeAttribute("cachePolicy", this.cachePolicy.toString());
			p_writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new MWRuntimeException(String.format("序列化业务实体[%1$s]失败，请参考：[%2$s]",this.businessEntityClass.getName(),e.getMessage()));
		}
	}

	public BusinessEntityCachePolicy() {
		
	}
	
	public Class getBusinessEntityClass() {
		return businessEntityClass;
	}

	public void setBusinessEntityClass(Class businessEntityClass) {
		this.businessEntityClass = businessEntityClass;
	}

	public CachePolicy getCachePolicy() {
		return cachePolicy;
	}

	public void setCachePolicy(CachePolicy cachePolicy) {
		this.cachePolicy = cachePolicy;
	}

}
