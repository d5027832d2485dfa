/*
 * Stand-in for the treasury base library: plain bean, one run of a suspected-duplicate setting (log type "suspect") with the bills it found.
 */
package kd.tmc.fbp.common.log.bean;

import java.util.List;

public class SuspectRepeatLog {
	private Long id;
	private String logType;
	private Long repeatSet;
	private long costTime;
	private long time;
	private String traceId;
	private String exception;
	private List<SuspectRepeatDetail> detailList;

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

	public Long getRepeatSet() {
		return repeatSet;
	}

	public void setRepeatSet(Long repeatSet) {
		this.repeatSet = repeatSet;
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

	public List<SuspectRepeatDetail> getDetailList() {
		return detailList;
	}

	public void setDetailList(List<SuspectRepeatDetail> detailList) {
		this.detailList = detailList;
	}
}
