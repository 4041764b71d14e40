/*
 * Holds per-class cache policy entries as a list and reads or writes them as one
 * BusinessEntityCachePolicies XML element whose children are individual policy elements. Lookups
 * and updates scan the list linearly and act on the first entry whose class equals the given one.
 */
package dorvizo.pi3000.framework.cache;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.xml.IXmlSerializable;

/**
 * 业务实体对象缓冲策略集合类。
 *
 */
public class BusinessEntityCachePolicies extends ArrayList<BusinessEntityCachePolicy> implements IXmlSerializable {
	@Override
	public void readXml(XMLStreamReader p_reader) {
		BusinessEntityCachePolicy newPolicy;

		try {
			// Does nothing unless the reader sits on the BusinessEntityCachePolicies start
			// element. The loop ends only when the reader reaches an end element, so each child
			// readXml must advance the reader past its own element.
			if (p_reader.isStartElement() && p_reader.getLocalName().equals("BusinessEntityCachePolicies")) {
				p_reader.next();

				while (!p_reader.isEndElement()) {
					newPolicy = new BusinessEntityCachePolicy();
					newPolicy.readXml(p_reader);
					add(newPolicy);
				}
			}
		} catch (XMLStreamException e) {
			throw new MWRuntimeException("从配置文件中读取业务实体的缓冲策略列表失败，请参考：" + e.getMessage());
		}
	}

	@Override
	public void writeXml(XMLStreamWriter p_writer) {
		try {
			p_writer.writeStartElement("BusinessEntityCachePolicies");
			for (int i=0; i<size(); i++) {
				get(i).writeXml(p_writer);
			}
			p_writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new MWRuntimeException("序列化业务实体的缓冲策略列表失败，请参考：" + e.getMessage());
		}
	}

	/**
	 * 获取某业务实体类型对应的缓冲策略，未设置时返回全量缓存策略。
	 * 
	 * @param p_businessEntityClass
	 * @return
	 */
	public CachePolicy getCachePolicy(Class p_businessEntityClass) {
		for (int i=0; i<size(); i++) {
			BusinessEntityCachePolicy policy = get(i);

			if (policy.getBusinessEntityClass().equals(p_businessEntityClass)) {
				return policy.getCachePolicy();
			}
		}

		// Classes without an entry default to full caching.
		return CachePolicy.FULL_CACHE;
	}

	/**
	 * 设置某业务实体的缓冲策略。
	 * 
	 * @param p_businessEntityClass
	 * @param p_cachePolicy
	 */
	public void setCachePolicy(Class p_businessEntityClass, CachePolicy p_cachePolicy) {
		// Null arguments are ignored. An existing entry is changed in place, otherwise one new
		// entry is appended, so a list built only through this method holds at most one entry per
		// class.
		if (p_businessEntityClass == null || p_cachePolicy == null)
			return;

		for (int i=0; i<size(); i++) {
			BusinessEntityCachePolicy policy = get(i);

			if (policy.getBusinessEntityClass().equals(p_businessEntityClass)) {
				policy.setCachePolicy(p_cachePolicy);
				return;
			}
		}
		
		BusinessEntityCachePolicy policy = new BusinessEntityCachePolicy();
		policy.setBusinessEntityClass(p_businessEntityClass);
		policy.setCachePolicy(p_cachePolicy);
		add(policy);
	}
}
