package dorvizo.pi3000.framework.service.rmi;

import java.lang.reflect.Proxy;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.ConcurrentHashMap;

import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.StringUtil;

public class RmiServiceRegistry<T> {

    /**
     * Holds the latest proxy per service name and is shared by all registry instances; looking up
     * the same name again replaces the entry.
     */
    private static ConcurrentHashMap<String, Object> serviceCache = new ConcurrentHashMap<String, Object>();

    public T locate(String serviceName, Class<T> serviceInterface) {
        String port = Platform.getPlatform().getRMIPort();
        return internalLocate(String.format("rmi://127.0.0.1:%s/", port), serviceName, serviceInterface);
    }

    @SuppressWarnings("unchecked")
    private T internalLocate(String rmiUrl, String serviceName, Class<T> serviceInterface) {
        try {
            if (!rmiUrl.endsWith("/"))
                rmiUrl += "/";
            IRmiWrapper service = (IRmiWrapper) Naming.lookup(rmiUrl + serviceName);
            T proxy = (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[] { serviceInterface },
                    new RMIInvocationHandler(rmiUrl + serviceName, service));
            serviceCache.put(serviceName, proxy);
            return proxy;
        } catch (Exception e) {
            e.printStackTrace();
            // Any lookup or proxy failure has its trace printed and then surfaces as an unchecked
            // exception naming the service.
            throw new RuntimeException("无法定位RMI服务:" + serviceName);
        }
    }

    public T locate(String rmiUrl, String serviceName, Class<T> serviceInterface) {
        String port = Platform.getPlatform().getRMIPort();
        // A null or empty URL falls back to the local address and platform port.
        if (StringUtil.isNullOrEmpty(rmiUrl))
            return internalLocate(String.format("rmi://127.0.0.1:%s/", port), serviceName, serviceInterface);
        else
            return internalLocate(rmiUrl, serviceName, serviceInterface);
    }

    public void register(String serviceName, Object service) throws Exception {
        String port = Platform.getPlatform().getRMIPort();
        try {
            // Any failure here, such as a registry already running on this port, is ignored and
            // the rebind still proceeds.
            LocateRegistry.createRegistry(Integer.parseInt(port));
        } catch (Exception e) {
        }
        IRmiWrapper wrapper = new RmiWrapper(service);
        Naming.rebind(String.format("rmi://127.0.0.1:%s/", port) + serviceName, wrapper);
    }

}
