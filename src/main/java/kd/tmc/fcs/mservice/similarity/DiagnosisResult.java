/*
 * A serializable holder for the outcome of comparing one bill with a similar one. It carries both
 * bills' ids and numbers, the description and business values, the similarity score and any error
 * description and detail.
 */
package kd.tmc.fcs.mservice.similarity;

import java.io.Serializable;

public class DiagnosisResult implements Serializable {
	private static final long serialVersionUID = -2944864530788220150L;

	/**
	 * The id fields are boxed Longs and stay null until they are set.
	 */
	private Long billId;
	private String billNumber;
	private Long similarBillId;
	private String similarBillNumber;
	private String desc;
	private String business;
	private String similarBusiness;
	/**
	 * Starts at -1, so a result that was never scored can be told apart from one scored 0.
	 */
	private double similarity = -1;
	private String errordesc;
	private String errorDetail;

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public Long getSimilarBillId() {
		return similarBillId;
	}

	public void setSimilarBillId(Long similarBillId) {
		this.similarBillId = similarBillId;
	}

	public String getSimilarBillNumber() {
		return similarBillNumber;
	}

	public void setSimilarBillNumber(String similarBillNumber) {
		this.similarBillNumber = similarBillNumber;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getBusiness() {
		return business;
	}

	public void setBusiness(String business) {
		this.business = business;
	}

	public double getSimilarity() {
		return similarity;
	}

	public void setSimilarity(double similarity) {
		this.similarity = similarity;
	}

	public String getSimilarBusiness() {
		return similarBusiness;
	}

	public void setSimilarBusiness(String similarBusiness) {
		this.similarBusiness = similarBusiness;
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}

	public String getErrordesc() {
		return errordesc;
	}

	public void setErrordesc(String errordesc) {
		this.errordesc = errordesc;
	}
}
