/*
 * Stand-in for the platform's MQ acknowledger: the consumer acks or denies a message by id
 * (kd.bos.stub.MQHost records them in the outboxes "mq.ack" and "mq.deny").
 */
package kd.bos.mq;

public interface MessageAcker {

	void ack(String messageId);

	void deny(String messageId);
}
