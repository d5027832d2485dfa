/*
 * Stand-in for the treasury base library: mutual-exclusion locks on data ids, per entity and
 * operation, held in this process. The holder is the request (its trace id): an id held by another
 * request is refused, one free or held by the same request is granted. Release frees the ids.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public final class MutexServiceHelper {

	/** entity + "/" + operation -> id -> holder */
	private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

	private MutexServiceHelper() {
	}

	/** Each id mapped to whether its lock was obtained. */
	public static synchronized Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String entityNumber, String operationKey) {
		Map<String, String> held = LOCKS.computeIfAbsent(entityNumber + "/" + operationKey, k -> new HashMap<>());
		String holder = holder();
		Map<String, Boolean> result = new LinkedHashMap<>();
		for (String id : ids) {
			String current = held.get(id);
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
