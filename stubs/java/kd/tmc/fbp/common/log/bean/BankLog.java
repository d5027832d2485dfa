/*
 * Stand-in for the treasury base library: plain bean, a bank-interface log, as the bank module sends it to the "banklog" log type; isInitSave marks its first save, detailList its bills.
 */
package kd.tmc.fbp.common.log.bean;

import java.math.BigDecimal;
import java.util.List;

public class BankLog {
	private final String logType = "banklog";
	private Long id;
	private boolean initSave;
	private String bankLogType;
	private long time;
	private List<BankLogDetail> detailList;
	private Long companyId;
	private String sourceBillType;
	private Long sourceId;
	private String sourceBillNo;
	private String accountBankNo;
	private Long srcBizId;
	private BigDecimal payTotalAmt;
	private Long payCurrencyId;
	private String executor;
	private boolean isException;
	private String exceptionMsg;
	private String bankPayState;
	private String transType;
	private String requestId;
	private String sendInfo;
	private String receiveInfo;
	private String sendExceptionInfo;
	private String receiveExceptionInfo;
	private String bizexceptioninfo;

	public String getLogType() {
		return logType;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isInitSave() {
		return initSave;
	}

	public void setInitSave(boolean initSave) {
		this.initSave = initSave;
	}

	public String getBankLogType() {
		return bankLogType;
	}

	public void setBankLogType(String bankLogType) {
		this.bankLogType = bankLogType;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public List<BankLogDetail> getDetailList() {
		return detailList;
	}

	public void setDetailList(List<BankLogDetail> detailList) {
		this.detailList = detailList;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getSourceBillType() {
		return sourceBillType;
	}

	public void setSourceBillType(String sourceBillType) {
		this.sourceBillType = sourceBillType;
	}

	public Long getSourceId() {
		return sourceId;
	}

	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceBillNo() {
		return sourceBillNo;
	}

	public void setSourceBillNo(String sourceBillNo) {
		this.sourceBillNo = sourceBillNo;
	}

	public String getAccountBankNo() {
		return accountBankNo;
	}

	public void setAccountBankNo(String accountBankNo) {
		this.accountBankNo = accountBankNo;
	}

	public Long getSrcBizId() {
		return srcBizId;
	}

	public void setSrcBizId(Long srcBizId) {
		this.srcBizId = srcBizId;
	}

	public BigDecimal getPayTotalAmt() {
		return payTotalAmt;
	}

	public void setPayTotalAmt(BigDecimal payTotalAmt) {
		this.payTotalAmt = payTotalAmt;
	}

	public Long getPayCurrencyId() {
		return payCurrencyId;
	}

	public void setPayCurrencyId(Long payCurrencyId) {
		this.payCurrencyId = payCurrencyId;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public boolean getIsException() {
		return isException;
	}

	public void setIsException(boolean isException) {
		this.isException = isException;
	}

	public String getExceptionMsg() {
		return exceptionMsg;
	}

	public void setExceptionMsg(String exceptionMsg) {
		this.exceptionMsg = exceptionMsg;
	}

	public String getBankPayState() {
		return bankPayState;
	}

	public void setBankPayState(String bankPayState) {
		this.bankPayState = bankPayState;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getSendInfo() {
		return sendInfo;
	}

	public void setSendInfo(String sendInfo) {
		this.sendInfo = sendInfo;
	}

	public String getReceiveInfo() {
		return receiveInfo;
	}

	public void setReceiveInfo(String receiveInfo) {
		this.receiveInfo = receiveInfo;
	}

	public String getSendExceptionInfo() {
		return sendExceptionInfo;
	}

	public void setSendExceptionInfo(String sendExceptionInfo) {
		this.sendExceptionInfo = sendExceptionInfo;
	}

	public String getReceiveExceptionInfo() {
		return receiveExceptionInfo;
	}

	public void setReceiveExceptionInfo(String receiveExceptionInfo) {
		this.receiveExceptionInfo = receiveExceptionInfo;
	}

	public String getBizexceptioninfo() {
		return bizexceptioninfo;
	}

	public void setBizexceptioninfo(String bizexceptioninfo) {
		this.bizexceptioninfo = bizexceptioninfo;
	}
}
