/*
 * Stand-in for the platform's web-socket message builder: the action as JSON text
 * {"action": <name>, "params": <parameters>}.
 */
package kd.bos.message.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class MsgSessionUtil {

	private MsgSessionUtil() {
	}

	public static String buildWebSocketAction(String action, Map<String, Object> params) {
		Map<String, Object> msg = new LinkedHashMap<>();
		msg.put("action", action);
		msg.put("params", params);
		return JSON.toJSONString(msg);
	}
}
