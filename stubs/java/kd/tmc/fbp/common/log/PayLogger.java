/*
 * Stand-in for the treasury base library: the pay-security log writer. logBatch groups the logs by
 * their logType and publishes one message per type, {"type": <logType>, "data": [<log as JSON>]},
 * to the log queue "fcs.paylog" of region "tmc", where the app's log consumer stores them.
 */
package kd.tmc.fbp.common.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public final class PayLogger {

	private PayLogger() {
	}

	public static PayLogger create(Class<?> owner) {
		return new PayLogger();
	}

	public void logBatch(List<?> logs) {
		Map<String, List<String>> byType = new LinkedHashMap<>();
		for (Object log : logs) {
			JSONObject json = (JSONObject) JSON.toJSON(log);
			byType.computeIfAbsent(json.getString("logType"), k -> new ArrayList<>()).add(json.toJSONString());
		}
		if (byType.isEmpty()) {
			return;
		}
		MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "fcs.paylog");
		try {
			for (Map.Entry<String, List<String>> entry : byType.entrySet()) {
				Map<String, Object> message = new HashMap<>();
				message.put("type", entry.getKey());
				message.put("data", entry.getValue());
				pub.publish(message);
			}
		} finally {
			pub.close();
		}
	}
}
