/*
 * Stand-in for the treasury base library's data helper: loads and existence checks over the
 * platform stand-in's in-memory store (the cache variants read the store as well).
 */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

	public static boolean exists(String entityName, QFilter[] filters) {
		return QueryServiceHelper.exists(entityName, filters);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return BusinessDataServiceHelper.load(pks, type);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return BusinessDataServiceHelper.loadFromCache(entityName, filters);
	}

	/** The first matching object, or null. */
	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		DynamicObject[] objs = load(entityName, null, filters);
		return objs.length == 0 ? null : objs[0];
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingleFromCache(entityName, filters);
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return BusinessDataServiceHelper.newDynamicObject(entityName);
	}
}
