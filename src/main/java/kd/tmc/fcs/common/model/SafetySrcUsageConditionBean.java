/*
 * One element of the report's srcUseEntry list: a source bill entity and its check count, written
 * into the report JSON.
 */
package kd.tmc.fcs.common.model;

/**
 * 安全巡检-来源单据使用情况
 */
public class SafetySrcUsageConditionBean {

	private String srcBillEntity;
	private int checkCount;

	public String getSrcBillEntity() {
		return srcBillEntity;
	}

	public void setSrcBillEntity(String srcBillEntity) {
		this.srcBillEntity = srcBillEntity;
	}

	public int getCheckCount() {
		return checkCount;
	}

	public void setCheckCount(int checkCount) {
		this.checkCount = checkCount;
	}
}
