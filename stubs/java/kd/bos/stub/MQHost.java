/*
 * Stand-in for the platform's MQ delivery: not platform API. The consumers are registered in the
 * resources "mqconsumer.properties" (every one on the classpath) with lines
 * "<region>.<queue>=<consumer class>". deliver() hands each message published to a registered queue
 * and not yet delivered (read from its outbox "mq:<region>.<queue>") to a new instance of the
 * queue's consumer, with the id "<region>.<queue>:<n>" (n-th message of the outbox), resend false
 * and an acker that records the id in the outbox "mq.ack" or "mq.deny". A consumer that throws
 * is logged and its message recorded as denied.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public final class MQHost {

	private static final Log LOG = LogFactory.getLog(MQHost.class);

	private static final MessageAcker ACKER = new MessageAcker() {
		@Override
		public void ack(String messageId) {
			Host.record("mq.ack", messageId);
		}

		@Override
		public void deny(String messageId) {
			Host.record("mq.deny", messageId);
		}
	};

	/** Per queue, the outbox list last read and how many of its messages were delivered. */
	private static final Map<String, List<Object>> read = new HashMap<>();
	private static final Map<String, Integer> delivered = new HashMap<>();

	private MQHost() {
	}

	/** Delivers until no registered queue has an undelivered message; returns how many it delivered. */
	public static synchronized int deliver() {
		Properties consumers = registrations();
		int total = 0;
		int round;
		do {
			round = 0;
			for (String queue : new TreeSet<>(consumers.stringPropertyNames())) {
				List<Object> box = Host.outboxes().get("mq:" + queue);
				if (box == null) {
					continue;
				}
				if (read.get(queue) != box) {
					read.put(queue, box);
					delivered.put(queue, 0);
				}
				for (int n = delivered.get(queue); n < box.size(); n = delivered.get(queue)) {
					delivered.put(queue, n + 1);
					consume(consumers.getProperty(queue).trim(), box.get(n), queue + ":" + (n + 1));
					round++;
				}
			}
			total += round;
		} while (round > 0);
		return total;
	}

	private static void consume(String consumerClass, Object message, String messageId) {
		MessageConsumer consumer;
		try {
			consumer = (MessageConsumer) Class.forName(consumerClass, true, loader()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create MQ consumer " + consumerClass, e);
		}
		try {
			consumer.onMessage(message, messageId, false, ACKER);
		} catch (RuntimeException e) {
			LOG.error("message {} failed in {}", messageId, consumerClass, e);
			ACKER.deny(messageId);
		}
	}

	private static Properties registrations() {
		Properties all = new Properties();
		try {
			Enumeration<URL> files = loader().getResources("mqconsumer.properties");
			while (files.hasMoreElements()) {
				try (InputStream in = files.nextElement().openStream()) {
					all.load(in);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read mqconsumer.properties", e);
		}
		return all;
	}

	private static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : MQHost.class.getClassLoader();
	}
}
