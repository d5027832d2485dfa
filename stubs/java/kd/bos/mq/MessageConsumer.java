/*
 * Stand-in for the platform's MQ consumer: a class registered for a queue in mqconsumer.properties
 * receives that queue's messages (delivered by kd.bos.stub.MQHost).
 */
package kd.bos.mq;

public interface MessageConsumer {

	void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
