/*
 * Stand-in for the platform's business data service: loads copies of whole objects (with entries)
 * from the in-memory store; the select list is not needed to hold them and is not applied.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(Meta.require(entityName));
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> objs = new ArrayList<>();
		for (DynamicObject obj : Query.heads(entityName, filters, null, -1)) {
			objs.add(Store.copy(obj));
		}
		return objs.toArray(new DynamicObject[0]);
	}

	/** The stored objects with these pks, in the order of the pks; missing ones are left out. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> objs = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = Store.find(type.getName(), pk);
			if (obj != null) {
				objs.add(obj);
			}
		}
		return objs.toArray(new DynamicObject[0]);
	}

	/** The stored object, or null. */
	public static DynamicObject loadSingle(Object pk, String entityName) {
		Meta.require(entityName);
		return Store.find(entityName, pk);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		Map<Object, DynamicObject> objs = new LinkedHashMap<>();
		for (DynamicObject obj : load(entityName, null, filters)) {
			objs.put(obj.getPkValue(), obj);
		}
		return objs;
	}
}
