/*
 * One stored log type of the log queue: canApply tells whether the consumer takes a message type,
 * onMessage stores the message and acks or denies it.
 */
package kd.tmc.fcs.mservice.MQ;

import kd.bos.mq.MessageAcker;

public interface IMessageConsumer {

	boolean canApply(String type);

	void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
