/*
 * The platform consumer of the log queue (registered in mqconsumer.properties). It reads the
 * message's "type" and hands the message to the first log consumer whose canApply takes that type;
 * that consumer acks or denies it. A type that no consumer takes is acked, so it is not redelivered.
 */
package kd.tmc.fcs.mservice.MQ;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class PayLogMessageConsumer implements MessageConsumer {
	private static final Log logger = LogFactory.getLog(PayLogMessageConsumer.class);

	private final List<IMessageConsumer> consumers = Arrays.asList(new BankLogConsumer(), new PayTraceLogConsumer(),
			new RepeatLogConsumer(), new SuspectRepeatLogConsumer(), new TaskExecLogConsumer(), new TdaLogConsumer());

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		@SuppressWarnings("unchecked")
		String type = (String) ((Map<String, Object>) message).get("type");
		for (IMessageConsumer consumer : consumers) {
			if (consumer.canApply(type)) {
				consumer.onMessage(message, messageId, resend, acker);
				return;
			}
		}
		logger.info("没有处理该类型日志的消费者，消息类型：" + type);
		acker.ack(messageId);
	}
}
