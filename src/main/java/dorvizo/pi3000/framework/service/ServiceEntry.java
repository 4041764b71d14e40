package dorvizo.pi3000.framework.service;

/**
 * 本地注册服务的登记项：服务名、服务实现类及服务代理对象。
 */
public class ServiceEntry {
	/** 服务名 */
	private String serviceName;
	/** 服务实现类 */
	private Class<?> serviceClass;
	/** 服务对象（代理） */
	private Object service;

	/**
	 * @return 服务名
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param p_serviceName
	 *            服务名
	 */
	public void setServiceName(String p_serviceName) {
		this.serviceName = p_serviceName;
	}

	/**
	 * @return 服务实现类
	 */
	public Class<?> getServiceClass() {
		return serviceClass;
	}

	/**
	 * @param p_serviceClass
	 *            服务实现类
	 */
	public void setServiceClass(Class<?> p_serviceClass) {
		this.serviceClass = p_serviceClass;
	}

	/**
	 * @return 服务对象
	 */
	public Object getService() {
		// Holds the proxy, whose runtime class may differ from serviceClass; use getServiceClass
		// for the implementation type.
		return service;
	}

	/**
	 * @param p_service
	 *            服务对象
	 */
	public void setService(Object p_service) {
		this.service = p_service;
	}
}
