package kd.tmc.fcs.common.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * One bill under a related-party check: its own party (srcRelation), the counterparty being
 * checked (descRelation), its source organization and the selected bill values by field.
 */
public class RelationShipInfo {

	private Long id;
	private String billNo;
	private String billNumber;
	private Long srcOrgId;
	private String srcRelation;
	private String descRelation;
	private final Map<String, String> fieldValMap = new HashMap<>(16);

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public Long getSrcOrgId() {
		return srcOrgId;
	}

	public void setSrcOrgId(Long srcOrgId) {
		this.srcOrgId = srcOrgId;
	}

	public String getSrcRelation() {
		return srcRelation;
	}

	public void setSrcRelation(String srcRelation) {
		this.srcRelation = srcRelation;
	}

	public String getDescRelation() {
		return descRelation;
	}

	public void setDescRelation(String descRelation) {
		this.descRelation = descRelation;
	}

	public Map<String, String> getFieldValMap() {
		return fieldValMap;
	}
}
