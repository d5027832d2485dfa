/*
 * Stand-in for the hosting platform's process state: not platform API. It holds the host state that
 * the example (or a test) loads: the request context, the settings that the platform's services
 * answer from (parameters, AI replies, versions, ...), and the outboxes in which the stand-ins record
 * what they send out (published MQ messages, acks, pushed messages, ...). Loading a host state also
 * forgets the cache regions of the previous one.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.DistributeCache;

public final class Host {

	/** userId, userName, orgId, tenantId, accountId, traceId */
	private static JSONObject context = new JSONObject();
	private static JSONObject settings = new JSONObject();
	private static final Map<String, List<Object>> outboxes = new LinkedHashMap<>();
	private static final Map<String, DistributeCache> cacheRegions = new LinkedHashMap<>();

	private Host() {
	}

	public static synchronized void load(JSONObject ctx, JSONObject sets) {
		context = ctx == null ? new JSONObject() : ctx;
		settings = sets == null ? new JSONObject() : sets;
		outboxes.clear();
		cacheRegions.clear();
	}

	public static JSONObject context() {
		return context;
	}

	public static JSONObject settings() {
		return settings;
	}

	/** The cache regions of this host state, by name. */
	public static synchronized Map<String, DistributeCache> cacheRegions() {
		return cacheRegions;
	}

	public static synchronized void record(String outbox, Object item) {
		outboxes.computeIfAbsent(outbox, k -> new ArrayList<>()).add(item);
	}

	public static synchronized Map<String, List<Object>> outboxes() {
		return outboxes;
	}
}
