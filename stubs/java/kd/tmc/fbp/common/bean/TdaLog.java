/*
 * Stand-in for the treasury base library: plain bean, a data-analysis log as the tda app sends it (message type "tdalog").
 */
package kd.tmc.fbp.common.bean;

public class TdaLog {
	private Long org;
	private Long orgView;
	private Long report;
	private Long dataservice;
	private Long schedule;
	private Long snapitem;
	private String type;
	private long costtime;
	private String traceid;
	private String exception;
	private String desc;

	public Long getOrg() {
		return org;
	}

	public void setOrg(Long org) {
		this.org = org;
	}

	public Long getOrgView() {
		return orgView;
	}

	public void setOrgView(Long orgView) {
		this.orgView = orgView;
	}

	public Long getReport() {
		return report;
	}

	public void setReport(Long report) {
		this.report = report;
	}

	public Long getDataservice() {
		return dataservice;
	}

	public void setDataservice(Long dataservice) {
		this.dataservice = dataservice;
	}

	public Long getSchedule() {
		return schedule;
	}

	public void setSchedule(Long schedule) {
		this.schedule = schedule;
	}

	public Long getSnapitem() {
		return snapitem;
	}

	public void setSnapitem(Long snapitem) {
		this.snapitem = snapitem;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getCosttime() {
		return costtime;
	}

	public void setCosttime(long costtime) {
		this.costtime = costtime;
	}

	public String getTraceid() {
		return traceid;
	}

	public void setTraceid(String traceid) {
		this.traceid = traceid;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
