/*
 * Stand-in for the treasury base library: plain bean, a task-flow log (log type "taskexecute"): a whole run (sumLog) or one bill operation of it, linked by sumLogId.
 */
package kd.tmc.fbp.common.log.bean;

public class TaskExecLog {
	private final String logType = "taskexecute";
	private boolean sumLog;
	private Long sumLogId;
	private String taskNumber;
	private String taskName;
	private String exestatus;
	private Long executor;
	private long time;
	private long endTime;
	private String mainEntity;
	private Long bizBillId;
	private String bizBillno;
	private String operatekey;
	private String operateName;
	private String result;
	private long costTime;
	private String traceId;
	private String exception;
	private Long exceptionReceiver;

	public String getLogType() {
		return logType;
	}

	public boolean isSumLog() {
		return sumLog;
	}

	public void setSumLog(boolean sumLog) {
		this.sumLog = sumLog;
	}

	public Long getSumLogId() {
		return sumLogId;
	}

	public void setSumLogId(Long sumLogId) {
		this.sumLogId = sumLogId;
	}

	public String getTaskNumber() {
		return taskNumber;
	}

	public void setTaskNumber(String taskNumber) {
		this.taskNumber = taskNumber;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getExestatus() {
		return exestatus;
	}

	public void setExestatus(String exestatus) {
		this.exestatus = exestatus;
	}

	public Long getExecutor() {
		return executor;
	}

	public void setExecutor(Long executor) {
		this.executor = executor;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getMainEntity() {
		return mainEntity;
	}

	public void setMainEntity(String mainEntity) {
		this.mainEntity = mainEntity;
	}

	public Long getBizBillId() {
		return bizBillId;
	}

	public void setBizBillId(Long bizBillId) {
		this.bizBillId = bizBillId;
	}

	public String getBizBillno() {
		return bizBillno;
	}

	public void setBizBillno(String bizBillno) {
		this.bizBillno = bizBillno;
	}

	public String getOperatekey() {
		return operatekey;
	}

	public void setOperatekey(String operatekey) {
		this.operatekey = operatekey;
	}

	public String getOperateName() {
		return operateName;
	}

	public void setOperateName(String operateName) {
		this.operateName = operateName;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public long getCostTime() {
		return costTime;
	}

	public void setCostTime(long costTime) {
		this.costTime = costTime;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public Long getExceptionReceiver() {
		return exceptionReceiver;
	}

	public void setExceptionReceiver(Long exceptionReceiver) {
		this.exceptionReceiver = exceptionReceiver;
	}
}
