/*
 * Stand-in for the platform's distributed cache: one in-process map per region. A region starts
 * with the entries of the host setting "cache" ({"<region>": {"<key>": "<value>"}}); every write is
 * also recorded in the outbox "cache". The regions are kept with the host state, so a newly loaded
 * one starts them again.
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Host;

public final class DistributeCache {

	private final String region;
	private final Map<String, String> values = new LinkedHashMap<>();

	private DistributeCache(String region) {
		this.region = region;
		JSONObject cache = Host.settings().getJSONObject("cache");
		JSONObject initial = cache == null ? null : cache.getJSONObject(region);
		if (initial != null) {
			initial.forEach((k, v) -> values.put(k, String.valueOf(v)));
		}
	}

	public static synchronized DistributeCache of(String region) {
		return Host.cacheRegions().computeIfAbsent(region, DistributeCache::new);
	}

	public synchronized void put(String key, String value) {
		values.put(key, value);
		JSONObject write = new JSONObject(true);
		write.put("region", region);
		write.put("key", key);
		write.put("value", value);
		Host.record("cache", write);
	}

	public synchronized String get(String key) {
		return values.get(key);
	}
}
