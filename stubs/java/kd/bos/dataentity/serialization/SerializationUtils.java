/*
 * Stand-in for the platform's JSON serialization: done with fastjson.
 */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {

	private SerializationUtils() {
	}

	public static String toJsonString(Object value) {
		return JSON.toJSONString(value);
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}

	/** The element type is the class given; the list's declared type is left to the caller. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
		return (List<T>) JSON.parseArray(json, type);
	}
}
