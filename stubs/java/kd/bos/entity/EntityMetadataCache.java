/*
 * Stand-in for the platform's metadata cache: entity types (and the operations they declare) are
 * read from metadata/<number>.json on the classpath (see kd.bos.stub.Meta); the example registers
 * the entities of its input here.
 */
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Meta;

public class EntityMetadataCache {

	/** The entity's type, or null when no metadata describes it. */
	public static MainEntityType getDataEntityType(String number) {
		return Meta.type(number);
	}

	/** The operation declared under the metadata's "operations" ({"name": ..., ...}), or null. */
	public static Map<String, Object> getDataEntityOperate(String number, String operationKey) {
		return Meta.operation(number, operationKey);
	}

	public static void register(String number, JSONObject meta) {
		Meta.register(number, meta);
	}
}
