/*
 * Stand-in for the platform's save service: stores copies in the in-memory store; an object or
 * entry row with id 0 or null gets a new id (also on the object passed in).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			Store.put(obj);
		}
		return dataEntities;
	}
}
