/*
 * Opens its own ActiveMQ connection, session and producer for one queue or topic during
 * construction, then builds and sends JMS messages through them. The create methods make messages
 * on that session, send passes them to the single producer, and the setters change producer
 * defaults for later sends. A transacted sender holds sends until commit, and rollback discards
 * them; otherwise each send is delivered at once. close releases producer, session and connection
 * in that order, after which the other methods find null fields.
 */
package dorvizo.pi3000.framework.msgbus;

import java.io.Serializable;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.utility.StringUtil;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * 消息总线生产者，可作为基类，各生产应用直接继承使用。
 *
 */
public class MessageSender {
	/**
	 * Always null when the constructor checks it, so each sender opens a separate connection.
	 */
	private Connection sharedConnection = null;
    private MessageProducer producer = null;
    private Session session = null;
    private Destination destination = null;

    private String serverUrl = null;
    private String userName = null;
    private String pwd = null;
    /**
     * 在queue类型时为消息队列名；在topic类型时为发布主题
     */
    private final String dest;
    private final DestinationType type;


    /**
     * Everything is opened here, so a sender is ready to send once constructed; any failure
     * surfaces as MWRuntimeException.
     */
    public MessageSender(String serverUrl, String userName, String pwd,
			String destination,
			DestinationType destType, boolean transacted) {
    	this.serverUrl = serverUrl;
    	this.dest = destination;
    	this.userName = userName;
    	this.pwd = pwd;
    	this.type = destType;

    	if (this.sharedConnection == null) {

	    	ActiveMQConnectionFactory connectionFactory = null;

	    	//如果用户名为空则为匿名、无密码验证连接，否则是有用户名和密码验证
	        if (StringUtil.isNullOrEmpty(this.userName)) {
	        	connectionFactory = new ActiveMQConnectionFactory(this.serverUrl);
	        } else {
	        	connectionFactory = new ActiveMQConnectionFactory(this.serverUrl,
	                this.userName, this.pwd);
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
    		if (transacted) {
    			// JMS ignores the acknowledge mode when the first argument is true.
    			session = this.sharedConnection.createSession(true, Session.SESSION_TRANSACTED);
    		} else {
    			session = this.sharedConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    		}


			if (type == DestinationType.QUEUE)
	    		this.destination = session.createQueue(dest);
	    	else
	    		this.destination = session.createTopic(dest);

			// The producer is bound to this destination, so send needs no destination argument.
			this.producer = session.createProducer(this.destination);
    	} catch (Exception e) {
    		e.printStackTrace();
    		throw new MWRuntimeException("无法初始化消息生产者:" + e.toString());
    	}
    }


    /**
     * Returns null instead of throwing when the session fails or has been closed, so callers must
     * check the result before send.
     */
    public Message createTextMessage(String textBody) {
    	try {
    		return session.createTextMessage(textBody);
    	} catch (Exception e) {
    		return null;
    	}
    }

    public  Message createTextMessage() {
    	try {
    		return session.createTextMessage();
    	} catch (Exception e) {
    		return null;
    	}
    }

    public  Message createMessage() {
    	try {
    		return session.createMessage();
    	} catch (Exception e) {
    		return null;
    	}
    }


    public Message createMapMessage() {
    	try {
    		return session.createMapMessage();
    	} catch (Exception e) {
    		return null;
    	}
    }


    public  Message createStreamMessage() {
    	try {
    		return session.createStreamMessage();
    	} catch (Exception e) {
    		return null;
    	}
    }


    public  Message createObjectMessage(Serializable obj) {
    	try {
    		return session.createObjectMessage(obj);
    	} catch (Exception e) {
    		return null;
    	}
    }


    /**
     * 设置是否禁用消息ID
     * @param isDisableMsgID
     */
    public void setDisableMessageID(boolean isDisableMsgID) {
    	try {
    		producer.setDisableMessageID(isDisableMsgID);
    	} catch (Exception e) {
    		e.printStackTrace();
    		throw new MWRuntimeException("设置是否禁用消息ID失败:" + e.toString());
    	}
    }



    /**
     * 发送消息
     * @param msg
     */
    public  void send(Message msg) {
    	try {
    		// Uses the producer's current delivery mode, priority and time to live; in a
    		// transacted session the message is not delivered until commit.
    		producer.send(msg);
    	} catch (JMSException e) {
    		e.printStackTrace();
    		throw new MWRuntimeException("生产者发送消息失败:" + e.toString());
    	}
    }

    /**
     * 设置消息派发模式
     *
     * @param mode
     */

    public  void setDeliveryMode(int mode) {
    	try {
    		// mode takes DeliveryMode.PERSISTENT or NON_PERSISTENT; unlike the other setters, a
    		// failure is not printed.
    		producer.setDeliveryMode(mode);
    	} catch (Exception e) {
    		throw new MWRuntimeException("设置派发模式失败:" + e.toString());
    	}
    }



    /**
     * 设置生产者优先级
     * @param priority
     */
    public void setPriority(int priority) {
    	try {
    		// JMS priorities run from 0 to 9, with 4 as the default.
    		producer.setPriority(priority);
    	} catch (JMSException e) {
    		e.printStackTrace();
    		throw new MWRuntimeException("设置生产者优先级失败:" + e.toString());
    	}
    }

    /**
     * 设置消息生命期
     *
     * @param timeToLive
     */
    public void setTimeToLive(long timeToLive) {
    	try {
    		// In milliseconds: 0 means messages never expire, and 60000 lets each live one minute.
    		producer.setTimeToLive(timeToLive);
    	} catch (JMSException e) {
    		e.printStackTrace();
    		throw new MWRuntimeException("设置消息生命期失败:" + e.toString());
    	}
    }

    /**
     * 关闭资源
     */
    public void close() {
    	// Each resource is nulled even when its close fails, so a second close does nothing.
    	if (producer != null) {
    		try {
    			producer.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		producer = null;
    	}

    	if (session != null) {
    		try {
    			session.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		session = null;
    	}
    	if (sharedConnection != null) {
    		try {
    			sharedConnection.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		sharedConnection = null;
    	}
    }

    /**
     * @see java.lang.Object#finalize()
     */
    @Override
	protected void finalize() throws Throwable {
    	super.finalize();
    	// Repeats close without printing errors, covering senders that were never closed.
    	if (producer != null) {
    		try {
    			producer.close();
    		} catch (Exception e) {
			}

    		producer = null;
    	}

    	if (session != null) {
    		try {
    			session.close();
    		} catch (Exception e) {
			}
    		session = null;
    	}
    	if (sharedConnection != null) {
    		try {
    			sharedConnection.close();
    		} catch (Exception e) {
			}
    		sharedConnection = null;
    	}
    }



    public void commit()
    {
        try {
			// Commit does nothing on a non-transacted session instead of failing.
			if(this.session.getTransacted())
			    session.commit();
		} catch (JMSException e) {
			e.printStackTrace();
    		throw new MWRuntimeException("提交事务失败:" + e.toString());
		}
    }

    public void rollback()
    {
        try {
        	// Discards every message sent since the last commit; does nothing without a
        	// transaction.
        	if(this.session.getTransacted())
        		session.rollback();
		} catch (JMSException e) {
			e.printStackTrace();
    		throw new MWRuntimeException("回滚事务失败:" + e.toString());
		}
    }

    public void send(List<Message> msgs) {
    	// Stops at the first failing message; earlier ones stay pending until commit or rollback
    	// in a transacted session and are already sent otherwise.
    	for(Message msg : msgs) {
    		send(msg);
    	}
    }

}
