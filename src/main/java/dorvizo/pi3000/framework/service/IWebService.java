/*
 * Web service contract: a self-description and an XML string call.
 */
package dorvizo.pi3000.framework.service;

public interface IWebService extends IService {

	/** 返回服务自说明信息
	 * @return  服务自说明信息
	 */
	public String readme();
	
	public String MWInvokeXML(String xml);
}
