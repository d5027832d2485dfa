/*
 * Stand-in for the treasury base library: the bill status values stored in status/billstatus fields.
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
	SAVE("A"), SUBMIT("B"), AUDIT("C");

	private final String value;

	BillStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
