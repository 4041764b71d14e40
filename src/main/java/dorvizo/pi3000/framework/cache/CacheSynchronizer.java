/*
 * Keeps caches on several hosts in step by sending add, modify and remove commands over a JGroups
 * channel and passing received commands to registered ICacheObjectReceiver instances. start must
 * run first: it opens and connects the channel from platform configuration, registers a shutdown
 * handler that calls stop, and makes sure a BusinessEntityCacheObjectReceiver is listed.
 * addObject, updateObject and removeObject wrap the object in a CacheSynchronizeCommand and send
 * its bytes to the group. receive decodes incoming bytes and calls each receiver in list order.
 * stop closes the channel and empties the receiver list.
 */
package dorvizo.pi3000.framework.cache;

import java.util.ArrayList;
import java.util.EventObject;

import dorvizo.pi3000.framework.event.IEventHandler;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.Platform;

import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.ExtendedReceiverAdapter;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.View;

public class CacheSynchronizer extends ExtendedReceiverAdapter implements ICacheSynchronizer,ISingletonObject {

	/**
	 * Configuration keys read in start: the group name passed to connect and the properties string
	 * used to build the JChannel.
	 */
	public static final String CACHE_MULTICAST_GROUP_NAME = "cacheMulticastGroupName";
	public static final String CACHE_MULTICAST_GROUP_PROPERTIES = "cacheMulticastGroupProperties";
	
	private Channel channel;
	/**
	 * Called in registration order for every decoded message; created in the constructor and
	 * emptied by stop, unload and unRegisterAll.
	 */
	private ArrayList<ICacheObjectReceiver> receivers;
	
	/**
	 * Passed to Platform.addShutdownHandler in start; when fired it calls stop on the enclosing
	 * synchronizer.
	 */
	private class CacheSynchronizerStopHandler implements IEventHandler {
		public void onFire(Object p_sender, EventObject p_args) {
			CacheSynchronizer.this.stop();
			
			System.out.println("缓冲同步器已停止。");
		}
	}
	
	/**
	 * Optional; while unset, viewAccepted only prints a notice.
	 */
	private IViewChangedHandler changedHandler = null;
	
	public void setViewChangedHandler(IViewChangedHandler handler)
	{
		this.changedHandler = handler;
	}
	
	/**
	 * A null byte array (the object was not Serializable) makes this a no-op with no error.
	 */
	private void sendCommand(CacheSynchronizeCommand p_command) {
		byte[] commandBytes = p_command.toByteArray();
		
		if (commandBytes != null) {
			// A null destination sends the message to every group member.
			Message message = new Message(null,null,commandBytes);
			try {
				this.channel.send(message);
			} catch (Exception e) {
				throw new MWRuntimeException(String.format("发送缓冲对象同步命令时发生异常，请参考:%1$s",e.getMessage()),e);
			}
		}
	}
	
	private static CacheSynchronizer instance = null;
	
	/**
	 * 单例，通过getInstance获取实例
	 */
	private CacheSynchronizer() {
		receivers = new ArrayList<ICacheObjectReceiver>();
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	static public CacheSynchronizer getInstance()
	{
		if( instance == null)
			instance = new CacheSynchronizer();
		
		return instance;
	}
	
	@Override
	public void receive(Message p_message) {
		CacheSynchronizeCommand command = new CacheSynchronizeCommand();
		// The buffer carries the bytes toByteArray built on the sending host; a command without a
		// decoded object is ignored.
		command.fromByteArray(p_message.getBuffer());
		
		if (command.getCacheObject() != null) {
			
			for (ICacheObjectReceiver receiver:receivers) {
				
				// Unknown command codes fall to default and are skipped for that receiver.
				switch (command.getCommandType()) {
				case CacheSynchronizeCommand.COMMAND_ADD_OBJECT:
					receiver.objectAdded(command.getCacheObject());
					break;
				case CacheSynchronizeCommand.COMMAND_MODIFY_OBJECT:
					receiver.objectUpdated(command.getCacheObject());
					break;
				case CacheSynchronizeCommand.COMMAND_REMOVE_OBJECT:
					receiver.objectRemoved(command.getCacheObject());
					break;
				default:
					break;
				}
			}
		}
		
	}

	@Override
	public void viewAccepted(View view)
	{
		// Members are read from the channel's current view, not from the argument.
		if(channel.getView() != null)
		{
			System.out.println(String.format("群组成员发生变化,当前群组中共有%1$s台主机,详细信息如下：",String.valueOf(channel.getView().getMembers().size())));
			
			for (Address address:channel.getView().getMembers()) {
				System.out.println(address);
			}

			if(changedHandler != null)
			{
				changedHandler.viewChanged(channel.getView());
			}else{
				System.out.println("changedHandler=null");
			}
			
		}
	}
	
	@Override
	public void start() {
		 
		try {
			// A new channel is built only when none exists or the previous one is closed, so
			// calling start on a running synchronizer goes straight to the receiver check.
			if (channel == null || !channel.isOpen()) {
				channel = new JChannel(Platform.getPlatform().getConfig().getValue(CACHE_MULTICAST_GROUP_PROPERTIES));
				// With LOCAL off, this host's own messages are not delivered back to it, so
				// receivers only see changes from other members.
				channel.setOpt(Channel.LOCAL,false);
				
				// Routes incoming messages and view changes to this object's receive and
				// viewAccepted.
				channel.setReceiver(this);
				
				if (!channel.isConnected()) {
					channel.connect(Platform.getPlatform().getConfig().getValue(CACHE_MULTICAST_GROUP_NAME));
				}
				
				// Added only when a new channel was created, so repeated start calls do not
				// register it twice.
				Platform.getPlatform().addShutdownHandler(new CacheSynchronizerStopHandler());
								
				System.out.println(String.format("缓冲同步器已启动,当前群组中共有%1$s台主机,详细信息如下：",String.valueOf(channel.getView().getMembers().size())));
				
				for (Address address:channel.getView().getMembers()) {
					System.out.println(address);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new MWRuntimeException(String.format("初始化缓冲同步器失败，请参考:%1$s",e.getMessage()),e);
		}
		
		// 检查一下receivers中是否已经存在了BusinessEntityCacheObjectReceiver
		boolean hasEntityReceiver = false;
		// The default entity receiver is added at most once per list, and added again after stop
		// has cleared the list.
		for(ICacheObjectReceiver re:receivers) {
			if (re instanceof BusinessEntityCacheObjectReceiver) {
				hasEntityReceiver = true;
				break;
			}
		}
		
		if (!hasEntityReceiver) {
			receivers.add(new BusinessEntityCacheObjectReceiver());
		}
	}

	@Override
	public void updateObject(Object p_updatedObject) {
		// Each send method needs a connected channel, meaning a successful start with no stop
		// since.
		if (channel == null || !channel.isConnected()) {
			throw new MWRuntimeException("缓冲同步器未正确启动，请调用start方法启动。");
		}
		
		CacheSynchronizeCommand synchronizeCommand = new CacheSynchronizeCommand();
		synchronizeCommand.setCommandType(CacheSynchronizeCommand.COMMAND_MODIFY_OBJECT);
		synchronizeCommand.setCacheObject(p_updatedObject);
		
		sendCommand(synchronizeCommand);
	}

	@Override
	public void addObject(Object p_addedObject) {
		if (channel == null || !channel.isConnected()) {
			throw new MWRuntimeException("缓冲同步器未正确启动，请调用start方法启动。");
		}
		
		CacheSynchronizeCommand synchronizeCommand = new CacheSynchronizeCommand();
		synchronizeCommand.setCommandType(CacheSynchronizeCommand.COMMAND_ADD_OBJECT);
		synchronizeCommand.setCacheObject(p_addedObject);
		
		sendCommand(synchronizeCommand);
		
	}

	@Override
	public void removeObject(Object p_removedObject) {
		if (channel == null || !channel.isConnected()) {
			throw new MWRuntimeException("缓冲同步器未正确启动，请调用start方法启动。");
		}
		
		CacheSynchronizeCommand synchronizeCommand = new CacheSynchronizeCommand();
		synchronizeCommand.setCommandType(CacheSynchronizeCommand.COMMAND_REMOVE_OBJECT);
		synchronizeCommand.setCacheObject(p_removedObject);
		
		sendCommand(synchronizeCommand);
		
	}

	@Override
	public void registerReceiver(ICacheObjectReceiver p_receiver) {
		this.receivers.add(p_receiver);
	}

	@Override
	public void unRegisterAll() {
		this.receivers.clear();
	}

	@Override
	public void stop() {
		// Nulling the field lets a later start build a fresh channel.
		if (channel != null) {
			this.channel.close();
			channel = null;
		}
		
		// Because receivers are cleared, the next start adds the default entity receiver again.
		unRegisterAll();
	}

	@Override
	public String getView() {
		// Returns each member address followed by CRLF, or an empty string when there is no view;
		// start must have created the channel first.
		if(channel.getView() != null)
		{
			StringBuffer buf = new StringBuffer();
			for (Address address:channel.getView().getMembers()) {
				buf.append(address.toString()).append("\r\n");
			}
			
			return buf.toString();
		}else{
			return "";
		}
	}

	/**
	 * Nothing to do here; only start opens the channel.
	 */
	@Override
	public void load() {

	}

	@Override
	public void unload() {
		
		// Unloading drops the receivers but leaves the channel as it is.
		this.unRegisterAll();
	}
}
