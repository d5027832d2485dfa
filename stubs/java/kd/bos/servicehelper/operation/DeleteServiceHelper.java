/*
 * Stand-in for the platform's delete service: removes the stored objects matching the filters.
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		return Store.delete(entityName, filters);
	}
}
