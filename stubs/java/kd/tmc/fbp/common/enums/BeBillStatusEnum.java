/*
 * Stand-in for the treasury base library: the bank pay states of bank-interface bills that are
 * terminal, trade success (TS) and trade failure (TF).
 */
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
	TS("TS"), TF("TF");

	private final String value;

	BeBillStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static boolean isTS(String payState) {
		return TS.value.equals(payState);
	}

	public static boolean isTF(String payState) {
		return TF.value.equals(payState);
	}
}
