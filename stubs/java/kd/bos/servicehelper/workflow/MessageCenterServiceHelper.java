/*
 * Stand-in for the platform's message center: each message sent is recorded in the outbox
 * "messages" as a map of its fields (tag, title, content, contentUrl, userIds, type).
 */
package kd.bos.servicehelper.workflow;

import kd.bos.stub.Host;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {

	private MessageCenterServiceHelper() {
	}

	public static void sendMessage(MessageInfo message) {
		Host.record("messages", message.toMap());
	}
}
