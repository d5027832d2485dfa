/*
 * Stand-in for the platform's stored data-collection event: the event's fields plus the app and
 * bill form ids (filled, like the rest, by a JSON copy).
 */
package kd.bos.data.collect.model;

public class DataCollectSave extends DataCollect {

	private String appId;
	private String billformId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getBillformId() {
		return billformId;
	}

	public void setBillformId(String billformId) {
		this.billformId = billformId;
	}
}
