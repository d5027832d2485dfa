/*
 * Holds one control type, whose stored text getValue returns.
 */
package kd.tmc.fcs.common.enums;

/**
 * 疑似重复控制类型
 */
public enum SuspectCtrlTypeEnum {

	CONTROL("control");

	private final String value;

	SuspectCtrlTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
