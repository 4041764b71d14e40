/*
 * Server half of the RMI bridge: an exported remote object that replays a MethodInvocation on a
 * local target through reflection.
 */
package dorvizo.pi3000.framework.service.rmi;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import dorvizo.pi3000.framework.xmlrpc.ClientContextHolder;

public class RmiWrapper extends UnicastRemoteObject implements IRmiWrapper {

    private static final long serialVersionUID = 3264543452205572879L;

    private Object target;

    protected RmiWrapper() throws RemoteException {
        super();
    }

    public RmiWrapper(Object service) throws RemoteException {
        target = service;
    }

    @Override
    public Object invoke(MethodInvocation invocation) {
        try {
            // Resolves a public method by name and exact parameter types on the target's runtime
            // class. It then stores the caller's client context in ClientContextHolder before
            // invoking, so code inside the method can read it.
            Method method = target.getClass().getMethod(invocation.getMethodName(), invocation.getParamTyps());
            ClientContextHolder.getInstance().setClientContext(invocation.getClientContext());
            return method.invoke(target, invocation.getParams());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("目标服务方法调用出错!");
        }
    }
}
