/*
 * Stand-in for the platform's database: not platform API. One in-memory store, entity -> pk ->
 * object, behind every data helper, LogORM and DB.execute. Objects go in and come out as copies, so
 * a stored object is never changed in place (which makes a snapshot a copy of the maps). Saving
 * gives a new id to an object or entry row whose id is 0 or null. seed/dump serve the example.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {

	private static final long FIRST_ID = 100000L;

	private static Map<String, LinkedHashMap<Object, DynamicObject>> data = new LinkedHashMap<>();
	private static long lastId = FIRST_ID;

	private Store() {
	}

	public static synchronized void clear() {
		data = new LinkedHashMap<>();
		lastId = FIRST_ID;
	}

	/** A new id, greater than every id stored so far. */
	public static synchronized long nextId() {
		return ++lastId;
	}

	/** The store as it is now; restore(snapshot) puts it back. */
	public static synchronized Object snapshot() {
		return copyOf(data);
	}

	@SuppressWarnings("unchecked")
	public static synchronized void restore(Object snapshot) {
		data = copyOf((Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot);
	}

	private static Map<String, LinkedHashMap<Object, DynamicObject>> copyOf(Map<String, LinkedHashMap<Object, DynamicObject>> maps) {
		Map<String, LinkedHashMap<Object, DynamicObject>> copy = new LinkedHashMap<>();
		for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> e : maps.entrySet()) {
			copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
		}
		return copy;
	}

	/** Stores a copy of the object (replacing the one with its pk), giving ids where they are 0 or null. */
	public static synchronized void put(DynamicObject obj) {
		assignIds(obj);
		table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj));
	}

	/** Whether an object with the pk is stored. */
	public static synchronized boolean contains(String entity, Object pk) {
		return live(entity, pk) != null;
	}

	/** A copy of the stored object, or null. */
	public static synchronized DynamicObject find(String entity, Object pk) {
		DynamicObject obj = live(entity, pk);
		return obj == null ? null : copy(obj);
	}

	/** Removes the objects that match the filters; returns how many. */
	public static synchronized int delete(String entity, QFilter[] filters) {
		List<DynamicObject> gone = Query.heads(entity, filters, null, -1);
		for (DynamicObject obj : gone) {
			table(entity).remove(key(obj.getPkValue()));
		}
		return gone.size();
	}

	/**
	 * What a basedata field's pk refers to: a copy of the stored object, an object holding only the
	 * pk when none is stored, or null for an empty pk or an entity without metadata.
	 */
	public static DynamicObject reference(String entity, Object pk) {
		MainEntityType type = Meta.type(entity);
		if (type == null || pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
			return null;
		}
		DynamicObject obj = find(entity, pk);
		if (obj == null) {
			obj = new DynamicObject(type);
			obj.set("id", pk);
		}
		return obj;
	}

	/** The stored object itself (not to be changed), or null. */
	static DynamicObject live(String entity, Object pk) {
		if (Meta.ENTITY_OBJECT.equals(entity)) {
			return pk == null || "".equals(pk) ? null : entityObject(pk.toString());
		}
		LinkedHashMap<Object, DynamicObject> rows = data.get(entity);
		return rows == null ? null : rows.get(key(pk));
	}

	/** The stored objects themselves (not to be changed), in the order they were stored. */
	static synchronized List<DynamicObject> all(String entity) {
		if (Meta.ENTITY_OBJECT.equals(entity)) {
			List<DynamicObject> rows = new ArrayList<>();
			for (String number : Meta.numbers()) {
				rows.add(entityObject(number));
			}
			return rows;
		}
		Meta.require(entity);
		return new ArrayList<>(table(entity).values());
	}

	private static DynamicObject entityObject(String number) {
		DynamicObject row = new DynamicObject(Meta.require(Meta.ENTITY_OBJECT));
		MainEntityType type = Meta.ENTITY_OBJECT.equals(number) ? null : Meta.type(number);
		row.set("id", number);
		row.set("number", number);
		row.set("name", type == null ? number : type.getDisplayName());
		return row;
	}

	private static LinkedHashMap<Object, DynamicObject> table(String entity) {
		return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
	}

	/** Pks are kept as Long where they are numbers, so 5, 5L and "5" find the same object. */
	private static Object key(Object pk) {
		BigDecimal n = Expr.number(pk);
		return n == null ? pk : n.longValue();
	}

	private static void assignIds(DynamicObject obj) {
		Object pk = obj.getPkValue();
		if (pk == null || Long.valueOf(0L).equals(pk)) {
			obj.set("id", nextId());
		} else if (pk instanceof Long && (Long) pk > lastId) {
			lastId = (Long) pk;
		}
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			if (p instanceof DynamicCollectionProperty) {
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					assignIds(row);
				}
			}
		}
	}

	/** A deep copy (entries copied, basedata kept as pks). */
	public static DynamicObject copy(DynamicObject obj) {
		DynamicObject copy = new DynamicObject(obj.getDataEntityType());
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			String name = p.getName();
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
				for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
					rows.add(copy(row));
				}
			} else {
				Object v = obj.get(p instanceof BasedataProp ? name + "_id" : name);
				copy.set(name, v instanceof Date ? new Date(((Date) v).getTime()) : v);
			}
		}
		return copy;
	}

	/**
	 * Seeds rows of an entity from JSON: ids kept (new ones where missing), dates as "yyyy-MM-dd
	 * HH:mm:ss" or "yyyy-MM-dd", entries as nested arrays, basedata as pks (or objects with "id"),
	 * multi-basedata as arrays of pks.
	 */
	public static synchronized void seed(String entity, JSONArray rows) {
		for (Object row : rows) {
			put(fromJson(Meta.require(entity), (JSONObject) row));
		}
	}

	private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
		DynamicObject obj = new DynamicObject(type);
		for (Map.Entry<String, Object> e : json.entrySet()) {
			IDataEntityProperty p = type.getProperty(e.getKey());
			Object v = e.getValue();
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
				for (Object item : (JSONArray) v) {
					if (p instanceof MulBasedataProp && !(item instanceof JSONObject)) {
						rows.addNew().set("fbasedataid", item);
					} else {
						rows.add(fromJson(rows.getDynamicObjectType(), (JSONObject) item));
					}
				}
			} else {
				obj.set(e.getKey(), p instanceof BasedataProp && v instanceof JSONObject ? ((JSONObject) v).get("id") : v);
			}
		}
		return obj;
	}

	/** Every stored row as JSON, by entity: dates as text, basedata as pks, entries as arrays. */
	public static synchronized JSONObject dump() {
		JSONObject out = new JSONObject(true);
		for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> e : new TreeMap<>(data).entrySet()) {
			JSONArray rows = new JSONArray();
			for (DynamicObject obj : e.getValue().values()) {
				rows.add(toJson(obj));
			}
			out.put(e.getKey(), rows);
		}
		return out;
	}

	private static Object toJson(DynamicObject obj) {
		JSONObject json = new JSONObject(true);
		for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
			String name = p.getName();
			Object v;
			if (p instanceof MulBasedataProp) {
				JSONArray pks = new JSONArray();
				for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
					pks.add(row.get("fbasedataid_id"));
				}
				v = pks;
			} else if (p instanceof DynamicCollectionProperty) {
				JSONArray rows = new JSONArray();
				for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
					rows.add(toJson(row));
				}
				v = rows;
			} else {
				v = obj.get(p instanceof BasedataProp ? name + "_id" : name);
				if (v instanceof Date) {
					v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
				}
			}
			json.put(name, v);
		}
		return json;
	}
}
