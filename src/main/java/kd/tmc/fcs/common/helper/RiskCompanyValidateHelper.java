package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * Checks a fcs_riskcompany record before it is saved again: a link chain holds at most 5 levels,
 * and the texts of each level fit their fields.
 */
public final class RiskCompanyValidateHelper {

	private static final int MAX_LEVEL = 5;
	/** Field of a chain level and its length. */
	private static final String[] FIELDS = {"beginpoint", "arrivepoint", "stockratio", "stockamount"};
	private static final int[] LENGTHS = {255, 255, 50, 50};

	private RiskCompanyValidateHelper() {
	}

	/**
	 * One message per chain with more than 5 levels and per text too long; empty when it may be
	 * saved.
	 */
	public static List<String> validate(DynamicObject record) {
		List<String> messages = new ArrayList<>(4);
		int linkNo = 0;
		for (DynamicObject link : record.getDynamicObjectCollection("relationlink")) {
			linkNo++;
			DynamicObjectCollection details = link.getDynamicObjectCollection("relationlinkdetail");
			if (details.size() > MAX_LEVEL) {
				messages.add(String.format(ResManager.loadKDString("第%1$s条关系链路有%2$s层，超过5层；", "RiskCompanyValidateHelper_0", "tmc-fcs-mservice", new Object[0]), linkNo, details.size()));
			}
			int level = 0;
			for (DynamicObject detail : details) {
				level++;
				for (int i = 0; i < FIELDS.length; i++) {
					String value = detail.getString(FIELDS[i]);
					if (value != null && value.length() > LENGTHS[i]) {
						messages.add(String.format(ResManager.loadKDString("第%1$s条关系链路第%2$s层的%3$s超长，最多%4$s个字符；", "RiskCompanyValidateHelper_1", "tmc-fcs-mservice", new Object[0]), linkNo, level, FIELDS[i], LENGTHS[i]));
					}
				}
			}
		}
		return messages;
	}
}
