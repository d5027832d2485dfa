/*
 * Holds one safety-inspection report: customer and tenant names, a version, a business date, a
 * first-statistics flag, five integer counters and three detail lists built from the other
 * inspection beans. toString turns the whole object, nested lists included, into the JSON text
 * that is reported.
 */
package kd.tmc.fcs.common.model;

import java.util.Date;
import java.util.List;
import com.alibaba.fastjson.JSON;

/**
 * 安全巡检上报数据
 */
public class SafetyInspectBean {

	private String customer;
	/**
	 * fastjson writes this Date as epoch milliseconds under its default settings.
	 */
	private Date bizDate;
	/**
	 * The getter is isFirststat, which fastjson maps to the JSON key firststat.
	 */
	private boolean firststat;
	private int repeatCount;
	private int excessCount;
	private int suspectCount;
	private int flowingCount;
	private int logCount;
	private String tenantname;
	private String version;
	/**
	 * The three lists stay null until set; fastjson leaves null properties out by default, while
	 * the int counters always appear, as 0 when unset.
	 */
	private List<SafetyUsageConditionBean> useEntry;
	private List<SafetyRepeatBean> repeatEntry;
	private List<SafetySrcUsageConditionBean> srcUseEntry;

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public Date getBizDate() {
		return bizDate;
	}

	public void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}

	public boolean isFirststat() {
		return firststat;
	}

	public void setFirststat(boolean firststat) {
		this.firststat = firststat;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public int getExcessCount() {
		return excessCount;
	}

	public void setExcessCount(int excessCount) {
		this.excessCount = excessCount;
	}

	public int getSuspectCount() {
		return suspectCount;
	}

	public void setSuspectCount(int suspectCount) {
		this.suspectCount = suspectCount;
	}

	public int getFlowingCount() {
		return flowingCount;
	}

	public void setFlowingCount(int flowingCount) {
		this.flowingCount = flowingCount;
	}

	public int getLogCount() {
		return logCount;
	}

	public void setLogCount(int logCount) {
		this.logCount = logCount;
	}

	public String getTenantname() {
		return tenantname;
	}

	public void setTenantname(String tenantname) {
		this.tenantname = tenantname;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<SafetyUsageConditionBean> getUseEntry() {
		return useEntry;
	}

	public void setUseEntry(List<SafetyUsageConditionBean> useEntry) {
		this.useEntry = useEntry;
	}

	public List<SafetyRepeatBean> getRepeatEntry() {
		return repeatEntry;
	}

	public void setRepeatEntry(List<SafetyRepeatBean> repeatEntry) {
		this.repeatEntry = repeatEntry;
	}

	public List<SafetySrcUsageConditionBean> getSrcUseEntry() {
		return srcUseEntry;
	}

	public void setSrcUseEntry(List<SafetySrcUsageConditionBean> srcUseEntry) {
		this.srcUseEntry = srcUseEntry;
	}

	/**
	 * 上报内容为巡检数据的JSON
	 */
	@Override
	public String toString() {
		// fastjson serializes through the getters, so each property appears under the name its
		// getter implies. Any call to toString, including in logging, pays for a full
		// serialization of the nested lists.
		return JSON.toJSONString(this);
	}
}
