/*
 * Forwards each proxy call to the wrapped service. During the call, the thread's context class
 * loader is set to the service's own loader, and the previous loader is put back in the finally
 * block.
 */
package dorvizo.pi3000.framework.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LocalServiceInvocationHandler implements InvocationHandler {
	
	private Object targetService;
	
	public LocalServiceInvocationHandler(Object targetService) {
		this.targetService = targetService;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		ClassLoader oldClassLoader  = Thread.currentThread().getContextClassLoader();
		try{
		Thread.currentThread().setContextClassLoader(targetService.getClass().getClassLoader());
		return method.invoke(targetService, args);
		}catch(InvocationTargetException e){
			// Unwraps the reflection wrapper so the caller sees the exception the service itself
			// threw.
			throw e.getTargetException();
		}finally{
			Thread.currentThread().setContextClassLoader(oldClassLoader );
		}
		
	}

}
