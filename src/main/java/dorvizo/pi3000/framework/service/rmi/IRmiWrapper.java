/*
 * Remote entry point that takes a whole method call as one argument.
 */
package dorvizo.pi3000.framework.service.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRmiWrapper extends Remote {
	public Object invoke(MethodInvocation invocation) throws RemoteException;
}
