/*
 * Screens payment bills for related-party risk by looking up each bill's parties in a relation
 * entity whose field lists linked names joined by a separator. diagnosisSelf checks whether the
 * two parties on one bill are linked, while diagnosisRelation compares a bill's own party with
 * counterparties found on another bill type for the same organization. Both use fillRelationCol to
 * collect the names linked to a party and call the IRelationShipJob extension point through
 * doExtJob when no link is found. When AI checking is on, relationShipSelfAnalysis4AI reads stored
 * link chains from fcs_riskcompany. It reuses earlier verdicts or asks the model about each chain
 * not yet judged, under a distributed lock, and saves the verdicts. Every filter entry of the item
 * configuration is processed on its own, and all findings go into one list of RiskItemResult.
 */
package kd.tmc.fcs.mservice.paymonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.tmc.fcs.extpoint.paymonitor.IRelationShipJob;
import kd.sdk.tmc.fcs.extpoint.paymonitor.IRelationShipNotFind;
import kd.tmc.fbp.common.risk.RiskItemResult;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.dao.RelationShipConfig;
import kd.tmc.fcs.common.dao.RelationShipInfo;
import kd.tmc.fcs.common.enums.ScreenItemEnum;
import kd.tmc.fcs.common.helper.ConditionFactory;
import kd.tmc.fcs.common.helper.GPTHelper;
import kd.tmc.fcs.common.helper.RiskCompanyValidateHelper;
import kd.tmc.fcs.common.helper.RiskServiceHelper;
import kd.tmc.fcs.common.model.ai.gpt.CustomRiskResult;
import kd.tmc.fcs.common.model.ai.gpt.GPTDataBase;
import kd.tmc.fcs.common.model.ai.gpt.GPTResult;
import kd.tmc.fcs.common.model.ai.gpt.MarkdownToJavaObject;

/**
 * Holds no state besides the logger, so one instance can serve several calls; the protected steps
 * can be overridden to change how bills are narrowed, how the counterparty scope is built or how
 * relations are collected.
 */
public class RelationShipService {

    private static final Log logger = LogFactory.getLog(RelationShipService.class);

    /**
     * Returns one result for each bill row whose right-side value is linked to its left-side
     * value, checked once per filter entry, so a bill can appear once for each entry that flags
     * it.
     */
    public List<RiskItemResult> diagnosisSelf(List<Long> billIdList, DynamicObject itemConfig) {
        List<RiskItemResult> result = new ArrayList<>();
        String billNumber = itemConfig.getDynamicObject("appbill").getString("number");
        DynamicObjectCollection filterEntry = itemConfig.getDynamicObjectCollection("filterentry");
        for (DynamicObject one : filterEntry) {
            DynamicObjectCollection paramList = one.getDynamicObjectCollection("paramentry");
            RelationShipConfig paramConfig = RelationShipConfig.buildSelfParam(paramList);

            // isLike is true unless equality is configured, so the default is a fuzzy search
            // followed by an exact check on split tokens; the separator defaults to the
            // enumeration comma.
            Boolean isReject = EmptyUtil.isNoEmpty(paramConfig.getAcctBankSelfReject());
            Boolean isLike = EmptyUtil.isEmpty(paramConfig.getUseEqual());
            String splitFlag = EmptyUtil.isEmpty(paramConfig.getSplitFlag()) ? "、" : paramConfig.getSplitFlag();
            logger.info("diagnosisSelf-step-start>>isReject:{},isLike:{},splitFlag:{}", isReject, isLike, splitFlag);

            // Reads the configured fields, restricted to the given ids, from the bill entity named
            // by the item's appbill.
            DataSet srcDs = QueryServiceHelper.queryDataSet("queryRelationSrcData", billNumber, paramConfig.getSelectForSelf(), new QFilter[]{new QFilter("id", "in", billIdList)}, "");
            while (srcDs.hasNext()) {
                Row row = srcDs.next();
                String id = row.getString("id");

                String searchA = row.getString(paramConfig.getOrgCheckLeft());
                String searchB = row.getString(paramConfig.getOrgCheckRight());
                logger.info("diagnosisSelf-step2-querySrc>>id:{},A:{},B:{}", id, searchA, searchB);

                // When an own-side account field is configured and that account number exists in
                // bd_accountbanks, the row is dropped without a result and without calling the
                // extension point.
                if (isReject) {
                    String filterAcct = row.getString(paramConfig.getAcctBankSelfReject());
                    QFilter accountFilter = new QFilter("bankaccountnumber", "=", filterAcct);
                    if (QueryServiceHelper.exists("bd_accountbanks", accountFilter.toArray())) {
                        // 账号存在于银行账户资料中，跳过
                        continue;
                    }
                }
                logger.info("diagnosisSelf-step3-exist>>id:{}", id);

                Set<String> relationSet = new HashSet<>();
                // The collected set never holds searchA itself, so a bill whose two sides are
                // equal is not flagged here and goes to the extension point instead.
                fillRelationCol(paramConfig.getRelationShip(), paramConfig.getRelationShipField(), searchA, relationSet, isLike, splitFlag);

                logger.info("diagnosisSelf-step4-queryRelation>>id:{}", id);
                // A hit produces a finding naming both parties; a miss hands both parties to
                // doExtJob, whose flag tells whether searchA had any links at all.
                if (relationSet.contains(searchB)) {
                    RiskItemResult riskItemResult = new RiskItemResult();
                    riskItemResult.setDataType(billNumber);
                    riskItemResult.setBillId(row.getLong("id"));
                    riskItemResult.setBillNo(row.getString("billno"));
                    riskItemResult.setErrorDescDetail(String.format(ResManager.loadKDString("通过大数据分析，当前交易的收付款方存在关联关系：%1$s->%2$s。", "RelationShipService_0", "tmc-fcs-mservice", new Object[0]), searchA, searchB));
                    result.add(riskItemResult);
                } else {
                    // 调用扩展点
                    doExtJob(searchA, searchB, relationSet);
                }
            }
            srcDs.close();
            logger.info("diagnosisSelf-step-end:" + System.currentTimeMillis());
        }
        return result;
    }

    /**
     * For each filter entry, narrows the bills by the tag condition, keeps the bills whose own
     * account is not in bank master data, and loads counterparty values from the configured object
     * entity for the same organization. It then reports either AI findings or the counterparties
     * that appear in the own party's relation set.
     */
    public List<RiskItemResult> diagnosisRelation(List<Long> billIdList, DynamicObject itemConfig) {
        List<RiskItemResult> result = new ArrayList<>();
        String billNumber = itemConfig.getDynamicObject("appbill").getString("number");
        String screenitem = itemConfig.getString("screenitem");
        DynamicObjectCollection filterEntry = itemConfig.getDynamicObjectCollection("filterentry");
        ConditionFactory factory = new ConditionFactory();
        for (DynamicObject one : filterEntry) {
            // A fresh copy per entry keeps one entry's narrowing from shrinking the candidates of
            // the next.
            Set<Long> matchIds = new HashSet<>(billIdList);
            logger.info("diagnosisRelation-step-start>>matchIds:{}", matchIds.size());

            //// 1. 查找匹配单据条件是关联主体标签_tag的数据
            String filterCondition = one.getString("flcondition_tag");
            // An entry whose condition leaves no bills is skipped before any query on the bill
            // entity.
            if (EmptyUtil.isNoEmpty(filterCondition)) {
                // 构建条件
                // 获取缩小后的单据id
                matchIds = getMatchIds4LConditionTag(filterCondition, factory, billNumber, matchIds);
                if (EmptyUtil.isEmpty(matchIds)) {
                    // 交集为空
                    continue;
                }
            }
            logger.info("diagnosisRelation-step-filter>>matchIds:{}", matchIds.size());


            //// 2. 查出本方主体，准备其他信息
            RelationShipConfig paramConfig = RelationShipConfig.buildBothParam(itemConfig, one);
            Set<String> selectSetForBothSelf = paramConfig.getSelectSetForBothSelf();
            String selectForBothSelf = String.join(",", selectSetForBothSelf);
            // The row reads below take id, billno, the source organization, the left check field
            // and the reject account from this select, so these fields are expected in the select
            // set.
            DataSet srcDs = QueryServiceHelper.queryDataSet("queryRelationSrcData", billNumber, selectForBothSelf, new QFilter[]{new QFilter("id", "in", matchIds)}, "");

            boolean needRejSelf = EmptyUtil.isNoEmpty(paramConfig.getAcctBankSelfReject());
            List<RelationShipInfo> real = new ArrayList<>(10);
            // Groups bills by own account so that bank master data is queried once for all
            // accounts; e.g. accounts X, X, Y give {X:[b1,b2], Y:[b3]}, and if only X exists in
            // master data, only b3 goes on.
            Map<String, List<RelationShipInfo>> rej = new HashMap<>(16);

            while (srcDs.hasNext()) {
                Row row = srcDs.next();
                RelationShipInfo info = new RelationShipInfo();
                info.setId(row.getLong("id"));
                info.setBillNo(row.getString("billno"));
                info.setSrcOrgId(row.getLong(paramConfig.getSrcOrg()));
                info.setSrcRelation(row.getString(paramConfig.getOrgCheckLeft()));
                // 需要排除本方账号时，先按账号分组，稍后统一校验
                if (needRejSelf) {
                    String acctBankLeftReject = row.getString(paramConfig.getAcctBankSelfReject());
                    List<RelationShipInfo> rejList = rej.get(acctBankLeftReject);
                    if (EmptyUtil.isEmpty(rejList)) {
                        rejList = new ArrayList<>(10);
                        rej.put(acctBankLeftReject, rejList);
                    }
                    rejList.add(info);
                } else {
                    // 不需要判断本方，都放入实际列表
                    real.add(info);
                }
                // Copies every selected field as a string into the info so the AI path can fill
                // prompt parameters from bill values.
                for (String field : selectSetForBothSelf) {
                    info.getFieldValMap().put(field, row.getString(field));
                }
            }
            srcDs.close();
            logger.info("diagnosisRelation-step-querySrc>>needRejSelf:{}", needRejSelf);

            if (needRejSelf) {
                // 只保留账号不存在的本方数据
                QFilter accountRejectFilter = new QFilter("bankaccountnumber", "in", rej.keySet());
                Set<String> existABs = RiskServiceHelper.getAccountNumberByFilter(accountRejectFilter.toArray());

                // Only bills whose account number was not found in bank master data join the real
                // list.
                for (Map.Entry<String, List<RelationShipInfo>> o : rej.entrySet()) {
                    if (!existABs.contains(o.getKey())) {
                        real.addAll(o.getValue());
                    }
                }
            }
            logger.info("diagnosisRelation-step-existSrc>>size:{}", real.size());


            // 3. 查询对方主体
            String objBillNumber = one.getDynamicObject("flobject").getString("number");

            // The scope filter is built only when some bill survived; with none, the loop below
            // never runs, so the null filter is never used.
            QFilter filter_object = null;
            if (real.size() > 0) {
                //// 组装对方主体的过滤条件
                String scope = one.getString("flobjscope_tag");
                CRCondition filterCondition_object = SerializationUtils.fromJsonString(scope, CRCondition.class);
                filter_object = getLObjScopeTagFilter(objBillNumber, filterCondition_object);
            }

            // Starts one pass per surviving bill, each with its own counterparty query.
            Boolean isAICheck = paramConfig.isAiCheck();
            for (RelationShipInfo info : real) {
                Long id = info.getId();
                // 实际存在的 本方值
                String searchA = info.getSrcRelation();
                logger.info("diagnosisRelation-step1-start>>id:{}", id);

                Set<String> selectSetForBothObj = paramConfig.getSelectSetForBothObj();
                String selectPropStr = String.join(",", selectSetForBothObj);

                // Loads counterparty rows of the object entity whose organization field equals
                // this bill's source organization, within the entry's scope filter.
                DataSet objectDs = QueryServiceHelper.queryDataSet("queryRelationObjData", objBillNumber, selectPropStr, new QFilter[]{new QFilter(paramConfig.getFilterOrg(), "=", info.getSrcOrgId()), filter_object},
                        "");

                // Groups counterparty values by counterparty account, the same batching used on
                // the own side.
                Map<String, Set<String>> acctBank_Relation = new HashMap<>(16);
                Set<String> objSet = new HashSet<>(16);
                Boolean isRejObj = EmptyUtil.isNoEmpty(paramConfig.getAcctBankObjReject());
                while (objectDs.hasNext()) {
                    Row objRow = objectDs.next();
                    if (isRejObj) {
                        String acctBankRightReject = objRow.getString(paramConfig.getAcctBankObjReject());
                        Set<String> col = acctBank_Relation.get(acctBankRightReject);
                        if (EmptyUtil.isEmpty(col)) {
                            col = new HashSet<>();
                            acctBank_Relation.put(acctBankRightReject, col);
                        }
                        col.add(objRow.getString(paramConfig.getOrgCheckRight()));
                    } else {
                        objSet.add(objRow.getString(paramConfig.getOrgCheckRight()));
                    }
                }
                objectDs.close();

                logger.info("diagnosisRelation-step2-queryObj>>id:{},acctBankRelationSize:{}", id, acctBank_Relation.size());
                if (isRejObj) {
                    // With counterparty account rejection on, a bill with no counterparty rows is
                    // skipped before any account lookup.
                    if (acctBank_Relation.size() == 0) {
                        continue;
                    }
                    // 只保留账号不存在的对方数据
                    QFilter accountRejectFilter = new QFilter("bankaccountnumber", "in", acctBank_Relation.keySet());
                    Set<String> existABs = RiskServiceHelper.getAccountNumberByFilter(accountRejectFilter.toArray());

                    for (Map.Entry<String, Set<String>> o : acctBank_Relation.entrySet()) {
                        if (!existABs.contains(o.getKey())) {
                            objSet.addAll(o.getValue());
                        }
                    }
                }
                // Dropping the own value keeps a bill from matching itself through its own party.
                objSet.remove(searchA);
                logger.info("diagnosisRelation-step3-exist>>id:{},objSetSize:{}", id, objSet.size());
                if (objSet.size() == 0) {
                    continue;
                }

                // The AI path runs only for the business-relation screen item; it analyses each
                // counterparty separately, reusing the same info with a new descRelation, and then
                // skips the rule-based match and both extension points.
                if (isAICheck && screenitem.equals(ScreenItemEnum.BUSINESS_RELATION.getValue())) {
                    info.setBillNumber(billNumber);
                    // 调用AI分析
                    logger.info("diagnosisRelation-step4-queryRelation4ai>>id:{}", id);
                    for (String obj : objSet) {
                        info.setDescRelation(obj);
                        RiskItemResult aiResult = relationShipSelfAnalysis4AI(info, paramConfig, ScreenItemEnum.BUSINESS_RELATION);
                        if (aiResult != null) {
                            logger.info("diagnosisRelation-step4-queryRelation4ai-unusual>>id:{}", id);
                            result.add(aiResult);
                        }
                    }
                    continue;
                }

                Set<String> relationSet = new HashSet<>();
                Boolean isLike = EmptyUtil.isEmpty(paramConfig.getUseEqual());
                String splitFlag = EmptyUtil.isEmpty(paramConfig.getSplitFlag()) ? "、" : paramConfig.getSplitFlag();
                fillRelationCol(paramConfig.getRelationShip(), paramConfig.getRelationShipField(), searchA, relationSet, isLike, splitFlag);
                logger.info("diagnosisRelation-step4-queryRelation>>id:{},relationSetSize:{}", id, relationSet.size());


                // Matched names are joined with a trailing separator that is cut off below; e.g.
                // matches B and C give "B、C、", the last separator is at index 3, and "B、C" is
                // reported. A single empty matched name gives index 0 and is not reported.
                StringBuilder relationLink = new StringBuilder();
                Set<String> noRelationSet = new HashSet<>(objSet.size());
                for (String obj : objSet) {
                    if (relationSet.contains(obj)) {
                        relationLink.append(obj).append('、');
                    } else {
                        noRelationSet.add(obj);
                    }
                }

                int index = relationLink.toString().lastIndexOf('、');
                // One finding lists all linked counterparties; if none is linked, doExtJob is
                // called with no destination.
                if (index > 0) {
                    RiskItemResult riskItemResult = new RiskItemResult();
                    riskItemResult.setDataType(billNumber);
                    riskItemResult.setBillId(info.getId());
                    riskItemResult.setBillNo(info.getBillNo());
                    riskItemResult.setErrorDescDetail(String.format(ResManager.loadKDString("通过大数据分析，当前交易的对方单位与历史已发生交易的对方单位存在关联关系：%1$s->%2$s。", "RelationShipService_1", "tmc-fcs-mservice", new Object[0]), searchA, relationLink.substring(0, index)));
                    result.add(riskItemResult);
                } else {
                    // 调用扩展点
                    doExtJob(searchA, null, relationSet);
                }

                // Counterparties without a link are passed to the IRelationShipNotFind extension,
                // even when other counterparties were reported.
                if (noRelationSet.size() > 0) {
                    PluginProxy<IRelationShipNotFind> pluginProxy = PluginProxy.create(IRelationShipNotFind.class, "kd.sdk.tmc.fcs.extpoint.paymonitor.IRelationShipNotFind");
                    pluginProxy.callReplace((plugin) -> {
                        plugin.doExt(searchA, noRelationSet);
                        return new Object();
                    });
                }
            }
            logger.info("diagnosisRelation-step-end:" + System.currentTimeMillis());
        }
        return result;
    }

    /**
     * Deserializes the stored condition and runs it on the candidate ids through the shared
     * factory, which is re-initialized for each entry.
     */
    protected Set<Long> getMatchIds4LConditionTag(String filterCondition, ConditionFactory factory, String billNumber, Set<Long> matchIds) {
        CRCondition conditionObj = SerializationUtils.fromJsonString(filterCondition, CRCondition.class);
        factory.init(conditionObj, billNumber);
        return factory.runCondition(matchIds);
    }

    /**
     * Turns the condition's filter into a QFilter against the metadata of the counterparty entity.
     */
    protected QFilter getLObjScopeTagFilter(String objBillNumber, CRCondition filterCondition_object) {
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(objBillNumber), filterCondition_object.getFilterCondition(), true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }


    /**
     * Fills relationCol in two passes. The first finds relation rows containing searchObj: a fuzzy
     * search for "AB" also hits "XAB、C", so each hit is split and kept only if a token equals
     * "AB". The second reloads those rows and adds all their tokens. The result is every name that
     * shares a relation row with searchObj.
     */
    protected void fillRelationCol(String relationEntity, String queryField, String searchObj, Set<String> relationCol, Boolean isLike, String splitFlag) {
        QFilter filter;
        if (isLike) {
            filter = new QFilter(queryField, "like", "%" + searchObj + "%");
        } else {
            filter = new QFilter(queryField, "=", searchObj);
        }
        Set<Long> ids = new HashSet<>(10);

        try (DataSet ds = QueryServiceHelper.queryDataSet("queryRelation", relationEntity, queryField + ",id", new QFilter[]{filter}, "")) {
            while (ds.hasNext()) {
                Row one = ds.next();
                if (isLike) {
                    // 拆分后精确比较
                    if (Arrays.stream(one.getString(queryField).split(splitFlag)).anyMatch(o -> o.equals(searchObj))) {
                        ids.add(one.getLong("id"));
                    }
                } else {
                    ids.add(one.getLong("id"));
                }
            }
        }
        // When no row matched, relationCol is left untouched, which callers see as no link at all.
        if (ids.size() > 0) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryAllRelation", relationEntity, queryField + ",id", new QFilter[]{new QFilter("id", "in", ids)}, "")) {
                while (ds.hasNext()) {
                    Row one = ds.next();
                    if (isLike) {
                        // 进行拆分
                        relationCol.addAll(Arrays.stream(one.getString(queryField).split(splitFlag)).collect(Collectors.toSet()));
                    } else {
                        relationCol.add(one.getString(queryField));
                    }
                }
            }
            // Removing searchObj leaves only the other parties linked to it.
            relationCol.remove(searchObj);
        }
    }

    /**
     * Reports a miss to IRelationShipJob plugins: "NotLink" when the source had no linked names,
     * "HasLinkButNotFound" when it had some but not the destination; the plugin return value is
     * discarded.
     */
    private void doExtJob(String srcObj, String destObj, Set<String> relationSet) {
        String flag;
        if (relationSet.size() == 0) {
            flag = "NotLink";
        } else {
            flag = "HasLinkButNotFound";
        }
        PluginProxy<IRelationShipJob> pluginProxy = PluginProxy.create(IRelationShipJob.class, "kd.sdk.tmc.fcs.extpoint.paymonitor.IRelationShipJob");
        pluginProxy.callReplace((plugin) -> {
            plugin.doExt(srcObj, destObj, flag);
            return new Object();
        });
    }

    /**
     * Returns null when no risk is found, either because the stored record says there is no
     * relation or because the model judged every chain usual. Otherwise it returns a finding built
     * from a stored or new verdict, or a notice that no relation data exists.
     */
    private RiskItemResult relationShipSelfAnalysis4AI(RelationShipInfo info, RelationShipConfig paramConfig, ScreenItemEnum screenItemEnum) {
        RiskItemResult result = null;
        //关联方信息
        String searchA = info.getSrcRelation();
        String searchB = info.getDescRelation();

        String billNumber = info.getBillNumber();
        String billNo = info.getBillNo();
        Long id = info.getId();

        // Matches a record in either direction, start A and end B or start B and end A, taking
        // only the newest by createtime.
        QFilter qFilter = new QFilter("start", "=", searchA);
        qFilter.and(new QFilter("end", "=", searchB));
        QFilter qFilterRej = new QFilter("start", "=", searchB);
        qFilterRej.and(new QFilter("end", "=", searchA));
        qFilter.or(qFilterRej);
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("queryRelationshipKey1", "fcs_riskcompany", qFilter.toArray(), "createtime desc", 1);
        // A missing record first triggers the extension point with an empty set, so the flag is
        // "NotLink"; the same query is then retried in case a plugin stored the record.
        if (EmptyUtil.isEmpty(objects)) {
            logger.info("relationShipSelfAnalysis4AI-norelship>>id:{}", id);
            doExtJob(searchA, searchB, new HashSet<>(0));
            objects = QueryServiceHelper.queryPrimaryKeys("queryRelationshipKey2", "fcs_riskcompany", qFilter.toArray(), "createtime desc", 1);
        }
        // Still missing data yields a finding that asks for the relation data, so the bill is
        // flagged rather than passed.
        if (EmptyUtil.isEmpty(objects)) {
            logger.info("relationShipSelfAnalysis4AI-norelship-final>>id:{}", id);
            result = new RiskItemResult();
            result.setDataType(billNumber);
            result.setBillId(id);
            result.setBillNo(billNo);
            String errorDescDetail = ResManager.loadKDString("关系数据不存在。请联系系统管理员，提前获取%1$s和%2$s的关系数据并判定。", "FCS-E-630645", "tmc-fcs-mservice", new Object[]{searchA, searchB});
            result.setErrorDescDetail(errorDescDetail);
            return result;
        }

        logger.info("relationShipSelfAnalysis4AI-relship>>id:{}", id);
        // 实际查询
        DynamicObject relShipDym = BusinessDataServiceHelper.loadSingle(objects.get(0), "fcs_riskcompany");

        // 判断是否有关系
        boolean isrelation = relShipDym.getBoolean("isrelation");
        // A record marked as no relation ends the check with null.
        if (!isrelation) {
            return result;
        }

        // 查询企业间关系链接记录
        DynamicObjectCollection relationlink = relShipDym.getDynamicObjectCollection("relationlink");
        // isquality holds a chain's verdict: "0" not yet judged, "1" judged usual, "2" judged
        // unusual; an unusual chain already on record is reused without calling the model.
        DynamicObject itemDym = relationlink.stream()
                .filter(o -> "2".equals(o.getString("isquality"))).findFirst().orElse(null);

        if (itemDym != null) {
            logger.info("企业间关系链接存在历史结果，不调用大模型。起点：{}，终点：{}", searchA, searchB);
            result = new RiskItemResult();
            result.setDataType(billNumber);
            result.setBillId(id);
            result.setBillNo(billNo);
            result.setErrorDesc(itemDym.getString("qualityresult"));
            result.setErrorDescDetail(itemDym.getString("aiconclusion"));

            return result;
        }
        // 防止数据超长，校验关系链接
        List<String> validateResult = RiskCompanyValidateHelper.validate(relShipDym);
        if (EmptyUtil.isNoEmpty(validateResult)) {
            result = new RiskItemResult();
            result.setDataType(billNumber);
            result.setBillId(id);
            result.setBillNo(billNo);
            result.setErrorDesc(ResManager.loadKDString("保存失败。数据超长，关系最多支持5层关系链路。", "FCS-E-522256", "tmc-fcs-mservice", new Object[0]));
            result.setErrorDescDetail(String.join("", validateResult));
            return result;
        }

        // 按起点和终点加分布式锁
        String start = relShipDym.getString("start");
        String end = relShipDym.getString("end");
        // The lock name uses the record's own start and end, so checks made in either direction
        // for the same pair share one lock.
        String dLockName = "tmc_fcs_riskcompany_" + start + "_" + end;

        DLock dLock = DLock.create(dLockName);
        try {
            dLock.lock();
            logger.info("获取分布式锁:{}成功。。。。", dLockName);
            // 加锁后重新加载关系数据
            relShipDym = BusinessDataServiceHelper.loadSingle(objects.get(0), "fcs_riskcompany");
            relationlink = relShipDym.getDynamicObjectCollection("relationlink");
            itemDym = relationlink.stream()
                    .filter(o -> "2".equals(o.getString("isquality")) ).findFirst().orElse(null);

            if (itemDym != null) {
                logger.info("企业间关系链接存在历史结果，不调用大模型。起点：{}，终点：{}", searchA, searchB);
                result = new RiskItemResult();
                result.setDataType(billNumber);
                result.setBillId(id);
                result.setBillNo(billNo);
                result.setErrorDesc(itemDym.getString("qualityresult"));
                result.setErrorDescDetail(itemDym.getString("aiconclusion"));
                return result;
            }

            // aiInParamMap maps prompt parameter names to bill fields: the relation field's name
            // becomes the slot for the chain text, the left and right check fields receive the two
            // parties, and any other parameter takes the bill value copied earlier.
            Map<String, String> promptParamsMap = new HashMap<>(6);

            Map<String, String> aiInParamMap = paramConfig.getAiInParamMap();
            // 取链接关系参数名称
            String relationShipField = "";
            for (Map.Entry<String, String> pEntry :
                    aiInParamMap.entrySet()) {
                if (paramConfig.getRelationShipField().equals(pEntry.getValue())) {
                    relationShipField = pEntry.getKey();
                } else if (paramConfig.getOrgCheckLeft().equals(pEntry.getValue())) {
                    promptParamsMap.put(pEntry.getKey(), searchA);
                } else if (paramConfig.getOrgCheckRight().equals(pEntry.getValue())) {
                    promptParamsMap.put(pEntry.getKey(), searchB);
                } else {
                    // 其他参数取单据字段值
                    promptParamsMap.put(pEntry.getKey(), info.getFieldValMap().get(pEntry.getValue()));
                }
            }

            // 进行分析 查询未调用大模型的 链条
            List<DynamicObject> noAIResCols = relationlink.stream()
                    .filter(o -> "0".equals(o.getString("isquality"))).collect(Collectors.toList());

            // Only chains still marked "0" are sent, so chains already judged usual are not
            // analysed again.
            String promptInput = screenItemEnum.getValue();
            for (DynamicObject linkItem : noAIResCols) {
                // 拼装链路描述信息，拼装入参 --参数名：关系链路
                DynamicObjectCollection detailCols = linkItem.getDynamicObjectCollection("relationlinkdetail");
                StringBuilder sb = getLinkRelStr(detailCols);

                // 更新入参
                promptParamsMap.put(relationShipField, sb.toString());

                // 调用大模型同步
                GPTResult<GPTDataBase> aiResult = GPTHelper.compensationSyncCall4Json(paramConfig.getPromptId(), promptInput, promptParamsMap, "result", true);
                // A failed model call throws, which aborts this bill's check; the lock is still
                // released, but verdicts set in this call are not saved because the save below is
                // skipped.
                if (!aiResult.isStatus()) {
                    String msg = aiResult.getErrMsg();
                    logger.info("relationShipSelfAnalysis4AI-fail>>id:{},msg:{}", id, msg);
                    throw new KDBizException(msg);
                }
                CustomRiskResult tRes = null;
                // An empty model answer falls back to the default result of CustomRiskResult.
                if (aiResult.getData() != null) {
                    tRes = MarkdownToJavaObject.convert(aiResult.getData().getLlmValue(), CustomRiskResult.class);
                } else {
                    // 无返回数据时取默认结果
                    tRes = MarkdownToJavaObject.getDefaultResult(CustomRiskResult.class);
                }

                // Only a result string that parses as true marks the chain unusual; any other
                // value marks it usual.
                if (Boolean.parseBoolean(tRes.getResult())) {
                    logger.info("relationShipSelfAnalysis4AI-unusualtrade>>id:{}", id);
                    result = new RiskItemResult();
                    result.setDataType(billNumber);
                    result.setBillId(id);
                    result.setBillNo(billNo);
                    result.setErrorDesc(tRes.getResultsummary());
                    result.setErrorDescDetail(tRes.getResultdetail());

                    linkItem.set("isquality", "2");
                } else {
                    logger.info("relationShipSelfAnalysis4AI-usualtrade>>id:{}", id);
                    linkItem.set("isquality", "1");
                }
                String resultSummary = tRes.getResultsummary();
                // Stored texts are cut to 50 and 1000 characters, e.g. a 1200-character detail is
                // saved as its first 1000; the returned finding keeps the full texts set above.
                if (resultSummary.length() > 50) {
                    resultSummary = resultSummary.substring(0, 50);
                }
                linkItem.set("qualityresult", resultSummary);
                String aiResStr = tRes.getResultdetail();
                if (aiResStr.length() > 1000) {
                    aiResStr = aiResStr.substring(0, 1000);
                }
                linkItem.set("aiconclusion", aiResStr);
                // Stops at the first unusual chain; later chains stay at "0" and are judged on a
                // later call.
                if (result != null) {
                    // 退出循环
                    break;
                }
            }

            // Saves the verdicts of every chain judged in this call, while the lock is still held.
            SaveServiceHelper.save(new DynamicObject[]{relShipDym});
        } finally {
            logger.info("释放分布式锁：{}", dLockName);
            // Runs in finally so the lock is released on every path, including the thrown failure.
            dLock.unlock();
        }

        return result;
    }

    /**
     * Builds one description per chain step, e.g. "开始：A，到：B，关系类型：x、y，持股比例：r，持股数量：n；", where the
     * relation types, ratio and amount are left out when empty.
     */
    private StringBuilder getLinkRelStr(DynamicObjectCollection detailCols) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject detailItem :
                detailCols) {
            sb.append(ResManager.loadKDString("开始：", "RelationShipService_2", "tmc-fcs-mservice", new Object[0])).append(detailItem.getString("beginpoint")).append("，");
            sb.append(ResManager.loadKDString("到：", "RelationShipService_3", "tmc-fcs-mservice", new Object[0])).append(detailItem.getString("arrivepoint")).append("，");
            DynamicObjectCollection relationTypeCol = detailItem.getDynamicObjectCollection("relationtype");
            StringBuilder sbRelation = new StringBuilder();
            for (DynamicObject relationTypeItem :
                    relationTypeCol) {
                DynamicObject dynamicObject = relationTypeItem.getDynamicObject("fbasedataid");
                String name = dynamicObject.getString("name");
                sbRelation.append(name).append("、");
            }
            if (EmptyUtil.isNoEmpty(sbRelation.toString())) {
                // Cuts the separator after the last relation type name.
                String relationTypes = sbRelation.toString().substring(0, sbRelation.length() - 1);
                sb.append(ResManager.loadKDString("关系类型：", "RelationShipService_4", "tmc-fcs-mservice", new Object[0])).append(relationTypes).append("，");
            }
            String stockratio = detailItem.getString("stockratio");
            if (EmptyUtil.isNoEmpty(stockratio)) {
                sb.append(ResManager.loadKDString("持股比例：", "RelationShipService_5", "tmc-fcs-mservice", new Object[0])).append(stockratio).append("，");
            }
            String stockamount = detailItem.getString("stockamount");
            if (EmptyUtil.isNoEmpty(stockamount)) {
                // The amount has no trailing comma because the step separator is appended right
                // after it.
                sb.append(ResManager.loadKDString("持股数量：", "RelationShipService_6", "tmc-fcs-mservice", new Object[0])).append(stockamount);
            }
            sb.append("；");
        }
        return sb;
    }
}
