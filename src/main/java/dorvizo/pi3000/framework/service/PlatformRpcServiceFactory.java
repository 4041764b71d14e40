/*
 * Resolves remote service URLs and builds XML-RPC agents for them. The broker's own URL is read
 * once from the platform's serviceDescriptorConfigSection and kept in a static field. Every other
 * service type is looked up by asking the broker over one shared static client, and each answer is
 * cached per type until refresh is called. getServiceAgent ties these together by creating an
 * agent and giving it the URL for its own service type.
 */
package dorvizo.pi3000.framework.service;

import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.configuration.IConfiguration;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;
import dorvizo.pi3000.framework.xmlrpc.XmlRpcClient;

/** 
 * 平台XmlRpc模式服务工厂
 * 
 */
public class PlatformRpcServiceFactory {
	// 保存已知的服务描述信息表
	private static ConcurrentHashMap<String, String> serviceDescriptors = new ConcurrentHashMap<String, String>();
	// 服务代理安装路径
	private static String serviceBrokerUrl = null;
	// 服务代理客户端（Agent）
	private static XmlRpcClient serviceBrokerAgent = new XmlRpcClient();
	
	/** 返回服务代理服务地址（URL）
	 * 
	 */
	public static String getServiceBrokerUrl() {
		// The config is read only while no URL is cached. If no descriptor matches, the field
		// stays null and the next call reads the config again.
		if (serviceBrokerUrl == null) {
			// 获取平台配置信息
			IConfiguration config = Platform.getPlatform().getConfig();
			// 获取当前服务配置中“服务描述信息”配置段的对象 
			ServiceDescriptorConfigSection configSection = (ServiceDescriptorConfigSection) config.getObject("serviceDescriptorConfigSection");
			// 提取“服务描述”对象数组
			ServiceDescriptor[] descriptors = configSection.getDescriptors();
			// 提取其中的服务代理安装路径
			for (ServiceDescriptor descriptor : descriptors) {
				// There is no break, so when several descriptors match, the last one in the array
				// wins.
				if (descriptor.getType().equalsIgnoreCase("PI3000.Service.ServiceBroker")
						&& descriptor.getAccessMode().equalsIgnoreCase("XmlRpc")) {
					serviceBrokerUrl = descriptor.getUrl();					
				}
			}
		}
		// 服务代理安装路径
		if (StringUtil.isNullOrEmpty(serviceBrokerUrl)) {
			throw new MWRuntimeException(String.format("当前服务[%s]中没有配置代理服务的服务地址!", Platform.getPlatform().getConfig().getValue("serviceType")));
		} else {
			return serviceBrokerUrl;
		}
	}

	/** 返回指定类型服务的安装路径（URL）
	 * @param  p_serviceTypeName 服务类型名称
	 * @return 指定类型的服务的安装路径
	 */
	public static String getServiceUrl(String p_serviceTypeName) {
		if (p_serviceTypeName.equals("PI3000.Service.ServiceBroker")) {
			return getServiceBrokerUrl();
		} else {
			// 设置服务代理的安装地址
			serviceBrokerAgent.setServiceUrl(getServiceBrokerUrl());
			// 若查询的服务没有被当前服务代理过，则由代理服务提供其描述对象
			if (!serviceDescriptors.containsKey(p_serviceTypeName)) {
				ServiceDescriptor serviceDescriptor = (ServiceDescriptor) serviceBrokerAgent.invoke("ServiceBroker.getInterTypedServiceDescriptor", p_serviceTypeName);
				if (serviceDescriptor == null) {
					throw new MWRuntimeException(String.format("代理服务中没有配置[%s]服务的服务地址!", p_serviceTypeName));
				} else {
					// Before caching, .asmx in the URL is replaced by .aspx, so a descriptor URL
					// ending in Svc.asmx is returned ending in Svc.aspx.
					serviceDescriptors.put(p_serviceTypeName, serviceDescriptor.getUrl().replaceAll(".asmx", ".aspx"));
				}
								
			}
			return serviceDescriptors.get(p_serviceTypeName);
		}
	}

	/** 刷新描述信息表
	 * 
	 */
	public static void refresh() {
		// Only the per-type cache is cleared; the broker URL stays cached.
		serviceDescriptors.clear();
	}

	/** 返回指定服务类型的服务代理实例
	 * @param p_serviceAgentType 指定服务的代理类型
	 * @return 指定服务类型的服务代理实例 
	 */
	public static XmlRpcServiceAgent getServiceAgent(Class p_serviceAgentType)
	{
		// Only direct subclasses pass this check, so a class that extends a subclass of
		// XmlRpcServiceAgent is rejected.
		if (p_serviceAgentType.getSuperclass() == XmlRpcServiceAgent.class) {
			try{
			XmlRpcServiceAgent serviceAgent = (XmlRpcServiceAgent) p_serviceAgentType.newInstance();
				serviceAgent.setServiceUrl(getServiceUrl(serviceAgent.getServiceType()));
				return serviceAgent;
			}
			catch(Exception e){
				throw new MWRuntimeException("无法创建 " + p_serviceAgentType.getName() + " 类的实例。",e);
			}
		} else {
			throw new MWRuntimeException(p_serviceAgentType.getName() + " 类不是 XmlRpcServiceAgent 的派生类。");
		}
	}
}
