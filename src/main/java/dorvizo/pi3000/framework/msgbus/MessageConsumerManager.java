/*
 * Connects to an ActiveMQ broker and runs a set number of consumers on one queue or topic, passing
 * each received message to one IMessageHandler. start opens a shared connection on its first call,
 * then builds one processor per consumer, each with its own session and MessageConsumer. Async
 * processors get messages pushed through a MessageListener; sync ones poll in their own thread.
 * All processors sit in one list so stop can close them before the shared connection, and the
 * subscriber name must be set before start because processors read it while being constructed.
 */
package dorvizo.pi3000.framework.msgbus;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.utility.StringUtil;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * 消息消费者管理器
 *
 */
public class MessageConsumerManager {
	/**
	 * Created by start and set back to null by stop, so a start after stop opens a fresh
	 * connection.
	 */
	private Connection sharedConnection = null;
    private String serverUrl = null;
    private String userName = null;
    private String pwd = null;
    private final IMessageHandler handler;
    /**
     * 在queue类型时为消息队列名；在topic类型时为发布主题
     */
    private final String dest;
    private final DestinationType type;
    /**
     * Number of processors each start call creates; zero or less creates none, though the
     * connection still starts.
     */
    private int consumers;
    private boolean isAsync = true;
    private boolean isDurableSubscriber = false;
    private String subscripberName = "";
    /**
     * Filled by start and emptied by stop; calling start twice without stop adds a second set of
     * processors on the same connection.
     */
    private List<MessageProcessor> processors = new ArrayList<MessageProcessor>();

    /**
     * 创建消费者管理器
     * @param serverUrl 服务器URL
     * @param userName 用户名
     * @param pwd 密码
     * @param destination 目的地名称
     * @param destType 目的类型(队列或订阅)
     * @param msgHandler 消息处理器
     * @param consumers 消费者数量
     * @param isAsync 是否异步处理消息
     * @param isDurableSubscriber 持久订阅者
     */
    public MessageConsumerManager(String serverUrl, String userName, String pwd,
			String destination,
			DestinationType destType, IMessageHandler msgHandler, int consumers, boolean isAsync, boolean isDurableSubscriber) {
    	this.serverUrl = serverUrl;
    	this.dest = destination;
    	this.userName = userName;
    	this.pwd = pwd;
    	this.type = destType;
    	this.handler = msgHandler;
    	this.consumers = consumers;
    	this.isAsync = isAsync;
    	this.isDurableSubscriber = isDurableSubscriber;
	}

    /**
     * Affects only processors created by later start calls.
     */
    public void setSubscripberName(String subscripberName) {
		this.subscripberName = subscripberName;
	}

	public void start() throws Exception {
    	if (this.sharedConnection == null) {

	    	ActiveMQConnectionFactory connectionFactory = null;

	    	//如果用户名为空则为匿名、无密码验证连接，否则是有用户名和密码验证
	        if (StringUtil.isNullOrEmpty(this.userName)) {
	        	connectionFactory = new ActiveMQConnectionFactory(this.serverUrl);
	        } else {
	        	connectionFactory = new ActiveMQConnectionFactory(this.serverUrl,
	                userName, pwd);
	        }

	        try {
	        	this.sharedConnection = connectionFactory.createConnection();
	        	this.sharedConnection.start();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	throw new MWRuntimeException("无法创建总线连接:" + e.toString());
	        }
    	}

    	try {
    		// Each iteration gets its own session because a JMS session serves one thread; with 3
    		// consumers on a queue the broker spreads messages over three receivers, while on a
    		// topic each receives a copy, so the handler runs three times per message.
    		for (int i = 0; i < consumers; i++) {

    			if (this.isAsync) {
    				AsyncMessageListener asyncListener = new AsyncMessageListener(this.sharedConnection);

    				this.processors.add(asyncListener);

    			} else {
    				SyncMessageProcessor syncProcessor = new SyncMessageProcessor(this.sharedConnection);
    				this.processors.add(syncProcessor);

    				(new Thread(syncProcessor)).start();
    			}

    		}

    	} catch (Exception e) {
    		e.printStackTrace();
    		 // Closing the shared connection also closes the sessions already created on it; the
    		 // cause is then rethrown as MWRuntimeException.
    		 if (sharedConnection != null) {
     			try {
     				sharedConnection.close();
     			} catch (Exception e1) { }
     		}
    		 throw new MWRuntimeException("无法初始化JMS消费者:" + e.toString());
    	}

    }




    /**
     * 停用消费者连接.
     */
    public void stop() {
    	//处理停止各消息处理者
    	for(MessageProcessor p : processors) {
    		// Each processor is stopped in its own try, so one failure does not leave the others
    		// open.
    		try {
    			p.stop();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}

    	processors.clear();

    	// 处理停止与消息总线连接
    	if (sharedConnection != null) {
    		try {
    			sharedConnection.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			// Nulled even if close fails, so a later start builds a new connection.
    			sharedConnection = null;
    		}
    	}

    }


    /**
     * @see java.lang.Object#finalize()
     */
    @Override
	protected void finalize() throws Throwable {
    	super.finalize();
    	// stop can run again here because it checks for null and empties the list.
    	stop();
    }


    /**
     * 异步消息消费者
     *
     *
     */
    class AsyncMessageListener implements MessageListener, MessageProcessor {
    	private Session session = null;
        private MessageConsumer consumer = null;
    	public AsyncMessageListener(Connection jmsConn) {
    		try {
    			session = jmsConn.createSession(false, Session.AUTO_ACKNOWLEDGE);

    			Destination destination = null;
    			if (type == DestinationType.QUEUE)
    	    		destination = session.createQueue(dest);
    	    	else
    	    		destination = session.createTopic(dest);


    			// A durable subscription keeps topic messages under subscripberName while no
    			// consumer is connected; for queues the flag has no effect.
    			if (isDurableSubscriber && type == DestinationType.TOPIC) {
    				consumer = session.createDurableSubscriber((Topic)destination, subscripberName);
    			} else {
    				consumer = session.createConsumer(destination);
    			}

    			// From here the provider calls onMessage on its own thread, and AUTO_ACKNOWLEDGE
    			// acknowledges each message once onMessage returns.
    			consumer.setMessageListener(this);
    		} catch (Exception e) {
    			e.printStackTrace();
    	       throw new  MWRuntimeException("无法初始化消息监听器:" + e.toString());
    		}
    	}

		/**
		 * onMessage
		 *
		 */
		@Override
		public void onMessage(Message msg) {
			handler.doMessage(msg);
		}


		/**
		 * 关闭session and consumer
		 *
		 */
		public void stop() {
			if (consumer != null) {
				try {
					consumer.close();
				} catch (Exception e) {

				}
			}

			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {

				}
			}

		}
    }


    /**
     * 同步消息消费者
     */
    class SyncMessageProcessor implements Runnable, MessageProcessor {
    	private Session session = null;
        private MessageConsumer consumer = null;

		/**
		 * Unlike the async listener, a failure rethrows the original exception, which start then
		 * wraps.
		 */
		public SyncMessageProcessor(Connection jmsConn) throws Exception {
    		try {
    			session = jmsConn.createSession(false, Session.AUTO_ACKNOWLEDGE);

    			Destination destination = null;
    			if (type == DestinationType.QUEUE)
    	    		destination = session.createQueue(dest);
    	    	else
    	    		destination = session.createTopic(dest);


    			if (isDurableSubscriber && type == DestinationType.TOPIC) {
    				consumer = session.createDurableSubscriber((Topic)destination, subscripberName);
    			} else {
    				consumer = session.createConsumer(destination);
    			}

    		} catch (Exception e) {
    			e.printStackTrace();
    	       throw e;
    		}
    	}

		@Override
		public void run() {
			try {
				// Leaves the loop only when receive or the handler throws, such as once the
				// consumer is closed; the 5 second timeout just returns null, which is skipped.
				while(true) {
					//等待接收，5秒超时
					Message msg = consumer.receive(5000);
					if (msg != null) {
						// A handler exception ends this thread, so this processor receives nothing
						// more.
						handler.doMessage(msg);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void stop() {
			try {
				// Each close is tried separately, so the session still closes when closing the
				// consumer fails.
				consumer.close();
			} catch (Exception e) {

			}

			try {
				session.close();
			} catch (Exception e) {

			}

		}

    }


    /**
     * Lets the manager stop async and sync processors through one list.
     */
    interface MessageProcessor {
    	void stop();
    }


}
