package kd.tmc.fcs.common.dao;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The field names a related-party check reads, taken from the param rows of one filter entry of a
 * screening item config: each row's param code names what its paramfield is.
 */
public class RelationShipConfig {

	private String orgCheckLeft; // 本方主体
	private String orgCheckRight; // 对方主体
	private String acctBankSelfReject; // 排除的本方账号
	private String acctBankObjReject; // 排除的对方账号
	private String relationShip; // 关系实体
	private String relationShipField; // 关系字段
	private String useEqual; // 非空时精确匹配
	private String splitFlag; // 分隔符
	private String srcOrg; // 单据组织
	private String filterOrg; // 对方主体的组织
	private boolean aiCheck; // AI校验
	private Long promptId;
	private final Set<String> aiBillFields = new LinkedHashSet<>(); // AI所需的其他单据字段
	/**
	 * Keyed by the row's inparam name, with the row's field as the value.
	 */
	private final Map<String, String> aiInParamMap = new HashMap<>(16);

	public static RelationShipConfig buildSelfParam(DynamicObjectCollection paramList) {
		RelationShipConfig config = new RelationShipConfig();
		paramList.forEach(config::setByParam);
		return config;
	}

	/**
	 * The param rows of the filter entry; with AI on, the prompt is the screening item's.
	 */
	public static RelationShipConfig buildBothParam(DynamicObject itemConfig, DynamicObject filterEntry) {
		RelationShipConfig config = buildSelfParam(filterEntry.getDynamicObjectCollection("paramentry"));
		if (config.isAiCheck()) {
			config.promptId = itemConfig.getLong("prompt.id");
		}
		return config;
	}

	/**
	 * Unknown codes are ignored; a later row with the same code wins.
	 */
	private void setByParam(DynamicObject paramObject) {
		String param = paramObject.getString("param");
		String field = paramObject.getString("paramfield");
		switch (param) {
		case "company":
			this.orgCheckLeft = field;
			break;
		case "checkcompany":
			this.orgCheckRight = field;
			break;
		case "accountbank":
			this.acctBankSelfReject = field;
			break;
		case "checkaccount":
			this.acctBankObjReject = field;
			break;
		case "relation":
			// The row's parambill is the relation entity, its field the one listing linked names.
			this.relationShip = paramObject.getDynamicObject("parambill").getString("number");
			this.relationShipField = field;
			break;
		case "useequal":
			this.useEqual = field;
			break;
		case "splitflag":
			this.splitFlag = field;
			break;
		case "org":
			this.srcOrg = field;
			break;
		case "checkorg":
			this.filterOrg = field;
			break;
		case "aicheck":
			this.aiCheck = Boolean.parseBoolean(field) || "1".equals(field);
			break;
		case "aiparam":
			this.aiBillFields.add(field);
			break;
		default:
			break;
		}
		String inParam = paramObject.getString("inparam");
		if (EmptyUtil.isNoEmpty(inParam)) {
			this.aiInParamMap.put(inParam, field);
		}
	}

	/**
	 * id, billno, the two parties and, when set, the own account to reject.
	 */
	public String getSelectForSelf() {
		StringBuilder sb = new StringBuilder("id,billno");
		sb.append(',').append(orgCheckLeft).append(',').append(orgCheckRight);
		if (EmptyUtil.isNoEmpty(acctBankSelfReject)) {
			sb.append(',').append(acctBankSelfReject);
		}
		return sb.toString();
	}

	/**
	 * The bill fields of the relation check: id, billno, the source org, the own party, the own
	 * account to reject when set and the other bill fields the prompt takes.
	 */
	public Set<String> getSelectSetForBothSelf() {
		Set<String> fields = new LinkedHashSet<>();
		fields.add("id");
		fields.add("billno");
		fields.add(srcOrg);
		fields.add(orgCheckLeft);
		if (EmptyUtil.isNoEmpty(acctBankSelfReject)) {
			fields.add(acctBankSelfReject);
		}
		fields.addAll(aiBillFields);
		return fields;
	}

	/**
	 * The counterparty entity's fields: the counterparty and, when set, its account to reject.
	 */
	public Set<String> getSelectSetForBothObj() {
		Set<String> fields = new LinkedHashSet<>();
		fields.add(orgCheckRight);
		if (EmptyUtil.isNoEmpty(acctBankObjReject)) {
			fields.add(acctBankObjReject);
		}
		return fields;
	}

	public String getOrgCheckLeft() {
		return orgCheckLeft;
	}

	public String getOrgCheckRight() {
		return orgCheckRight;
	}

	public String getAcctBankSelfReject() {
		return acctBankSelfReject;
	}

	public String getAcctBankObjReject() {
		return acctBankObjReject;
	}

	public String getRelationShip() {
		return relationShip;
	}

	public String getRelationShipField() {
		return relationShipField;
	}

	public String getUseEqual() {
		return useEqual;
	}

	public String getSplitFlag() {
		return splitFlag;
	}

	public String getSrcOrg() {
		return srcOrg;
	}

	public String getFilterOrg() {
		return filterOrg;
	}

	public boolean isAiCheck() {
		return aiCheck;
	}

	public Long getPromptId() {
		return promptId;
	}

	public Map<String, String> getAiInParamMap() {
		return aiInParamMap;
	}
}
