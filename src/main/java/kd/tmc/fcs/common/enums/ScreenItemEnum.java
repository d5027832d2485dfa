package kd.tmc.fcs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Screening items of the payment screening; the value is what a screening item config stores in
 * its screenitem field and what the AI prompt service receives as the calling item.
 */
public enum ScreenItemEnum {

	SELF_RELATION("selfrelation"),
	BUSINESS_RELATION("businessrelation"),
	TRADE_ONESELF("tradeoneself");

	private final String value;

	ScreenItemEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The display name of the item whose value is given, or null for an unknown value.
	 */
	public static String getName(String value) {
		if (SELF_RELATION.value.equals(value)) {
			return ResManager.loadKDString("收付款方关联关系", "ScreenItemEnum_0", "tmc-fcs-mservice", new Object[0]);
		} else if (BUSINESS_RELATION.value.equals(value)) {
			return ResManager.loadKDString("交易对手关联关系", "ScreenItemEnum_1", "tmc-fcs-mservice", new Object[0]);
		} else if (TRADE_ONESELF.value.equals(value)) {
			return ResManager.loadKDString("交易事由与主营业务", "ScreenItemEnum_2", "tmc-fcs-mservice", new Object[0]);
		}
		return null;
	}
}
