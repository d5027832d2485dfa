/*
 * Stand-in for the platform's MQ: a publisher records each message, as the Java object published,
 * in the outbox "mq:<region>.<queue>"; kd.bos.stub.MQHost delivers those of registered queues.
 */
package kd.bos.mq;

import kd.bos.stub.Host;

public final class MQFactory {

	private static final MQFactory INSTANCE = new MQFactory();

	private MQFactory() {
	}

	public static MQFactory get() {
		return INSTANCE;
	}

	public MessagePublisher createSimplePublisher(String region, String queue) {
		String outbox = "mq:" + region + "." + queue;
		return new MessagePublisher() {
			@Override
			public void publish(Object message) {
				Host.record(outbox, message);
			}

			@Override
			public void close() {
				// nothing held: the outbox is in memory
			}
		};
	}
}
