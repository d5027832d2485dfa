/*
 * One element of the report's useEntry list: a bill entity with its check count, check rate,
 * covered count and need-cover count, all written into the report JSON.
 */
package kd.tmc.fcs.common.model;

/**
 * 安全巡检-单据使用情况
 */
public class SafetyUsageConditionBean {

	private String billEntity;
	private int checkCount;
	/**
	 * This is held as a long rather than a decimal, so the stored value has no fractional part.
	 */
	private long checkRate;
	private int covered;
	private int needCover;

	public String getBillEntity() {
		return billEntity;
	}

	public void setBillEntity(String billEntity) {
		this.billEntity = billEntity;
	}

	public int getCheckCount() {
		return checkCount;
	}

	public void setCheckCount(int checkCount) {
		this.checkCount = checkCount;
	}

	public long getCheckRate() {
		return checkRate;
	}

	public void setCheckRate(long checkRate) {
		this.checkRate = checkRate;
	}

	public int getCovered() {
		return covered;
	}

	public void setCovered(int covered) {
		this.covered = covered;
	}

	public int getNeedCover() {
		return needCover;
	}

	public void setNeedCover(int needCover) {
		this.needCover = needCover;
	}
}
