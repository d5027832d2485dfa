/*
 * Stand-in for the platform's log store ORM: the log entities live in the same in-memory store as
 * the business data.
 */
package kd.bos.logorm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class LogORM {

	public static LogORM create() {
		return new LogORM();
	}

	/** At most limit rows (all when limit <= 0), skipping the first start ones. */
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit, int start) {
		return Query.select(entityName, selectFields, filters, null, limit, start).toCollection(entityName);
	}

	public DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int limit, int start) {
		Query q = Query.select(entityName, selectFields, filters, null, limit, start);
		return new MemDataSet(q.columns, q.rows);
	}

	/** Stores the rows (new ids where id is 0 or null); returns their pks. */
	public Object[] insert(List<DynamicObject> rows) {
		Object[] pks = new Object[rows.size()];
		for (int i = 0; i < pks.length; i++) {
			Store.put(rows.get(i));
			pks[i] = rows.get(i).getPkValue();
		}
		return pks;
	}

	/** Replaces the stored rows with these; rows not stored are left out. Returns how many were replaced. */
	public int update(List<DynamicObject> rows) {
		int count = 0;
		for (DynamicObject row : rows) {
			if (Store.contains(row.getDataEntityType().getName(), row.getPkValue())) {
				Store.put(row);
				count++;
			}
		}
		return count;
	}
}
