/*
 * Stand-in for the treasury base library: the metrics one collector hands to the platform monitor.
 */
package kd.tmc.fbp.common.monitor;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MonitorMetrics {
	private String appId;
	private String formId;
	private String number;
	private Date bizDate;
	private Map<String, String> metricsMap;
	private List<Map<String, String>> detailMetrics;
	private boolean success;
	private String errorMsg;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Date getBizDate() {
		return bizDate;
	}

	public void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}

	public Map<String, String> getMetricsMap() {
		return metricsMap;
	}

	public void setMetricsMap(Map<String, String> metricsMap) {
		this.metricsMap = metricsMap;
	}

	public List<Map<String, String>> getDetailMetrics() {
		return detailMetrics;
	}

	public void setDetailMetrics(List<Map<String, String>> detailMetrics) {
		this.detailMetrics = detailMetrics;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
