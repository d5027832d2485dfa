/*
 * Stand-in for the platform's query service: select lists with aliases, entry rows and basedata
 * paths over the in-memory store (kd.bos.stub.Query), as flat rows or as a DataSet.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return Query.select(entityName, selectFields, filters, null, -1, 0).toCollection(entityName);
	}

	/** The first row, or null. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = Query.select(entityName, selectFields, filters, null, 1, 0).toCollection(entityName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, Object pk) {
		return Store.contains(entityName, pk);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !Query.heads(entityName, filters, null, 1).isEmpty();
	}

	/**
	 * This stub ignores algoKey, here and in the queryPrimaryKeys overload below; in the platform
	 * it only labels the query for the algo engine and does not choose which rows come back.
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
		Query q = Query.select(entityName, selectFields, filters, orderBy, -1, 0);
		return new MemDataSet(q.columns, q.rows);
	}

	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
		List<Object> pks = new ArrayList<>();
		for (DynamicObject obj : Query.heads(entityName, filters, orderBy, top)) {
			pks.add(obj.getPkValue());
		}
		return pks;
	}

	public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBy, int top) {
		return queryPrimaryKeys(entityName, filters, orderBy, top);
	}
}
