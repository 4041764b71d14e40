/*
 * Starts an ActiveMQ broker through TestEnv and checks MessageSender and MessageConsumerManager
 * over it in three cases: a queue with two async listeners, a topic with two polling consumers fed
 * by a transacted sender, and a durable subscriber that gets what was published while it was
 * stopped. Texts collects the text of each handled message, and await polls its sorted copy. The
 * finally block closes the senders, stops the consumers, and then stops the broker.
 */
package dorvizo.pi3000.framework.msgbus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dorvizo.pi3000.framework.testsupport.TestEnv;

public class MessageBusTest {

	/** Notes the text of each message it handles. */
	private static class Texts implements IMessageHandler {
		/**
		 * Written by consumer threads and read by the test thread, so each access goes through a
		 * synchronized method.
		 */
		private final List<String> texts = new ArrayList<String>();

		public synchronized void doMessage(Message p_msg) {
			try {
				// Only text messages are expected; a JMSException is rethrown unchecked because
				// doMessage declares none.
				texts.add(((TextMessage) p_msg).getText());
			} catch (JMSException e) {
				throw new IllegalStateException(e);
			}
		}

		synchronized List<String> sorted() {
			// Sorting the copy lets the comparison ignore arrival order, which can vary across
			// consumer threads.
			List<String> sorted = new ArrayList<String>(texts);
			Collections.sort(sorted);
			return sorted;
		}

		/** Waits up to 10 s for the handled texts to be p_expected. */
		void await(String... p_expected) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			// The whole list is compared, so extra or duplicate texts fail as well as missing
			// ones.
			while (!sorted().equals(List.of(p_expected)) && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals(List.of(p_expected), sorted());
		}
	}

	@Test
	@Timeout(60)
	public void messagesSentOverTheBrokerReachTheHandlers() throws Exception {
		BrokerService broker = TestEnv.startBroker();
		String url = TestEnv.brokerUrl(broker);
		List<MessageConsumerManager> consumers = new ArrayList<MessageConsumerManager>();
		List<MessageSender> senders = new ArrayList<MessageSender>();
		try {
			// a queue read by two async listeners: each message is handled once
			Texts queued = new Texts();
			// Compared with the topic consumer below, 2 gives two consumers and the first true
			// picks listeners over polling; the last true appears only for the durable subscriber.
			consumers.add(new MessageConsumerManager(url, null, null, "bus.queue", DestinationType.QUEUE, queued, 2, true, false));
			consumers.get(0).start();
			MessageSender queue = new MessageSender(url, null, null, "bus.queue", DestinationType.QUEUE, false);
			senders.add(queue);
			queue.send(List.of(queue.createTextMessage("a"), queue.createTextMessage("b"), queue.createTextMessage("c")));
			queued.await("a", "b", "c");

			// a topic read by two polling threads, from a transacted sender: each gets what was committed
			Texts polled = new Texts();
			consumers.add(new MessageConsumerManager(url, null, null, "bus.topic", DestinationType.TOPIC, polled, 2, false, false));
			consumers.get(1).start();
			MessageSender topic = new MessageSender(url, null, null, "bus.topic", DestinationType.TOPIC, true);
			senders.add(topic);
			// The sender was created transacted (last argument true), so the rolled-back message
			// never arrives.
			topic.send(topic.createTextMessage("rolled back"));
			topic.rollback();
			topic.send(topic.createTextMessage("committed"));
			topic.commit();
			// "committed" appears twice because each of the two topic consumers gets its own copy.
			polled.await("committed", "committed");

			// a durable subscriber gets what was published while it was stopped
			Texts durable = new Texts();
			// The clientID in the URL, together with the subscriber name set next, identifies the
			// durable subscription across stop and start.
			MessageConsumerManager subscriber = new MessageConsumerManager(url + "?jms.clientID=bus-test", null, null, "bus.topic",
					DestinationType.TOPIC, durable, 1, true, true);
			consumers.add(subscriber);
			subscriber.setSubscripberName("keeper");
			// Starting once before the publish registers the subscription, so the broker keeps
			// "while away" for it.
			subscriber.start();
			subscriber.stop();
			topic.send(topic.createTextMessage("while away"));
			topic.commit();
			subscriber.start();
			durable.await("while away");
		} finally {
			for (MessageSender s : senders)
				s.close();
			for (MessageConsumerManager c : consumers)
				c.stop();
			// waitUntilStopped blocks until the broker has fully shut down.
			broker.stop();
			broker.waitUntilStopped();
		}
	}
}
