/*
 * Describes one service endpoint: its id, type, access mode and URL, plus an outer URL, a vip flag
 * and nodes. The fields map to XML attributes of a serviceDescriptor element. The outerUrl,
 * vipFlag and nodes fields are marked to be left out of XML-RPC transfer.
 */
package dorvizo.pi3000.framework.service;

import java.io.Serializable;

import dorvizo.pi3000.framework.xml.XmlAttribute;
import dorvizo.pi3000.framework.xml.XmlElement;
import dorvizo.pi3000.framework.xml.XmlSerializable;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcIgnore;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcSerializable;

/**
 * 服务描述
 *
 */
@XmlSerializable
@XmlElement(name="serviceDescriptor")
@XmlRpcSerializable(alias = "framework.ServiceDescriptor")
public class ServiceDescriptor implements Serializable {

	private static final long serialVersionUID = 6191518976838370925L;
	/**
	 * Access modes are stored in upper case; XmlRpcServiceAgent upper-cases the configured mode
	 * before comparing it with these.
	 */
	public static final String SERVICEACCESSMODE_WEBSERVICE = "WEBSERVICE";
	public static final String SERVICEACCESSMODE_XMLRPC = "XMLRPC";
	
	@XmlAttribute(name="id")
	private String id;
	@XmlAttribute(name="type")
	private String type;
	@XmlAttribute(name="accessMode")
	private String accessMode;
	@XmlAttribute(name="url")
	private String url;
	@XmlAttribute(name="outerUrl")
	@XmlRpcIgnore
	private String outerUrl;	
	@XmlAttribute(name="vip")
	@XmlRpcIgnore
	private String vipFlag = "false";
	@XmlRpcIgnore
	private String nodes;

	/**
	 * 服务ID
	 * @return
	 */
	public String getID(){
		return id;
	}
	
	/**
	 * 服务ID
	 * @param p_id  服务ID
	 */
	public void setID(String p_id){
		id = p_id;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String p_type) {
		type = p_type;
	}

	public String getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(String p_accessMode) {
		accessMode = p_accessMode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String p_url) {
		url = p_url;
	}

	public String getNodes() {
		return nodes;
	}

	public void setNodes(String nodes) {
		this.nodes = nodes;
	}

	public String getVipFlag() {
		return vipFlag;
	}

	public void setVipFlag(String vipFlag) {
		this.vipFlag = vipFlag;
	}
	
	/**
	 * Compares the text without regard to case: TRUE and true give true, while yes, null or any
	 * other value give false.
	 */
	public boolean isVip() {
		return "true".equalsIgnoreCase(vipFlag);
	}

	public void setOuterUrl(String outerUrl) {
		this.outerUrl = outerUrl;
	}

	public String getOuterUrl() {
		return this.outerUrl;
	}

}
