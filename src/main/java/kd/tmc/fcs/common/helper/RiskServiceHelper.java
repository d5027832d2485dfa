package kd.tmc.fcs.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Look-ups shared by the screening services.
 */
public final class RiskServiceHelper {

	private RiskServiceHelper() {
	}

	/**
	 * The account numbers of the bank account master data (bd_accountbanks) that match the
	 * filters, blanks left out.
	 */
	public static Set<String> getAccountNumberByFilter(QFilter[] filters) {
		Set<String> numbers = new HashSet<>(16);
		for (DynamicObject account : QueryServiceHelper.query("bd_accountbanks", "bankaccountnumber", filters)) {
			String number = account.getString("bankaccountnumber");
			if (EmptyUtil.isNotBlank(number)) {
				numbers.add(number);
			}
		}
		return numbers;
	}
}
