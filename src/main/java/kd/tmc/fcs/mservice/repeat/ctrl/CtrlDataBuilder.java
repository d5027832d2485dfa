/*
 * Decides whether a target bill passes every control rule in a config record. It first finds the
 * access records that point at this bill as destination, then loads every record sharing those
 * source bills, so the rules see the bill's full set of sibling links. Each rule entry may first
 * filter the bill by a target condition, either per entry row or on head fields; a rule that
 * filters the bill out is skipped and leaves the result unchanged. Surviving rules pick an
 * IMatchRule by the "srcrule-targetrule" pair and test it against the loaded records, stopping at
 * the first failure.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fcs.common.helper.ConditionFactory;

public class CtrlDataBuilder {

    private static final Log logger = LogFactory.getLog(CtrlDataBuilder.class);

    /**
     * Set once by the constructor and passed unchanged to every match rule built in
     * getMatchRuleFactory.
     */
    DynamicObject config, targetBill;

    public CtrlDataBuilder(DynamicObject targetBill, DynamicObject config) {
        this.targetBill = targetBill;
        this.config = config;
    }

    public Boolean isMatchCtrlRule() {
        // The same field list serves both the lightweight query and the full load below.
        String selectProps = "id,srcentity,srcentryprop,srcbillpkid,srcbillid,srcidprop,destentity,destentryprop,destbillpkid,destbillid,destidprop,isrepeatresult,isexcessresult";
        DynamicObjectCollection query = QueryServiceHelper.query("fcs_payaccess_record", selectProps, new QFilter[]{new QFilter("destbillpkid", "=", this.targetBill.getPkValue())});
        //筛选存量出款单
        List<String> ids = query.stream().map(o -> o.getString("srcbillpkid")).collect(Collectors.toList());
        // Loads all records of those source bills, including ones whose destination is another
        // bill; an empty id list gives an "in" filter with no values.
        DynamicObject[] allRecords = BusinessDataServiceHelper.load("fcs_payaccess_record", selectProps, new QFilter[]{new QFilter("srcbillpkid", "in", ids)});
        DynamicObject entity= this.config.getDynamicObject("ctrlentity");
        String entityNumber=entity.getString("number");
        // May be null when the entity number has no metadata; resolveEntryEntity then returns null
        // and the rule falls back to head filtering.
        MainEntityType entityType= EntityMetadataCache.getDataEntityType(entityNumber);
        //对比出款单和存量单据的关联关系
        DynamicObjectCollection configRules = this.config.getDynamicObjectCollection("entryentity");
        // Starting at TRUE means a config with no rule entries, or whose rules are all skipped,
        // counts as a match.
        Boolean isMatch = Boolean.TRUE;
        for (DynamicObject oneRule : configRules) {
            String conditionJson = oneRule.getString("targetcondition_tag");

            // 过滤出款单是否包含在规则里面
            List<DynamicObject> matchedEntries = null;
            if (StringUtils.isNotBlank(conditionJson)) {
                CRCondition conditionObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                ConditionFactory factory = new ConditionFactory();
                factory.init(conditionObj, entityNumber);

                // 确定需要使用分录过滤的分录字段
                String entryEntity = null;
                String targetMatchRule = oneRule.getString("targetrule");
                // Only target rules containing "Entry" (such as EntrySingle or EntrySum) look for
                // an entry collection to filter row by row.
                if (targetMatchRule != null && targetMatchRule.contains("Entry")) {
                    entryEntity = resolveEntryEntity(oneRule,entityNumber, entityType);
                }
                
                // 如果有分录，使用分录过滤
                if (StringUtils.isNotBlank(entryEntity)) {
                    matchedEntries = factory.getMatchConditionEntries(this.targetBill, entryEntity, conditionObj);
                    if (matchedEntries.isEmpty()) {
                        logger.info("目标条件过滤后无满足分录，跳过规则: ruleId={}", oneRule.getString("id"));
                        continue;
                    }
                    logger.info("目标分录过滤成功: 满足条件分录数={}/{}, ruleId={}",
                            matchedEntries.size(),
                            this.targetBill.getDynamicObjectCollection(entryEntity).size(),
                            oneRule.getString("id"));
                } else {
                    // The head is checked as a whole, so one failed head condition skips the
                    // entire rule.
                    List<DynamicObject> headBillList = factory.convertToPlainObjects(this.targetBill, factory.getAllFields(conditionObj));
                    if (!factory.isMatchConditionBills(headBillList)) {
                        continue;
                    }
                }
            }

            // 按源单与目标单的匹配方式选择匹配规则
            String srcMatchRule = oneRule.getString("srcrule");
            String targetMatchRule = oneRule.getString("targetrule");
            // For example srcrule "EntrySingle" and targetrule "EntrySum" give the key
            // "EntrySingle-EntrySum".
            String matchRule = srcMatchRule + "-" + targetMatchRule;

            IMatchRule iMatchRule = getMatchRuleFactory(matchRule, oneRule, matchedEntries);

            // A key with no implementation yields null, and isMatch keeps the value from the
            // previous rule.
            if (iMatchRule != null) {
                isMatch =  iMatchRule.isMatch(allRecords);
            }

            if(!isMatch){
                break;
            }
        }
        return isMatch;
    }


    /**
     * Maps a "srcrule-targetrule" key to a new rule instance; any key outside the eight cases
     * returns null.
     */
    public IMatchRule getMatchRuleFactory(String matchRule, DynamicObject oneRule, List<DynamicObject> matchedEntries) {

        IMatchRule iMatchRule=null;
        switch (matchRule) {
            case "Head-Head":
                iMatchRule = new HeadToHeadMatchRule();
                break;
            case "Head-EntrySingle":
                iMatchRule = new HeadToEntrySingleMatchRule();
                break;
            case "Head-EntrySum":
                iMatchRule = new HeadToEntrySumMatchRule();
                break;
            case "EntrySingle-EntrySingle":
                iMatchRule = new EntrySingleToEntrySingleMatchRule();
                break;
            case "EntrySingle-EntrySum":
                iMatchRule = new EntrySingleToEntrySumMatchRule();
                break;
            case "EntrySingle-Head":
                iMatchRule = new EntrySingleToHeadMatchRule();
                break;
            case "EntrySum-Head":
                iMatchRule = new EntrySumToHeadMatchRule();
                break;
            case "EntrySum-EntrySum":
                iMatchRule = new EntrySumToEntrySumMatchRule();
                break;
        }
        // The cast requires every class created above to extend AbstractMatchRule; init hands it
        // the bill, config, current rule and any filtered entries.
        if (iMatchRule != null) {
            ((AbstractMatchRule) iMatchRule).init(this.targetBill, this.config, oneRule, matchedEntries);
        }
        return iMatchRule;
    }

    /**
     * Returns the name of the entry collection the target amount fields live in, or null when they
     * sit on the head or cannot be found.
     */
    private String resolveEntryEntity(DynamicObject oneRule, String entityNumber, MainEntityType entityType) {
        String targetMatchRule = oneRule.getString("targetrule");
        if (targetMatchRule == null || !targetMatchRule.contains("Entry")) {
            return null;
        }
        if (entityType == null) {
            return null;
        }
        // The single amount field wins: if its parent is not the main entity itself, that parent
        // is the entry to filter.
        String amtField = oneRule.getString("targetamtfield");
        if (StringUtils.isNotBlank(amtField) && entityType.getAllFields().containsKey(amtField)) {
            String parentName = entityType.getAllFields().get(amtField).getParent().getName();
            if (!entityNumber.equals(parentName)) {
                return parentName;
            }
        }
        String mulAmtRule = oneRule.getString("targetmulamt_tag");
        if (StringUtils.isNotBlank(mulAmtRule)) {
            // The multi-amount rule is a JSON list of maps; only each map's "F" value is read.
            List<Map<String, String>> calAmtRule = (List<Map<String, String>>) SerializationUtils.fromJsonString(mulAmtRule, List.class);
            for (Map<String, String> item : calAmtRule) {
                String field = item.get("F");
                if (field == null || !field.contains(".")) {
                    continue;
                }
                // Keeps the part after the first dot, so "a.b" looks up field "b"; values without
                // a dot were skipped above.
                field = field.split("\\.")[1];
                IDataEntityProperty property = entityType.getAllFields().get(field);
                if (property == null) continue;
                String parentName = property.getParent().getName();
                if (!entityNumber.equals(parentName)) {
                    return parentName;
                }
            }
        }
        // No amount field outside the head was found, so the caller filters on head fields
        // instead.
        return null;
    }

}
