/*
 * Base class for client-side agents of remote services. Subclasses name their service type and
 * make calls through the client from getXmlRpcClient. The URL and access mode are plain fields set
 * by a constructor or setter, and the client is built from them lazily on first use.
 */
package dorvizo.pi3000.framework.service;

import dorvizo.pi3000.framework.archive.base.IAchvDataAccess;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.xmlrpc.WebServiceClient;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcClient;

/**
 * 远程服务调用代理类
 *
 */
public abstract class XmlRpcServiceAgent implements IAchvDataAccess {
	protected XmlRpcClient xmlRpcClient;
	protected String serviceUrl = "";
	protected String serviceAccessMode = ServiceDescriptor.SERVICEACCESSMODE_XMLRPC; 
	//是否记录请求执行情况
	protected boolean needQueryTTE = false;

	/**
	 * 返回当前服务类型名称
	 * @return
	 */
	public abstract String getServiceType();
	
	/**
	 * Throws when the URL is empty. The client is created once and then reused, so changing the
	 * URL or mode later does not affect an existing client.
	 */
	protected XmlRpcClient getXmlRpcClient(){
		if (getServiceUrl().equals("")){
			throw new MWRuntimeException(String.format("尚未指定[%1$s]的服务代理所要连接的远程服务的URL。", this.getServiceType()));
		}
		
		if (this.xmlRpcClient == null){
			// The mode is compared in upper case, so webservice and WebService both select
			// WebServiceClient. Any value other than the two constants throws.
			if (this.getServiceAccessMode().toUpperCase().equals(ServiceDescriptor.SERVICEACCESSMODE_WEBSERVICE)){
				this.xmlRpcClient = new WebServiceClient(this.getServiceUrl());
			}
			else if (this.getServiceAccessMode().toUpperCase().equals(ServiceDescriptor.SERVICEACCESSMODE_XMLRPC)){

				xmlRpcClient = new XmlRpcClient(this.getServiceUrl(),0);
			}
			else{
				throw new MWRuntimeException(String.format("初始化[%1$s]的服务代理对象失败！无法识别的服务访问方式[%2$s]。", this.getServiceType(),this.getServiceAccessMode()));
			}
		}		
		
		//将是否记录请求执行情况的标志同步到xmlRpcClient
		if(xmlRpcClient instanceof IAchvDataAccess){
			xmlRpcClient.setNeedQueryTTE(needQueryTTE);
		}

		return this.xmlRpcClient;
	}

	public XmlRpcServiceAgent(){
	}
	
	public XmlRpcServiceAgent(String p_url){
		this();
		this.serviceUrl = p_url;
	}

	public XmlRpcServiceAgent(String p_url, String p_accessMode){
		this();
		this.serviceUrl = p_url;
		this.serviceAccessMode = p_accessMode;
	}	
	
	/**
	 * 远程服务地址
	 * @return
	 */
	public String getServiceUrl() {
		return this.serviceUrl;
	}
	
	/**
	 * 远程服务地址
	 * @param p_serviceUrl 远程服务地址
	 */
	public void setServiceUrl(String p_serviceUrl) {
		this.serviceUrl = p_serviceUrl;
	}
	
	/**
	 * 远程服务访问方式
	 * @return
	 */
	public String getServiceAccessMode() {
		return this.serviceAccessMode;
	}
	
	/**
	 * 远程服务访问方式
	 * @param p_serviceAccessMode  远程服务访问方式
	 */
	public void setServiceAccessMode(String p_serviceAccessMode){
		this.serviceAccessMode = p_serviceAccessMode;
	}
	
	public void setNeedQueryTTE(boolean needQueryTTE) {
		this.needQueryTTE = needQueryTTE;
	}

	public boolean isNeedQueryTTE() {
		return needQueryTTE;
	}

}
