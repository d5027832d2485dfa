/*
 * Stand-in for the platform's message-center message: the fields the code sets, kept in order
 * for the record that MessageCenterServiceHelper makes of it.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageInfo {

	private final Map<String, Object> fields = new LinkedHashMap<>();

	public void setTag(String tag) {
		fields.put("tag", tag);
	}

	public void setTitle(String title) {
		fields.put("title", title);
	}

	public void setContent(String content) {
		fields.put("content", content);
	}

	public void setContentUrl(String contentUrl) {
		fields.put("contentUrl", contentUrl);
	}

	public void setUserIds(List<Long> userIds) {
		fields.put("userIds", userIds);
	}

	public void setType(String type) {
		fields.put("type", type);
	}

	/** Stand-in only: the fields set, as a map. */
	public Map<String, Object> toMap() {
		return new LinkedHashMap<>(fields);
	}
}
