/*
 * Stand-in for the platform's AI prompt service: a synchronous call of a prompt with its
 * parameters. Here no model runs: the reply comes from the host setting "aiReplies", keyed by the
 * prompt id. Its value is the reply text, or an object mapping texts to replies, where the reply of
 * the longest text found in a parameter value answers ("" answers any call). A prompt with no reply
 * answers a failed status. Every call is recorded in the outbox "ai.prompt".
 */
package kd.bos.servicehelper.ai;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Host;

public final class PromptServiceHelper {

	private PromptServiceHelper() {
	}

	/**
	 * Returns "status" (Boolean), "llmValue" (the reply text) on success, "errMsg" on failure.
	 */
	public static Map<String, Object> syncCall(Long promptId, String scene, Map<String, String> params) {
		JSONObject replies = Host.settings().getJSONObject("aiReplies");
		Object answer = replies == null ? null : replies.get(String.valueOf(promptId));
		String reply = null;
		if (answer instanceof JSONObject) {
			String best = null;
			for (String text : ((JSONObject) answer).keySet()) {
				boolean found = params.values().stream().anyMatch(v -> v != null && v.contains(text));
				if (found && (best == null || text.length() > best.length())) {
					best = text;
				}
			}
			reply = best == null ? null : ((JSONObject) answer).getString(best);
		} else if (answer != null) {
			reply = answer.toString();
		}
		Map<String, Object> result = new HashMap<>(4);
		result.put("status", reply != null);
		if (reply != null) {
			result.put("llmValue", reply);
		} else {
			result.put("errMsg", "AI prompt " + promptId + " got no model reply.");
		}
		Map<String, Object> call = new LinkedHashMap<>(8);
		call.put("promptId", promptId);
		call.put("scene", scene);
		call.put("params", new LinkedHashMap<>(params));
		call.putAll(result);
		Host.record("ai.prompt", call);
		return result;
	}
}
