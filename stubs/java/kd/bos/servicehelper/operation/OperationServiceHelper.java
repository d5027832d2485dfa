/*
 * Stand-in for the platform's operation service. It runs a bill operation that the entity's
 * metadata declares under "operations", e.g. {"audit": {"name": "审核", "field": "billstatus",
 * "from": "B", "to": "C"}}: a bill whose status field holds "from" is set to "to", saved and reported
 * a success; a bill it cannot act on (not found, another status, an undeclared operation) gets an
 * error with its pk.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Expr;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
			OperateOption option) {
		OperationResult result = new OperationResult();
		Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
		DynamicObject[] bills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityNumber));
		String field = operate == null || operate.get("field") == null ? "billstatus" : operate.get("field").toString();
		List<DynamicObject> changed = new ArrayList<>(bills.length);
		for (Object id : ids) {
			DynamicObject bill = null;
			for (DynamicObject b : bills) {
				if (Expr.equal(b.getPkValue(), id)) {
					bill = b;
				}
			}
			String error = null;
			if (operate == null) {
				error = "operation " + operationKey + " is not declared on " + entityNumber;
			} else if (bill == null) {
				error = "bill " + id + " does not exist";
			} else if (!String.valueOf(operate.get("from")).equals(bill.getString(field))) {
				error = "bill " + id + " in status " + bill.getString(field) + " cannot " + operate.get("name");
			}
			if (error != null) {
				result.addErrorInfo(new OperateErrorInfo(id, error));
				continue;
			}
			bill.set(field, operate.get("to"));
			changed.add(bill);
			result.getSuccessPkIds().add(id);
		}
		if (!changed.isEmpty()) {
			SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
		}
		if (!result.getAllErrorOrValidateInfo().isEmpty()) {
			result.setMessage(result.getAllErrorOrValidateInfo().size() + " of " + ids.length + " bills failed");
		}
		return result;
	}
}
