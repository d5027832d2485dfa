/*
 * One element of the report's repeatEntry list: a source and destination bill entity, a push type
 * and a count, all written into the report JSON.
 */
package kd.tmc.fcs.common.model;

/**
 * 安全巡检-明细数据控制情况
 */
public class SafetyRepeatBean {

	private String srcbillentity;
	private String destbillentity;
	private String pushtype;
	/**
	 * This is a primitive int, so an unset count is written as 0 rather than left out.
	 */
	private int count;

	public String getSrcbillentity() {
		return srcbillentity;
	}

	public void setSrcbillentity(String srcbillentity) {
		this.srcbillentity = srcbillentity;
	}

	public String getDestbillentity() {
		return destbillentity;
	}

	public void setDestbillentity(String destbillentity) {
		this.destbillentity = destbillentity;
	}

	public String getPushtype() {
		return pushtype;
	}

	public void setPushtype(String pushtype) {
		this.pushtype = pushtype;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
