/*
 * Turns one risk-check configuration record into a list of BillTextDiagConfig objects, each naming
 * the bill, scope, similarity threshold and the bill field names to read during a text-similarity
 * diagnosis. loadFromDynamicObject chooses how many objects to build from the check way. It then
 * fills each one from its parameter rows through setByParam, and also through setAIOutParam when
 * aiType is "B". getSelectField4TradeOneSelf later joins the collected field names into a
 * comma-separated select list. setByParam reads aiType, so aiType must be set before the parameter
 * rows are applied.
 */
package kd.tmc.fcs.mservice.similarity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.RiskCheckScopeEnum;

public class BillTextDiagConfig implements Serializable {

	private static final long serialVersionUID = 7635181506236293519L;

	private String scope;
	/**
	 * Copied from the record's similarity decimal through doubleValue, so any precision beyond a
	 * double is lost.
	 */
	private double threshold;

	private String billNumber;
	/**
	 * Number of the filter entry's flobject; it is only set outside the CONTENT scope.
	 */
	private String checkNumber;
	/**
	 * Set only by a "business" parameter row, from the number of that row's parambill.
	 */
	private String companyNumber;
	// 各要参与校验的参数的字段
	private String filterCondition; // 过滤条件
	private String objectScope; // 对象范围
	private String billDescField; // 单据备注
	private String billCompanyField; // 交易对手
	private String checkCompanyField; // 对方户名
	private String companyField; // 收款单位
	private String companyBusinessField; // 收款单位业务角色
	private String billAcctField; // 本方账号
	private String checkAcctField; // 对方账号
	private String billBankNumField; // 本方行号
	private String billOpBankNumField; // 交易网点号
	private String checkBankNumField; // 对方款交易行号
	private String checkOpBankNumField; // 对方款交易网点号
	/**
	 * Filled by the "customfact1" and "customfact2" parameter rows; each is added to the select
	 * list only when non-empty.
	 */
	private String customfact1;
	private String customfact2;
	// ai部分
	private String aiType; // 校验类型 代码或AI
	private Long promptId; // 提示词Id(如aitype为AI的话)
	/**
	 * Keyed by the row's inparam name, with the bill field as the value; it is only filled when
	 * aiType is "B".
	 */
	private Map<String, String> aiInParamMap = new HashMap<>(16); // AI所需入参
	/**
	 * Keyed by outparam, with errorfield as the value; rows with the same outparam overwrite
	 * earlier ones.
	 */
	private Map<String, String> aiOutParamMap = new HashMap<>(16); // AI输出结果

	/**
	 * Never returns null, and every config it builds shares the same billNumber, scope and
	 * threshold. The appbill reference and the similarity value must be present, or the chained
	 * calls throw. Example: a CONTENT record always yields exactly one config, while any other
	 * record with three filter entries yields three.
	 */
	public static List<BillTextDiagConfig> loadFromDynamicObject(DynamicObject itemConfig) {
		List<BillTextDiagConfig> configList = new ArrayList<>(10);
		String billNumber = itemConfig.getDynamicObject("appbill").getString("number");
		String checkWay = itemConfig.getString("checkway");
		double threshold = itemConfig.getBigDecimal("similarity").doubleValue();
		// In the CONTENT scope only the first filter entry is read, so the record needs at least
		// one entry.
		if (RiskCheckScopeEnum.CONTENT.getValue().equals(checkWay)) {
			BillTextDiagConfig config = new BillTextDiagConfig();
			config.setScope(checkWay);
			config.setThreshold(threshold);
			config.setBillNumber(billNumber);

			// Set before the paramentry rows are applied, because setByParam checks aiType to
			// decide whether to record AI inputs.
			String aiType = itemConfig.getString("aitype");
			config.setAiType(aiType);
			DynamicObject filterItem = itemConfig.getDynamicObjectCollection("filterentry").get(0);
			filterItem.getDynamicObjectCollection("paramentry").forEach(config::setByParam);

			// The prompt id is read through the "prompt.id" property path, and the output mappings
			// come from the same first filter entry.
			if ("B".equals(aiType)) {
				config.setPromptId(itemConfig.getLong("prompt.id"));
				filterItem.getDynamicObjectCollection("promptoutentry").forEach(config::setAIOutParam);
			}
			configList.add(config);
		} else {
			// Each filter row gets its own config with its own check object, filter condition and
			// object-scope tag. aiType is never set on this path, so no AI input mappings are
			// collected.
			DynamicObjectCollection filterList = itemConfig.getDynamicObjectCollection("filterentry");
			for (DynamicObject filter : filterList) {
				BillTextDiagConfig config = new BillTextDiagConfig();
				config.setScope(checkWay);
				config.setThreshold(threshold);
				config.setBillNumber(billNumber);
				config.setCheckNumber(filter.getDynamicObject("flobject").getString("number"));
				config.setFilterCondition(filter.getString("flcondition_tag"));
				config.setObjectScope(filter.getString("flobjscope_tag"));
				filter.getDynamicObjectCollection("paramentry").forEach(config::setByParam);
				configList.add(config);
			}
		}
		return configList;
	}

	/**
	 * Stores the row's paramfield in the member that the param code names. Unknown codes are
	 * ignored, and if a code appears twice the later row wins. A null param makes the String
	 * switch throw a NullPointerException.
	 */
	private void setByParam(DynamicObject paramObject) {
		String param = paramObject.getString("param");
		String field = paramObject.getString("paramfield");
		switch (param) {
		case "desc":
			this.setBillDescField(field);
			break;
		case "business":
			// Besides the field, a "business" row also records the number of its parambill as
			// companyNumber.
			String number = paramObject.getDynamicObject("parambill").getString("number");
			this.setCompanyNumber(number);
			this.setCompanyBusinessField(field);
			break;
		case "company":
			this.setBillCompanyField(field);
			break;
		case "companyname":
			this.setCompanyField(field);
			break;
		case "checkcompany":
			this.setCheckCompanyField(field);
			break;
		case "accountbank":
			this.setBillAcctField(field);
			break;
		case "checkaccount":
			this.setCheckAcctField(field);
			break;
		case "banknum":
			this.setBillBankNumField(field);
			break;
		case "opbanknum":
			this.setBillOpBankNumField(field);
			break;
		case "checkbanknum":
			this.setCheckBankNumField(field);
			break;
		case "checkopbanknum":
			this.setCheckOpBankNumField(field);
			break;
		case "customfact1":
			this.setCustomfact1(field);
			break;
		case "customfact2":
			this.setCustomfact2(field);
			break;
		default:
			break;
		}
		// AI部分
		if ("B".equals(this.getAiType())) {
			String inParam = paramObject.getString("inparam");
			if (EmptyUtil.isNoEmpty(inParam)) {
				this.getAiInParamMap().put(inParam, field);
			}
		}
	}

	private void setAIOutParam(DynamicObject promptoutentry) {
		String errorfield = promptoutentry.getString("errorfield");
		String outparam = promptoutentry.getString("outparam");
		this.getAiOutParamMap().put(outparam, errorfield);
	}

	/**
	 * Always starts with id, the description field and the bill company field, so those two should
	 * be set before calling. The other three fields are appended only when non-empty. Example:
	 * desc "remark", company "partner" and customfact1 "f1", with the rest empty, give
	 * "id,remark,partner,f1".
	 */
	public String getSelectField4TradeOneSelf() {
		StringBuilder sb = new StringBuilder("id");
		sb.append(',').append(this.billDescField);
		sb.append(',').append(this.billCompanyField);
		if (EmptyUtil.isNoEmpty(this.billOpBankNumField)) {
			sb.append(',').append(this.billOpBankNumField);
		}
		if (EmptyUtil.isNoEmpty(this.customfact1)) {
			sb.append(',').append(this.customfact1);
		}
		if (EmptyUtil.isNoEmpty(this.customfact2)) {
			sb.append(',').append(this.customfact2);
		}
		return sb.toString();
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public String getBillDescField() {
		return billDescField;
	}

	public void setBillDescField(String billDescField) {
		this.billDescField = billDescField;
	}

	public String getBillCompanyField() {
		return billCompanyField;
	}

	public void setBillCompanyField(String billCompanyField) {
		this.billCompanyField = billCompanyField;
	}

	public String getCompanyField() {
		return companyField;
	}

	public void setCompanyField(String companyField) {
		this.companyField = companyField;
	}

	public String getCompanyBusinessField() {
		return companyBusinessField;
	}

	public void setCompanyBusinessField(String companyBusinessField) {
		this.companyBusinessField = companyBusinessField;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public String getCompanyNumber() {
		return companyNumber;
	}

	public void setCompanyNumber(String companyNumber) {
		this.companyNumber = companyNumber;
	}

	public String getCheckNumber() {
		return checkNumber;
	}

	public void setCheckNumber(String checkNumber) {
		this.checkNumber = checkNumber;
	}

	public String getCheckCompanyField() {
		return checkCompanyField;
	}

	public void setCheckCompanyField(String checkCompanyField) {
		this.checkCompanyField = checkCompanyField;
	}

	public String getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(String filterCondition) {
		this.filterCondition = filterCondition;
	}

	public String getObjectScope() {
		return objectScope;
	}

	public void setObjectScope(String objectScope) {
		this.objectScope = objectScope;
	}

	public String getBillOpBankNumField() {
		return billOpBankNumField;
	}

	public void setBillOpBankNumField(String billOpBankNumField) {
		this.billOpBankNumField = billOpBankNumField;
	}

	public String getBillAcctField() {
		return billAcctField;
	}

	public void setBillAcctField(String billAcctField) {
		this.billAcctField = billAcctField;
	}

	public String getCheckAcctField() {
		return checkAcctField;
	}

	public void setCheckAcctField(String checkAcctField) {
		this.checkAcctField = checkAcctField;
	}

	public String getBillBankNumField() {
		return billBankNumField;
	}

	public void setBillBankNumField(String billBankNumField) {
		this.billBankNumField = billBankNumField;
	}

	public String getCheckBankNumField() {
		return checkBankNumField;
	}

	public void setCheckBankNumField(String checkBankNumField) {
		this.checkBankNumField = checkBankNumField;
	}

	public String getCheckOpBankNumField() {
		return checkOpBankNumField;
	}

	public void setCheckOpBankNumField(String checkOpBankNumField) {
		this.checkOpBankNumField = checkOpBankNumField;
	}

	public String getCustomfact1() {
		return customfact1;
	}

	public void setCustomfact1(String customfact1) {
		this.customfact1 = customfact1;
	}

	public String getCustomfact2() {
		return customfact2;
	}

	public void setCustomfact2(String customfact2) {
		this.customfact2 = customfact2;
	}

	public String getAiType() {
		return aiType;
	}

	public void setAiType(String aiType) {
		this.aiType = aiType;
	}

	public Long getPromptId() {
		return promptId;
	}

	public void setPromptId(Long promptId) {
		this.promptId = promptId;
	}

	public Map<String, String> getAiInParamMap() {
		return aiInParamMap;
	}

	public void setAiInParamMap(Map<String, String> aiInParamMap) {
		this.aiInParamMap = aiInParamMap;
	}

	public Map<String, String> getAiOutParamMap() {
		return aiOutParamMap;
	}

	public void setAiOutParamMap(Map<String, String> aiOutParamMap) {
		this.aiOutParamMap = aiOutParamMap;
	}

}
