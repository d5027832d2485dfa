/*
 * Check scope of a business-text screening item, as stored in the item config's checkway field.
 * CONTENT compares each bill's stated purpose with its counterparty's main business; any other
 * scope compares counterparties' main business with those of the configured check objects.
 */
package kd.tmc.fcs.common.enums;

public enum RiskCheckScopeEnum {

	CONTENT("content");

	private final String value;

	RiskCheckScopeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
