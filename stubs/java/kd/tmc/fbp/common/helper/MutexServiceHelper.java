/*
 * Stand-in for the treasury base library: mutual-exclusion locks on data ids, per entity and
 * operation, held in this process. The holder is the request (its trace id): an id held by another
 * request is refused, one free or held by the same request is granted. Release frees the ids.
 * Locks held by another node come from the host setting "locks" ({"<entity>/<operation>": {"<id>":
 * "<holder>"}}); this process cannot release them.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.stub.Host;

public final class MutexServiceHelper {

	/** entity + "/" + operation -> id -> holder */
	private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

	private MutexServiceHelper() {
	}

	/** Each id mapped to whether its lock was obtained. */
	public static synchronized Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String entityNumber, String operationKey) {
		String key = entityNumber + "/" + operationKey;
		Map<String, String> held = LOCKS.computeIfAbsent(key, k -> new HashMap<>());
		JSONObject elsewhere = Host.settings().getJSONObject("locks");
		elsewhere = elsewhere == null ? null : elsewhere.getJSONObject(key);
		String holder = holder();
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (String id : ids) {
			String current = elsewhere != null && elsewhere.containsKey(id) ? elsewhere.getString(id) : held.get(id);
			boolean granted = current == null || current.equals(holder);
			if (granted) {
				held.put(id, holder);
			}
			result.put(id, granted);
		}
		return result;
	}

	public static synchronized void batchRelease(List<String> ids, String entityNumber, String operationKey) {
		Map<String, String> held = LOCKS.get(entityNumber + "/" + operationKey);
		if (held != null) {
			ids.forEach(held::remove);
		}
	}

	private static String holder() {
		return String.valueOf(RequestContext.get().getTraceId());
	}
}
