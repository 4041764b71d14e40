package dorvizo.pi3000.framework.msgbus;

/**
 *    消息总线目的类型，队列或主题
 */
public enum DestinationType {
	/**
	 * 消息队列
	 */
	QUEUE,
	/**
	 * 发布订阅主题
	 */
	TOPIC
}
