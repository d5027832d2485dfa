/*
 * Stand-in for the treasury base library: one finding of a risk screening item on one bill.
 */
package kd.tmc.fbp.common.risk;

public class RiskItemResult {
	private String dataType;
	private Long billId;
	private String billNo;
	private String errorDesc;
	private String errorDescDetail;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}

	public String getErrorDescDetail() {
		return errorDescDetail;
	}

	public void setErrorDescDetail(String errorDescDetail) {
		this.errorDescDetail = errorDescDetail;
	}
}
