/*
 * Maps each execution outcome to a fixed integer code returned by getStatus.
 */
package kd.tmc.fcs.common.enums;

/**
 * 调度方案操作执行状态
 */
public enum ScheduleExecuteStatus {

	SUCCESS(1), FAIL(2), STOP(3);

	private final int status;

	ScheduleExecuteStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
