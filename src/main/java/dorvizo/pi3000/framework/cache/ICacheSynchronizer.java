/*
 * Contract for sending cache changes to a host group and handing incoming ones to receivers;
 * CacheSynchronizer implements it and needs start before any send method.
 */
package dorvizo.pi3000.framework.cache;

import dorvizo.pi3000.framework.platform.ISingletonObject;

public interface ICacheSynchronizer extends ISingletonObject {
	
	/**
	 * 开始缓冲同步
	 */
	public void start();
	
	/**
	 * 将修改过的对象发送给群组
	 * @param p_updatedObject
	 */
	public void updateObject(Object p_updatedObject);
	
	/**
	 * 将创建的对象发送给群组
	 * @param p_addedObject
	 */
	public void addObject(Object p_addedObject);
	
	/**
	 * 将删除的对象发送给群组
	 * @param p_removedObject
	 */
	public void removeObject(Object p_removedObject);
	
	/**
	 * The implementation does not remove duplicates; a receiver registered twice runs twice per
	 * message.
	 */
	public void registerReceiver(ICacheObjectReceiver p_receiver);
	
	public void unRegisterAll();
	
	/**
	 * In the implementation, stop also removes every registered receiver.
	 */
	public void stop();
	
	public String getView();
	
	public void setViewChangedHandler(IViewChangedHandler p_handler);
}
