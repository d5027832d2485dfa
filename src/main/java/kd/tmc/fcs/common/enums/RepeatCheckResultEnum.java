/*
 * Result of a duplicate-push / over-amount check as written on the repeat-control log.
 */
package kd.tmc.fcs.common.enums;

public enum RepeatCheckResultEnum {

	REPEAT("repeat"),
	EXCESS("excess");

	private final String value;

	RepeatCheckResultEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
