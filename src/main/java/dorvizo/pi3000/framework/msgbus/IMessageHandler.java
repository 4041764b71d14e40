package dorvizo.pi3000.framework.msgbus;

import javax.jms.Message;

/**
 *
 * 消息处理器，对于业务处理程序需要实现并向{@link MessageConsumerManager 消费者管理器}注册。
 * 消息消费者接收到消息后，会调用注册的IMessageHandler的doMessage方法。
 *
 */
public interface IMessageHandler {
	/**
	 * 处理消息
	 * @param msg 消息
	 *
	 */
	void doMessage(Message msg);
}
