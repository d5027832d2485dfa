/*
 * Helpers around the payment-access link records (fcs_payaccess_record) shared by the
 * duplicate-control and suspected-duplicate services.
 */
package kd.tmc.fcs.common.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fcs.common.property.PayAccesslProp;

import org.apache.commons.lang3.tuple.Pair;

public class PayAccessHelper {

	/** This app's parameter: check results are saved in the background and the operation is refused at once. */
	public static boolean isAsyncValid() {
		return FcsParameterHelper.getAppBoolParameter(RequestContext.get().getOrgId(), "isasyncvalid");
	}

	/** Whether the target entity reports its check results over the whole link (see PayAccesslProp.BLACK_LIST). */
	public static boolean isInBlackList(String entity) {
		return PayAccesslProp.BLACK_LIST.contains(entity);
	}

	/**
	 * The bills' link records grouped by target bill id (destbillpkid), and the lock ids: the
	 * distinct source bill ids (srcbillpkid) of those records.
	 */
	public static Pair<Map<Long, List<DynamicObject>>, List<String>> getPayAccessRecordByDestBills(DynamicObject[] bills) {
		Set<Object> billIds = Arrays.stream(bills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
		DynamicObjectCollection records = QueryServiceHelper.query("fcs_payaccess_record",
				"id,srcentity,srcbillpkid,srcbillid,destbillpkid,destbillid,destidprop,destentryprop,newway",
				new QFilter[]{new QFilter("destbillpkid", "in", billIds)});
		Map<Long, List<DynamicObject>> recordsByBill = records.stream().collect(Collectors.groupingBy(r -> r.getLong("destbillpkid")));
		List<String> lockIds = records.stream().map(r -> r.getString("srcbillpkid")).distinct().collect(Collectors.toList());
		return Pair.of(recordsByBill, lockIds);
	}

	/** Whether the text is a whole number that fits in a long (link records keep source ids as text). */
	public static boolean isLong(String value) {
		if (value == null) {
			return false;
		}
		try {
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
