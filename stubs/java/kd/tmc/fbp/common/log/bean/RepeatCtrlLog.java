/*
 * Stand-in for the treasury base library: plain bean, one duplicate-push / over-amount check of a target bill (log types payaccess, repeatctrl, accessrecord, bizcheck).
 */
package kd.tmc.fbp.common.log.bean;

public class RepeatCtrlLog {
	private Long id;
	private String logType;
	private Long repeatset;
	private String sourceBillType;
	private String sourceBillId;
	private String destBillType;
	private Long destBillId;
	private long costTime;
	private long time;
	private String traceId;
	private String exception;
	private String checkresult;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public Long getRepeatset() {
		return repeatset;
	}

	public void setRepeatset(Long repeatset) {
		this.repeatset = repeatset;
	}

	public String getSourceBillType() {
		return sourceBillType;
	}

	public void setSourceBillType(String sourceBillType) {
		this.sourceBillType = sourceBillType;
	}

	public String getSourceBillId() {
		return sourceBillId;
	}

	public void setSourceBillId(String sourceBillId) {
		this.sourceBillId = sourceBillId;
	}

	public String getDestBillType() {
		return destBillType;
	}

	public void setDestBillType(String destBillType) {
		this.destBillType = destBillType;
	}

	public Long getDestBillId() {
		return destBillId;
	}

	public void setDestBillId(Long destBillId) {
		this.destBillId = destBillId;
	}

	public long getCostTime() {
		return costTime;
	}

	public void setCostTime(long costTime) {
		this.costTime = costTime;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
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

	public String getCheckresult() {
		return checkresult;
	}

	public void setCheckresult(String checkresult) {
		this.checkresult = checkresult;
	}
}
