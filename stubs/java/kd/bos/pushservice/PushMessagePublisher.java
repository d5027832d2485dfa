/*
 * Stand-in for the platform's push service: each pushed message is recorded in the outbox "push"
 * as {range, pageId, content} plus the web-socket ids when given.
 */
package kd.bos.pushservice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.stub.Host;

public final class PushMessagePublisher {

	private PushMessagePublisher() {
	}

	public static void sendPushMessage(PushMessage message) {
		Host.record("push", record(message));
	}

	public static void sendPushMessage(List<String> webSocketIds, PushMessage message) {
		Map<String, Object> item = record(message);
		item.put("webSocketIds", webSocketIds);
		Host.record("push", item);
	}

	private static Map<String, Object> record(PushMessage message) {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("range", message.getRange().name());
		item.put("pageId", message.getPageId());
		item.put("content", message.getContent());
		return item;
	}
}
