/*
 * Keeps one registry for the whole process that maps service names either to local objects or to
 * remote agent classes. Local services arrive through registry, are wrapped in a JDK proxy and,
 * when RMI is enabled, are also exported. Remote ones come from a name-to-class table filled in
 * the constructor. A lookup by name tries the local map first, then RMI (only in the two-argument
 * getService), and then builds a fresh XML-RPC agent through PlatformRpcServiceFactory.
 */
package dorvizo.pi3000.framework.service;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.codetip.AgentClassParser;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.service.rmi.RmiServiceRegistry;
import dorvizo.pi3000.framework.utility.StringUtil;

public class ServiceRegister implements ISingletonObject {

	/**
	 * Maps a service name to an entry holding the proxy and the class of the registered target.
	 */
	private ConcurrentHashMap<String, ServiceEntry> localServices = new ConcurrentHashMap<String, ServiceEntry>();

	private static ServiceRegister instance = null;

	/**
	 * Maps a service name to a fully qualified agent class name; used only by XML-RPC lookups and
	 * by listService.
	 */
	private ConcurrentHashMap<String, String> agentClzz = new ConcurrentHashMap<String, String>();

	private ServiceRegister() {
		agentClzz
		.put("ApplicationModelService",
				"dorvizo.pi3000.businessmodel.serviceagent.ApplicationModelServiceAgent");
		agentClzz
		.put("BusinessRunTimeService",
				"dorvizo.pi3000.businessmodel.serviceagent.BusinessRunTimeServiceAgent");
		agentClzz
		.put("InfrastructureService",
				"dorvizo.pi3000.businessmodel.serviceagent.InfrastructureServiceAgent");
		agentClzz
		.put("ObjectModelService",
				"dorvizo.pi3000.businessmodel.serviceagent.ObjectModelServiceAgent");
		agentClzz
		.put("SecurityModelService",
				"dorvizo.pi3000.businessmodel.serviceagent.SecurityModelServiceAgent");
		agentClzz
		.put("RpcDataAccessService",
				"dorvizo.pi3000.businessmodel.serviceagent.RpcDataAccessServiceAgent");
		agentClzz
		.put("RpcDataAccessExtService",
				"dorvizo.pi3000.businessmodel.serviceagent.RpcDataAccessExtServiceAgent");
		
		agentClzz
		.put("FileService",
				"dorvizo.pi3000.file.serviceagent.FileServiceAgent");
		agentClzz
		.put("FileStreamVDService",
				"dorvizo.pi3000.file.serviceagent.FileStreamVDServiceAgent");
		
		agentClzz
		.put("ServiceBroker",
				"dorvizo.pi3000.servicebroker.serviceagent.ServiceBrokerAgent");
		
		
		agentClzz
		.put("WorkflowModelService",
				"dorvizo.pi3000.workflow.serviceagent.WorkflowModelServiceAgent");
		agentClzz
		.put("WorkflowRuntimeService",
				"dorvizo.pi3000.workflow.serviceagent.WorkflowRuntimeServiceAgent");
		
		agentClzz
				.put("TaskDispatchModelService",
						"dorvizo.pi3000.taskdispatch.serviceagent.TaskDispatchModelServiceAgent");		
		agentClzz
		.put("TaskDispatcherService",
				"dorvizo.pi3000.taskdispatch.serviceagent.TaskDispatchServiceAgent");	
		
		agentClzz
		.put("MessageService",
				"dorvizo.pi3000.message.serviceagent.MessageServiceAgent");
		
		agentClzz
				.put(ServiceNameConstants.REPORT_REPORTSERVICE,
						"dorvizo.pi3000.report.serviceagent.ReportServiceAgent");
		
		agentClzz
				.put(ServiceNameConstants.GRAPH_GRAPHSERVICE,
						"dorvizo.pi3000.graph.serviceagent.GraphServiceAgent");
		
		agentClzz
				.put(ServiceNameConstants.SEARCH_SEARCHSERVICE,
						"dorvizo.pi3000.search.serviceagent.SearchServiceAgent");
		
		agentClzz.put(ServiceNameConstants.SEARCH_MODELSERVICE,
				"dorvizo.pi3000.search.serviceagent.SearchModelServiceAgent");
		
		//查找标注RpcAgent注解的类作为远程服务代理类，按照严格的代理，通过类的注解来声明代理的名称。
		List<String> clzz = new AgentClassParser().getAgentClassNames();
		// This loop runs after the built-in entries, so an annotated class with the same
		// serviceName replaces the built-in class name.
		for(String c:clzz){
			try {
				// If the class fails to load, the exception is swallowed and that class is
				// skipped.
				Class<?> clz = Class.forName(c);
				RpcAgent ag =	clz.getAnnotation(RpcAgent.class);
				if(ag != null){
					agentClzz.put(ag.serviceName(),c);
				}
			} catch (Exception e) {

			}
		}
	}

	public static synchronized ServiceRegister getInstance() {
		// Synchronized, so only the first caller builds the instance.
		if (instance == null) {
			instance = new ServiceRegister();
		}
		return instance;
	}

	/** 注册一个服务
	 * 
	 * @param target
	 * @param serviceName
	 */
	public void registry(Object target, String serviceName) {
		if (target == null || StringUtil.isNullOrEmpty(serviceName)) {
			throw new MWRuntimeException("无法注册服务:必须指定服务对象及服务名");
		}
		// A duplicate name is not rejected: a warning is logged, and the new target replaces the
		// old entry below.
		if (this.localServices.containsKey(serviceName)) {
			Platform.getPlatform()
					.getLogger()
					.warn("已注册服务:"
							+ serviceName
							+ "["
							+ localServices.get(serviceName).getServiceClass()
									.getName() + ",被["
							+ target.getClass().getName() + "]覆盖");
		}
		ServiceEntry entry = new ServiceEntry();
		entry.setServiceName(serviceName);
		entry.setServiceClass(target.getClass());

		// The proxy implements only the interfaces the target's class declares directly. Callers
		// must therefore cast the result to one of those interfaces, not to the class itself.
		Object proxy = Proxy.newProxyInstance(target.getClass()
				.getClassLoader(), target.getClass().getInterfaces(),
				new LocalServiceInvocationHandler(target));
		entry.setService(proxy);
		localServices.put(serviceName, entry);

		// With enableRMI set, RMI export is attempted too; any failure there is ignored and the
		// local registration stands.
		if (!Platform.getPlatform().isEnableRMI()) {
			return;
		}
		RmiServiceRegistry<Object> rmiReg = new RmiServiceRegistry<Object>();

		try {
			rmiReg.register(serviceName, target);
		} catch (Exception e) {
		}

	}

	/**
	 * 取消服务注册
	 */
	public void unRegisterAll() {
		// This also clears the agent table built in the constructor. Because getInstance keeps
		// returning the same instance, remote names stay unresolvable afterwards.
		this.localServices.clear();
		this.agentClzz.clear();
	}

	/**
	 * 获取服务列表
	 * 
	 * @return 键以 local:本地服务 rpc:rpc服务 为前缀
	 */
	public Map<String, String> listService() {
		// Example: a local FileService plus the built-in agent give the keys local:FileService and
		// rpc:FileService, and both are kept because the prefixes differ.
		HashMap<String, String> services = new HashMap<String, String>();
		for (Map.Entry<String, ServiceEntry> entry : localServices.entrySet()) {
			services.put("local:" + entry.getKey(), entry.getValue().getServiceClass().getName());
		}
		for (Map.Entry<String, String> entry : agentClzz.entrySet()) {
			services.put("rpc:" + entry.getKey(), entry.getValue());
		}
		return services;
	}

	/**
	 * 按名称顺序定位服务
	 * 
	 * @param serviceName
	 * @return
	 */
	Object getService(String serviceName) {
		if (StringUtil.isNullOrEmpty(serviceName)) {
			throw new MWRuntimeException("必须指定目标服务名");
		}
		Object service = null;
		service = locateLocalService(serviceName);
		if (service == null) {
			service = locateRpcService(serviceName);
		}
		if (service == null) {
			throw new MWRuntimeException("目标服务[" + serviceName + "]不存在!");
		} else {
			return service;
		}
	}

	/**
	 * 定位本地服务
	 * 
	 * @param serviceName
	 * @return
	 */
	private Object locateLocalService(String serviceName) {

		if (localServices.containsKey(serviceName)) {
			return localServices.get(serviceName).getService();
		}

		return null;
	}

	/** 定位远程服务
	 * 
	 * @param serviceName
	 * @return
	 */
	private Object locateRmiService(String serviceName, Class interfaceClass) {
		// Any RMI failure becomes null, so the caller falls through to XML-RPC.
		RmiServiceRegistry<Object> rmiReg = new RmiServiceRegistry<Object>();
		try {
			return rmiReg.locate(serviceName,
					interfaceClass);
		} catch (Exception e) {
			return null;
		}
	}

	/** 定位远程rpc服务
	 * 
	 * @param serviceName
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private Object locateRpcService(String serviceName) {
		// Each call creates a new agent instance, and nothing is cached here. A creation failure
		// is rethrown with the service name and class.
		if (agentClzz.containsKey(serviceName)) {
			try {
				Class c = Class.forName(agentClzz.get(serviceName));
				return PlatformRpcServiceFactory.getServiceAgent(c);
			} catch (Exception e) {
				throw new MWRuntimeException("无法创建目标服务代理["
						+ serviceName + "],class=" + agentClzz.get(serviceName), e);
			}

		}
		return null;
	}

	/**
	 * Lookup order is local, then RMI with the given interface, then XML-RPC; an error is thrown
	 * only when all three give nothing.
	 */
	@SuppressWarnings("rawtypes")
	public Object getService(String serviceName, Class interfaceClass) {
		if (StringUtil.isNullOrEmpty(serviceName)) {
			throw new MWRuntimeException("必须指定目标服务名");
		}
		Object service = null;
		service = locateLocalService(serviceName);
		if (service == null) {
			service = locateRmiService(serviceName, interfaceClass);
			if (service == null){
				service = locateRpcService(serviceName);
			}
		}
		if (service == null) {
			throw new MWRuntimeException("目标服务[" + serviceName + "]不存在!");
		} else {
			return service;
		}
	}

	/**
	 * Nothing to load here, because the constructor already fills the agent table.
	 */
	@Override
	public void load() {

	}

	@Override
	public void unload() {
		this.unRegisterAll();
	}

}
