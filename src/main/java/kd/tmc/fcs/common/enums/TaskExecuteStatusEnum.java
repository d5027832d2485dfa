/*
 * Result of a task-flow run or of one bill operation in it, as written on the task-flow logs.
 */
package kd.tmc.fcs.common.enums;

public enum TaskExecuteStatusEnum {

	SUCCESS("success"),
	FAIL("fail");

	private final String value;

	TaskExecuteStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
