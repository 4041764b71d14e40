/*
 * Keeps caches in several processes in step by broadcasting add, update and remove commands on an
 * ActiveMQ topic and applying commands from other processes to the registered receivers. start
 * must run first: it opens the connection, session, producer and a consumer on one topic, and the
 * send methods refuse to work until the producer exists. Each outgoing message carries this
 * instance's senderID, which lets onMessage drop its own echoes and pass every other command to
 * every receiver. stop closes the producer, session and connection in that order and clears the
 * receivers.
 */
package dorvizo.pi3000.framework.cache;

import java.util.ArrayList;
import java.util.EventObject;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import dorvizo.pi3000.framework.event.IEventHandler;
import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.Platform;
import dorvizo.pi3000.framework.utility.GUID;
import dorvizo.pi3000.framework.utility.StringUtil;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * @类名：JmsCacheSynchronizer
 * @描述：基于mq的缓存同步器
 **/
public class JmsCacheSynchronizer implements ICacheSynchronizer, MessageListener, ExceptionListener {
	/**
	 * 当前类的实例(单例对象，全局唯一实例)
	 */
	private static final JmsCacheSynchronizer instance = new JmsCacheSynchronizer();
	/**
	 * 配置项：JMS服务组名称
	 */
	private static String KEY_MSGBUS_NAME = "modelsync.msgbusname";
	/**
	 * Config key for the topic name; when it is empty, start uses the platform service type plus
	 * "_model_topic", so service type "X" gives topic "X_model_topic".
	 */
	private static String KEY_SYNC_TOPIC = "modelsync.topic";
	/**
	 * 当前同步器标识，用于过滤自己发送的消息
	 */
	private String senderID = GUID.newGUID();

	/**
	 * A non-null connection marks the synchronizer as started; stop sets it back to null so start
	 * can run again.
	 */
	private Connection sharedConnection = null;
	private Session session = null;
	/**
	 * Receivers are called by onMessage for each foreign command; stop and unload clear the list,
	 * and start re-adds a BusinessEntityCacheObjectReceiver when none is present.
	 */
	private ArrayList<ICacheObjectReceiver> receivers = new ArrayList<ICacheObjectReceiver>();

	/**
	 * Null before start and after stop; addObject, updateObject and removeObject throw while it is
	 * null.
	 */
	private MessageProducer producer = null;

	/**
	 * 缓存同步器构造函数
	 */
	private JmsCacheSynchronizer() {
	}

	@Override
	public void setViewChangedHandler(IViewChangedHandler p_cacheUpdatedHandler) {
		// 本类库不需要处理此方法内容
	}

	/**
	 * 获取当前类的实例(单例对象，全局唯一实例)
	 *
	 * @return
	 */
	public static JmsCacheSynchronizer getInstance() {
		return instance;
	}

	/**
	 * @类名：CacheSynchronizerStopHandler
	 * @描述：监听平台关闭事件器,在平台关闭时关闭连接
	 **/
	private class CacheSynchronizerStopHandler implements IEventHandler {
		public void onFire(Object p_sender, EventObject p_args) {
			JmsCacheSynchronizer.this.stop();
			System.out.println("JMS缓冲同步器已停止。");
		}
	}

	@Override
	public void start() {
		// Repeated start calls do nothing while a connection is open.
		if (sharedConnection != null) {
			return;
		}
		// The lookup has two steps: modelsync.msgbusname holds the name of another config key, and
		// that key's value is the broker URL.
		String serverUrl = Platform.getPlatform().getConfig().getValue(KEY_MSGBUS_NAME);
		if (StringUtil.isNullOrEmpty(serverUrl)) {
			System.out.println("================已配置sync.jms=true");
			System.out.println("================请检查是否正常设置了modelsync.msgbusname");
			throw new MWRuntimeException("设置了使用JMS进行数据同步,但未配置JMS服务组名称,无法启动数据同步器!");
		}
		serverUrl = Platform.getPlatform().getConfig().getValue(serverUrl);
		if (StringUtil.isNullOrEmpty(serverUrl)) {
			System.out.println("================已配置sync.jms=true");
			System.out.println("================请检查是否正常设置了modelsync.msgbusname,modelsync.topic");
			throw new MWRuntimeException("设置了使用JMS进行数据同步,但未配置JMS服务地址,无法启动数据同步器!");
		}
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(serverUrl);

		try {
			sharedConnection = connectionFactory.createConnection();
			// The listener is set before start so asynchronous connection errors reach
			// onException.
			sharedConnection.setExceptionListener(this);
			sharedConnection.start();
		} catch (Exception e) {
			// stop releases whatever was created and nulls the fields, so a later start begins
			// from scratch.
			this.stop();
			throw new MWRuntimeException("无法创建总线连接:" + e.toString());
		}

		try {
			this.session = this.sharedConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		} catch (Exception e) {
			this.stop();
			throw new MWRuntimeException("无法创建总线连接:" + e.toString());
		}
		String topic = Platform.getPlatform().getConfig().getValue(KEY_SYNC_TOPIC);
		if (StringUtil.isNullOrEmpty(topic)) {
			topic = Platform.getPlatform().getServiceType() + "_model_topic";
		}
		Destination topicDest = null;
		try {
			topicDest = session.createTopic(topic);
			producer = this.session.createProducer(topicDest);
			// Non-persistent messages are not stored by the broker, so an instance that is not
			// connected misses them.
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			// This consumer also receives this instance's own messages, which is why onMessage
			// checks the sender property.
			this.session.createConsumer(topicDest).setMessageListener(this);
			// A new shutdown handler is added on every successful start, including after a stop.
			Platform.getPlatform().addShutdownHandler(new CacheSynchronizerStopHandler());
		} catch (Exception e) {
			this.stop();
			throw new MWRuntimeException("无法创建总线连接:" + e.toString());
		}
		// stop clears the receivers, so each restart adds the entity receiver again, but only when
		// no receiver of that type is already registered.
		boolean hasEntityReceiver = false;
		for (ICacheObjectReceiver re : this.receivers) {
			if (re instanceof BusinessEntityCacheObjectReceiver) {
				hasEntityReceiver = true;
				break;
			}
		}
		if (!hasEntityReceiver) {
			this.receivers.add(new BusinessEntityCacheObjectReceiver());
		}

		System.out.println("JMS缓存同步器已启动,JMS服务地址:" + serverUrl + ",同步器标识:" + senderID);
	}

	/**
	 * A null command is ignored; a JMS failure is rethrown as MWRuntimeException with the cause
	 * attached.
	 */
	private void sendCommand(CacheSynchronizeCommand p_command) {
		if (p_command != null) {
			try {
				Message message = this.session.createObjectMessage(p_command);
				// Tags the message with this instance's GUID so its own consumer can skip it.
				message.setStringProperty("sender", senderID);
				producer.send(message);
			} catch (Exception e) {
				throw new MWRuntimeException(String.format("发送缓冲对象同步命令时发生异常，请参考:%1$s", e.getMessage()), e);
			}
		}
	}

	@Override
	public void addObject(Object p_addedObject) {
		if (producer == null) {
			throw new MWRuntimeException("缓冲同步器未正确启动，请调用start方法启动。");
		}
		CacheSynchronizeCommand synchronizeCommand = new CacheSynchronizeCommand();
		// 0: 新增
		synchronizeCommand.setCommandType(CacheSynchronizeCommand.COMMAND_ADD_OBJECT);
		synchronizeCommand.setCacheObject(p_addedObject);

		this.sendCommand(synchronizeCommand);
	}

	@Override
	public void removeObject(Object p_removedObject) {
		if (producer == null) {
			throw new MWRuntimeException("缓冲同步器未正确启动，请调用start方法启动。");
		}
		CacheSynchronizeCommand synchronizeCommand = new CacheSynchronizeCommand();
		// 2: 移除
		synchronizeCommand.setCommandType(CacheSynchronizeCommand.COMMAND_REMOVE_OBJECT);
		synchronizeCommand.setCacheObject(p_removedObject);

		this.sendCommand(synchronizeCommand);
	}

	@Override
	public void registerReceiver(ICacheObjectReceiver p_receiver) {
		// Duplicates are not checked, so a receiver registered twice gets every command twice.
		this.receivers.add(p_receiver);
	}

	@Override
	public void unRegisterAll() {
		receivers.clear();
	}

	@Override
	public void stop() {
		// Each resource is closed in its own try so one failure does not stop the others; the
		// finally blocks null the fields even when close throws.
		try {
			if (producer != null) {
				producer.close();
			}
		} catch (Exception ex) {
		} finally {
			producer = null;
		}
		try {
			if (this.session != null) {
				this.session.close();
			}
		} catch (Exception ex) {
		} finally {
			this.session = null;
		}
		try {
			if (sharedConnection != null) {
				sharedConnection.close();
			}
		} catch (Exception ex) {
		} finally {
			this.sharedConnection = null;
		}
		// Receivers registered before stop must be registered again after a restart.
		this.unRegisterAll();
	}

	@Override
	public String getView() {
		return null;
	}

	@Override
	public void onMessage(Message msg) {
		// Messages other than ObjectMessage are ignored.
		if (msg instanceof ObjectMessage) {
			String sender = null;
			CacheSynchronizeCommand command = null;
			try {
				sender = msg.getStringProperty("sender");
				// 如果发送者是自己，则不处理。
				if (senderID.equalsIgnoreCase(sender)) {
					return;
				} else {
					// A message without a sender property gives null, which never equals senderID,
					// so it is processed.
					command = (CacheSynchronizeCommand) ((ObjectMessage) msg).getObject();
				}
			} catch (JMSException e) {
				// Errors reading the property or the payload are printed, and the message is
				// dropped.
				e.printStackTrace();
				return;
			}
			// 实现真正的同步功能。
			if (command.getCacheObject() != null) {
				for (ICacheObjectReceiver receiver : receivers) {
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
	}

	@Override
	public void updateObject(Object p_updatedObject) {
		if (producer == null) {
			throw new MWRuntimeException("缓冲同步器未正确启动，请调用start方法启动。");
		}
		CacheSynchronizeCommand synchronizeCommand = new CacheSynchronizeCommand();
		// 1: 更新
		synchronizeCommand.setCommandType(CacheSynchronizeCommand.COMMAND_MODIFY_OBJECT);
		synchronizeCommand.setCacheObject(p_updatedObject);

		this.sendCommand(synchronizeCommand);
	}

	@Override
	public void onException(JMSException jmsException) {
		// Asynchronous connection errors are only printed; no reconnect is attempted.
		jmsException.printStackTrace();
	}

	@Override
	public void load() {
	}

	@Override
	public void unload() {
		// Clears the receivers but leaves the JMS connection open.
		this.unRegisterAll();
	}
}
