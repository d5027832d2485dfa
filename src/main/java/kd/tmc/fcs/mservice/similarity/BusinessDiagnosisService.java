/*
 * Flags risky bills for one screening item by comparing business text. Content scope sends each
 * bill's stated purpose and its counterparty's main business either to an AI prompt or to a
 * text-similarity service. Every other scope follows a longer path: the bill ids are narrowed by
 * the configured filter and by whether the counterparty account is a group account. They are then
 * grouped by account value and matched to check records of the same account. Finally the check
 * records' counterparties' main business is compared with the bills' counterparties' main
 * business. Every hit becomes a DiagnosisResult and is finally turned into a RiskItemResult.
 */
package kd.tmc.fcs.mservice.similarity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.risk.RiskItemResult;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.RiskCheckScopeEnum;
import kd.tmc.fcs.common.enums.ScreenItemEnum;
import kd.tmc.fcs.common.helper.ConditionFactory;
import kd.tmc.fcs.common.helper.GPTHelper;
import kd.tmc.fcs.common.helper.RiskServiceHelper;
import kd.tmc.fcs.common.model.ai.gpt.CustomRiskResult;
import kd.tmc.fcs.common.model.ai.gpt.GPTDataBase;
import kd.tmc.fcs.common.model.ai.gpt.GPTResult;
import kd.tmc.fcs.common.model.ai.gpt.MarkdownToJavaObject;
import kd.tmc.fcs.common.model.ai.gpt.TradeOneSelfResult;

/**
 * 业务诊断服务
 */
public class BusinessDiagnosisService {
    private static final Log logger = LogFactory.getLog(BusinessDiagnosisService.class);

    /**
     * 请求批次大小
     */
    private static final int BATCH_REQUEST = 50;

    /**
     * 查询批次大小
     */
    private static final int QUERY_BATCH_SIZE = 5000;

    /**
     * 单据相关属性诊断
     * 
     * @param orgBillIds    诊断单据ID
     * @param riskItemConfig 诊断项配置
     * @return 诊断结果
     */
    public List<RiskItemResult> diagnosis(List<Long> orgBillIds, DynamicObject riskItemConfig) {

        // Copying into a set removes duplicate ids, so the count logged below is of distinct
        // bills. The set is also shrunk later as bills are flagged.
        Set<Long> billIdList = new HashSet<>(orgBillIds);
        int batchSize = billIdList.size();
        long diaStartTime = System.currentTimeMillis();
        String diaItemName = ScreenItemEnum.getName(riskItemConfig.getString("screenitem"));

        logger.info("筛查项详情【{}】批次开启【{}】", diaItemName, batchSize);
        List<DiagnosisResult> resultList = new ArrayList<>(10);
        // At least one config is required, because get(0) is read unconditionally on the next
        // line.
        List<BillTextDiagConfig> configList = BillTextDiagConfig.loadFromDynamicObject(riskItemConfig);

        // Content scope uses only the first config and skips all the account-based checks below.
        if (RiskCheckScopeEnum.CONTENT.getValue().equals(configList.get(0).getScope())) {
            // AI 这里只会有一个诊断配置 ， 特殊处理
            resultList.addAll(this.diagnosisDesc(billIdList, configList.get(0)));
        } else {
            ConditionFactory factory = new ConditionFactory();

            for (BillTextDiagConfig config : configList) {
                long startTime = System.currentTimeMillis();
                // Every config starts from the current remaining ids. Bills already flagged by an
                // earlier config are thereby left out.
                Set<Long> matchIds = new HashSet<>(billIdList);

                // A blank filter condition means all remaining ids pass. Otherwise the serialized
                // CRCondition is evaluated against the bill entity by the shared factory, which is
                // re-initialised for each config.
                if (EmptyUtil.isNotBlank(config.getFilterCondition())) {
                    CRCondition conditionObj = SerializationUtils.fromJsonString(config.getFilterCondition(),
                            CRCondition.class);
                    factory.init(conditionObj, config.getBillNumber());
                    matchIds = factory.runCondition(new HashSet<>(billIdList));
                }

                if (EmptyUtil.isEmpty(matchIds)) {
                    logger.info("本单据不符合过滤条件，花费（ms）:{}", System.currentTimeMillis() - startTime);
                    continue;
                }

                // Keeps only bills whose counterparty account number appears in bd_accountbanks;
                // an empty result means none of them are group accounts.
                matchIds = filterInGroup(matchIds, config.getBillNumber(), config.getBillOpBankNumField());

                if (EmptyUtil.isEmpty(matchIds)) {
                    logger.info("本单据都是集团外单据，花费（ms）:{}", System.currentTimeMillis() - startTime);
                    continue;
                }

                QFilter objectFilter = null;

                // The object scope is built against the check entity, not the bill entity, and is
                // later ANDed into each per-account check query. Null means no extra restriction.
                if (EmptyUtil.isNotBlank(config.getObjectScope())) {
                    CRCondition conditionObj = SerializationUtils.fromJsonString(config.getObjectScope(),
                            CRCondition.class);

                    FilterBuilder fb = new FilterBuilder(
                            EntityMetadataCache.getDataEntityType(config.getCheckNumber()),
                            conditionObj.getFilterCondition());
                    fb.buildFilter();
                    objectFilter = fb.getQFilter();
                }

                // billCompanyField holds the counterparty compared later; billAcctField is the
                // grouping key and must be readable as a Long.
                String selectProp = "id,billno," + config.getBillCompanyField()
                        + "," + config.getBillAcctField();

                // Rows come back ordered by the account field, and the remaining ids are passed as
                // an id-in filter.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        "queryDiagBusiness",
                        config.getBillNumber(),
                        selectProp,
                        new QFilter("id", "in", matchIds).toArray(),
                        config.getBillAcctField())) {

                    Map<Long, List<Tuple<Long, String[]>>> orgBillMap = new HashMap<>(16);
                    int size = 0;

                    // Bills are grouped by account value into tuples of id and {billno,
                    // counterparty}. Once QUERY_BATCH_SIZE usable rows have accumulated, that
                    // batch is diagnosed and the map is reset.
                    for (Row row : dataSet) {
                        Long billCom = row.getLong(config.getBillAcctField());
                        String checkCom = row.getString(config.getBillCompanyField());

                        // Rows with no account or no counterparty cannot be matched to anything,
                        // so they are skipped and not counted toward the batch.
                        if (EmptyUtil.isEmpty(billCom) || EmptyUtil.isBlank(checkCom)) {
                            continue;
                        }

                        ++size;

                        // One account key can gather many bills, and all of them are compared
                        // against that account's check records together.
                        List<Tuple<Long, String[]>> bills = orgBillMap.computeIfAbsent(billCom, t -> new ArrayList<>(10));
                        bills.add(Tuple.create(row.getLong("id"), new String[] { row.getString("billno"), checkCom }));

                        // The threshold test sits after the add, so the 5000th usable row is the
                        // one that triggers a batch.
                        if (size < QUERY_BATCH_SIZE) {
                            continue;
                        }

                        List<DiagnosisResult> checkResults = diagnosisOrgBusiness(orgBillMap, config, objectFilter);

                        if (EmptyUtil.isNoEmpty(checkResults)) {
                            resultList.addAll(checkResults);
                            Set<Long> errorBillIds = checkResults.stream().map(DiagnosisResult::getBillId).collect(Collectors.toSet());
                            // Flagged bills are dropped from the shared id set, so later configs
                            // do not report them again.
                            billIdList.removeAll(errorBillIds);
                        }

                        size = 0;
                        orgBillMap.clear();
                    }

                    // Flushes the last partial batch, for example the final 1200 rows when 6200
                    // usable rows were read; its flagged bills leave the shared id set as well.
                    if (!orgBillMap.isEmpty()) {
                        List<DiagnosisResult> checkResults = diagnosisOrgBusiness(orgBillMap, config, objectFilter);
                        resultList.addAll(checkResults);
                        billIdList.removeAll(checkResults.stream().map(DiagnosisResult::getBillId).collect(Collectors.toSet()));
                    }
                }
            }
        }

        logger.info("筛查项详情【{}】批次结束【{}】，花费(ms)【{}】", diaItemName, batchSize, System.currentTimeMillis() - diaStartTime);
        // Every DiagnosisResult from either path is mapped to a RiskItemResult tagged with this
        // config's app bill number.
        return resultList.stream().map(t -> this.toErrorResult(riskItemConfig, t)).collect(Collectors.toList());
    }

    /**
     * Handles each account group in turn: it finds check records on the same account, within the
     * object scope, whose counterparty is a group account. It then hands those records and the
     * group's bills to diagnosisSimilar.
     */
    private List<DiagnosisResult> diagnosisOrgBusiness(
            Map<Long, List<Tuple<Long, String[]>>> orgBillMap,
            BillTextDiagConfig config,
            QFilter objectFilter) {

        List<DiagnosisResult> results = new ArrayList<>(10);

        for (Map.Entry<Long, List<Tuple<Long, String[]>>> entry : orgBillMap.entrySet()) {
            List<QFilter> filterList = new ArrayList<>(10);
            // The account value of the bill group is matched against checkAcctField on the check
            // entity.
            filterList.add(new QFilter(config.getCheckAcctField(), "=", entry.getKey()));

            if (null != objectFilter) {
                filterList.add(objectFilter);
            }

            // Collects only primary keys, with no ordering and -1 as the limit. Keys are parsed
            // from their string form into Long.
            Set<Long> checkIds = QueryServiceHelper.queryPrimaryKeys(
                    config.getCheckNumber(),
                    filterList.toArray(new QFilter[0]), null, -1)
                    .stream().map(t -> Long.parseLong(t.toString())).collect(Collectors.toSet());

            if (EmptyUtil.isEmpty(checkIds)) {
                continue;
            }

            // The group-account rule used for the bills is applied to the check records as well,
            // this time through the check entity's own counterparty account field.
            checkIds = filterInGroup(checkIds, config.getCheckNumber(), config.getCheckOpBankNumField());
            if (EmptyUtil.isEmpty(checkIds)) {
                continue;
            }

            logger.info("单据组织【{}】检查集团内业务筛查对象大小【{}】", entry.getKey(), checkIds.size());
            // Results from every account group are appended in map iteration order, so their order
            // is not tied to the query order.
            results.addAll(this.diagnosisSimilar(entry.getValue(), checkIds, config));
        }

        return results;
    }

    /**
     * 构建错误结果信息
     * 
     * @param riskItemConfig 诊断项配置
     * @param result         诊断结果
     * @return 返回风险项结果
     */
    private RiskItemResult toErrorResult(DynamicObject riskItemConfig, DiagnosisResult result) {
        RiskItemResult errorResult = new RiskItemResult();
        // Reads the number of the config's appbill reference, so the config must carry that
        // reference.
        String number = riskItemConfig.getDynamicObject("appbill").getString("number");
        errorResult.setDataType(number);
        errorResult.setBillId(result.getBillId());
        errorResult.setBillNo(result.getBillNumber());
        errorResult.setErrorDescDetail(result.getErrorDetail());

        // The summary is set only when non-blank; otherwise the RiskItemResult keeps whatever
        // error description it already had.
        if (EmptyUtil.isNotBlank(result.getErrordesc())) {
            errorResult.setErrorDesc(result.getErrordesc());
        }

        return errorResult;
    }

    /**
     * 业务事由诊断
     * 
     * @param billIdList 单据ID列表
     * @param config    配置信息
     * @return 诊断结果
     */
    public List<DiagnosisResult> diagnosisDesc(Set<Long> billIdList, BillTextDiagConfig config) {
        List<DiagnosisResult> results = new ArrayList<>(10);

        String billCompanyField = config.getBillCompanyField();
        String billDescField = config.getBillDescField();
        String companyField = config.getCompanyField();
        String billProp = config.getSelectField4TradeOneSelf();
        // 以逗号方式拆分 billProp,得到字段数组
        String[] fieldArr = billProp.split(",");
        // The select list comes from the config and is also used as the parameter key set. It must
        // therefore include id, the description field and the company field read below.
        try (DataSet billSet = QueryServiceHelper.queryDataSet("diagnosisDesc",
                config.getBillNumber(),
                billProp,
                new QFilter[] { new QFilter("id", "in", billIdList) }, null)) {

            logger.info("BusinessDiagnosisService.diagnosisDesc.queryDataSet");
            Map<Long, Map<String, String>> billBatchAIParamMap = new HashMap<>(16);

            // Bills without a description or counterparty cannot be compared, so they are logged
            // and skipped.
            for (Row row : billSet) {
                if (EmptyUtil.isBlank(row.getString(billDescField)) ||
                        EmptyUtil.isBlank(row.getString(billCompanyField))) {
                    logger.info("BusinessDiagnosisService.diagnosisDesc.queryDataSet【id={},desc={},bus={}】,not scan",
                            row.getString("id"), row.getString(billDescField), row.getString(billCompanyField));
                    continue;
                }
                Map<String, String> inParMap = new HashMap<>(5);
                for (String fieldItem : fieldArr) {
                    inParMap.put(fieldItem, row.getString(fieldItem));
                }
                // The counterparty value is stored a second time under the company entity's key
                // name, so prompt parameters and lookups can use the company-side name.
                inParMap.put(companyField, row.getString(billCompanyField));
                billBatchAIParamMap.put(row.getLong("id"), inParMap);

                // 达到批次大小时，进行批量处理
                if (billBatchAIParamMap.size() >= QUERY_BATCH_SIZE) {
                    // Each full batch of 5000 bills is diagnosed and cleared before reading on, so
                    // at most one batch of parameter maps is held at a time.
                    results.addAll(this.batchDiagnosisDesc(billBatchAIParamMap, config));
                    billBatchAIParamMap.clear();
                }
            }

            // Diagnoses the final partial batch; an id set that yields no usable rows produces an
            // empty result.
            if (!billBatchAIParamMap.isEmpty()) {
                results.addAll(this.batchDiagnosisDesc(billBatchAIParamMap, config));
            }
        }

        return results;
    }

    /**
     * Tells whether any bill's parameter map has the given key. This is used to check that the
     * counterparty account field was actually selected.
     */
    private boolean isKeyPresentInValue(Map<Long, Map<String, String>> billBatchAIParamMap, String someKey) {
        for (Map<String, String> innerMap : billBatchAIParamMap.values()) {
            if (innerMap.containsKey(someKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works on one batch of bill parameter maps. It optionally drops bills paying group accounts,
     * then adds each counterparty's main business to its map. Finally it calls the AI prompt for
     * type B or the description similarity service for any other type.
     */
    private List<DiagnosisResult> batchDiagnosisDesc(
            Map<Long, Map<String, String>> billBatchAIParamMap,
            BillTextDiagConfig config) {

        String billDescField = config.getBillDescField();
        String billCompanyField = config.getBillCompanyField();
        String billOpBankNumField = config.getBillOpBankNumField();

        // Only type A removes bills whose counterparty account is known to RiskServiceHelper. The
        // filtered entries are collected into a new map, and the caller's map is left untouched.
        if ("A".equals(config.getAiType()) && isKeyPresentInValue(billBatchAIParamMap, billOpBankNumField)) {
            // 集团外账户过滤
            billBatchAIParamMap = this.filterInnerBankNum(billBatchAIParamMap.entrySet(),
                    t -> t.getValue().get(billOpBankNumField)).stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

        if (EmptyUtil.isEmpty(billBatchAIParamMap)) {
            logger.info("BusinessDiagnosisService.batchDiagnosisDesc.billBatchAIParamMap.size=0");
            return Collections.emptyList();
        }

        logger.info("BusinessDiagnosisService.batchDiagnosisDesc.billBatchAIParamMap.size={}", billBatchAIParamMap.size());

        // 查询公司，主营业务pk
        Set<String> companyIds = billBatchAIParamMap.values().stream()
                .map(strings -> strings.get(billCompanyField)).collect(Collectors.toSet());
        // Looks up main business by counterparty value. Companies with an empty business are
        // dropped, and for duplicate companies the first row wins.
        String companyField = config.getCompanyField();
        String businessField = config.getCompanyBusinessField();
        String selectFields = companyField + "," + businessField;
        DynamicObjectCollection query = QueryServiceHelper
                .query(config.getCompanyNumber(), selectFields, new QFilter(companyField, "in", companyIds).toArray());
        Map<String, String> comMap = query.stream()
                .filter(t -> EmptyUtil.isNoEmpty(t.get(businessField)))
                .collect(Collectors.toMap(t -> t.getString(companyField), t -> t.getString(businessField), (p, q) -> p));

        if (EmptyUtil.isNoEmpty(comMap)) {
            Set<String> comMapKeySet = comMap.keySet();
            // The business text is written into each bill's own parameter map under the business
            // field name. Bills whose counterparty has no business simply lack that key.
            for (Map.Entry<Long, Map<String, String>> row : billBatchAIParamMap.entrySet()) {
                Map<String, String> valMap = row.getValue();
                String comMapKey = valMap.get(billCompanyField);
                if (comMapKeySet.contains(comMapKey)) {
                    valMap.put(businessField, comMap.get(comMapKey));
                }
            }
        }

        // Type B returns AI results directly; any other type falls through to text similarity.
        if ("B".equals(config.getAiType())) {
            /*
             * 调用AI 接口
             * 查询提示词，模型，参数设置
             */
            return this.requestAIResult(billBatchAIParamMap, config);
        } else {
            // 调用文本相似度服务,得到相似度结果集
            List<SimilarityRequest> requests = billBatchAIParamMap.entrySet().stream()
                    .map(t -> new SimilarityRequest(
                            t.getKey().toString(),
                            t.getValue().get(billDescField),
                            t.getValue().get(businessField)))
                    .filter(t -> EmptyUtil.isNotBlank(t.getDesc()) && EmptyUtil.isNotBlank(t.getBusiness()))
                    .collect(Collectors.toList());

            // Requests without a description or business were filtered out above, so this size can
            // be smaller than the batch.
            logger.info("BusinessDiagnosisService.requestSimDesc.requestsSize={}", requests.size());
            return this.requestSimDesc(requests, config);
        }
    }

    /**
     * Generic over the element type, with opFun reading the account number. Elements whose number
     * is in the known account set are removed, while elements with an empty number are kept.
     */
    private <T> Collection<T> filterInnerBankNum(Collection<T> list, Function<T, String> opFun) {
        Set<String> opNums = list.stream().map(opFun).collect(Collectors.toSet());
        opNums = opNums.stream().filter(o -> EmptyUtil.isNoEmpty(o)).collect(Collectors.toSet());

        // When no element has a number, the input collection itself is returned and no query is
        // made.
        if (EmptyUtil.isEmpty(opNums)) {
            return list;
        }

        QFilter accountFilter = new QFilter("bankaccountnumber", "in", opNums);
        Set<String> inBanks = RiskServiceHelper.getAccountNumberByFilter(accountFilter.toArray());

        // A new list is returned here, unlike the early return above, which returns the caller's
        // own collection.
        return list.stream().filter(t -> !inBanks.contains(opFun.apply(t))).collect(Collectors.toList());
    }

    /**
     * Calls the configured prompt once per bill and keeps a result only when the model's answer
     * says true. A failed call aborts the whole batch with an exception.
     */
    private List<DiagnosisResult> requestAIResult(
            Map<Long, Map<String, String>> billBatchAIParamMap,
            BillTextDiagConfig config) {

        List<DiagnosisResult> result = new ArrayList<>(16);
        logger.info("BusinessDiagnosisService.requestAIResult");

        // Maps each prompt parameter name to a key of the bill's parameter map; the value sent is
        // the bill's value under that key, or null if the key is absent.
        Map<String, String> aiInParamMap = config.getAiInParamMap();
        String trade = ScreenItemEnum.TRADE_ONESELF.getValue();

        String businessField = config.getCompanyBusinessField();
        String billDescField = config.getBillDescField();
        for (Map.Entry<Long, Map<String, String>> row : billBatchAIParamMap.entrySet()) {

            String billId = row.getKey().toString();
            Map<String, String> valMap = row.getValue();
            Map<String, String> promptParamsMap = new HashMap<>(6);
            // Example: an entry desc→billDescField sends the bill's description as the prompt
            // parameter named desc.
            for (Map.Entry<String, String> pEntry : aiInParamMap.entrySet()) {
                promptParamsMap.put(pEntry.getKey(), valMap.get(pEntry.getValue()));
            }
            DiagnosisResult diagnosisResult;

            // Every call uses the TRADE_ONESELF item value and asks for JSON under the key result.
            GPTResult<GPTDataBase> aiResult = GPTHelper.compensationSyncCall4Json(
                    config.getPromptId(),
                    trade,
                    promptParamsMap,
                    "result",
                    true);
            if (aiResult.isStatus()) {
                if (aiResult.getData() != null) {
                    TradeOneSelfResult tRes = MarkdownToJavaObject.convert(aiResult.getData().getLlmValue(), TradeOneSelfResult.class);
                    // Boolean.parseBoolean accepts only "true" ignoring case, so any other text or
                    // a null result means the bill is not flagged.
                    if (EmptyUtil.isNoEmpty(tRes) && Boolean.parseBoolean(tRes.getResult())) {
                        diagnosisResult = toDigContentResult(billId, valMap.get(billDescField), valMap.get(businessField), tRes);
                        result.add(diagnosisResult);
                    }
                }
            } else {
                // A failed status throws, discarding results already gathered for this batch.
                String msg = aiResult.getErrMsg();
                throw new KDBizException(msg);
            }
        }
        return result;
    }

    /**
     * Sends requests in chunks of BATCH_REQUEST and keeps only low-similarity responses, where a
     * bill's description does not match its counterparty's business.
     */
    private List<DiagnosisResult> requestSimDesc(List<SimilarityRequest> requests, BillTextDiagConfig config) {

        // Indexed by bill id so each response can be paired with its request; on duplicate ids the
        // first request wins.
        Map<String, SimilarityRequest> requestMap = requests.stream()
                .collect(Collectors.toMap(SimilarityRequest::getId, Function.identity(), (p, q) -> p));

        // Example with threshold 0.6: a response of 0.3 is flagged, while 0.7 or a negative value
        // is not. 120 requests become chunks of 50, 50 and 20.
        return Lists.partition(requests, BATCH_REQUEST).stream()
                .flatMap(p -> TextSimilarityService.descRequest(p).entrySet().stream()
                        .map(t -> toDigContentResult(t.getKey(), t.getValue().getSimilarity(), requestMap.get(t.getKey())))
                        .filter(t -> t.getSimilarity() >= 0 && t.getSimilarity() < config.getThreshold()))
                .collect(Collectors.toList());
    }

    /**
     * The localized detail places the business in the first slot and the description in the
     * second.
     */
    private DiagnosisResult toDigContentResult(String id, Double similarity, SimilarityRequest request) {
        DiagnosisResult result = new DiagnosisResult();
        result.setBillId(Long.parseLong(id));
        result.setDesc(request.getDesc());
        result.setBusiness(request.getBusiness());
        result.setSimilarity(similarity);
        result.setErrorDetail(String.format(ResManager.loadKDString("通过大数据分析，交易对手的主营业务是“%1$s”，但当前交易的业务事由是“%2$s”，与交易对手的主营业务不相符，存在业务风险。", "BusinessDiagnosisService_0", "tmc-fcs-mservice", new Object[0]),
                request.getBusiness(), request.getDesc()));
        return result;
    }

    /**
     * Copies the AI's summary and detail into the result; toErrorResult later uses the summary as
     * the error description.
     */
    private DiagnosisResult toDigContentResult(String id, String desc, String business, CustomRiskResult tRes) {
        DiagnosisResult result = new DiagnosisResult();
        result.setBillId(Long.parseLong(id));
        result.setDesc(desc);
        result.setBusiness(business);
        result.setErrordesc(tRes.getResultsummary());
        result.setErrorDetail(tRes.getResultdetail());
        return result;
    }

    /**
     * 诊断文本相似度配置方法。
     * 
     * @param billList    包含Long和字符串数组的列表。
     * @param checkIdList 检查对象的唯一标识符列表。
     * @param config      包含诊断所需配置信息的对象。
     * @return 返回包含诊断结果的列表。
     */
    public List<DiagnosisResult> diagnosisSimilar(List<Tuple<Long, String[]>> billList, Collection<Long> checkIdList, BillTextDiagConfig config) {
        // Compares the counterparties of billList against those of the check records. Check
        // companies are batched by distinct company, and bills that are already flagged are
        // dropped before the next batch runs.
        List<DiagnosisResult> resultList = new ArrayList<>(10);
        String checkCompanyField = config.getCheckCompanyField();
        Map<Long, Tuple<String, String>> checkMap = new HashMap<>(16);
        Set<String> companyIds = new HashSet<>(16);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "diagnosisSimilar",
                config.getCheckNumber(),
                "id,billno," + checkCompanyField,
                new QFilter("id", "in", checkIdList).toArray(), null)) {

            // Runs one comparison each time BATCH_REQUEST distinct check companies are collected.
            // With 60 distinct companies, one request runs at the 50th and the remaining 10 run
            // after the loop.
            for (Row row : dataSet) {
                String checkCompany = row.getString(checkCompanyField);
                // Only the first check record of each company enters checkMap, so later records of
                // an already seen company are ignored within a batch.
                if (EmptyUtil.isNotBlank(checkCompany) && !companyIds.contains(checkCompany)) {
                    if (!companyIds.contains("checkCompany")) {
                        companyIds.add(checkCompany);
                    }
                    checkMap.put(row.getLong("id"), Tuple.create(row.getString("billno"), checkCompany));
                }

                // companyIds is extended with the bills' counterparties inside requestSimilarity,
                // so it is cleared along with checkMap after each call.
                if (companyIds.size() >= BATCH_REQUEST) {
                    List<DiagnosisResult> batchRes = this.requestSimilarity(billList, checkMap, companyIds, config);
                    companyIds.clear();
                    checkMap.clear();

                    if (batchRes.isEmpty()) {
                        continue;
                    }

                    // Flagged bills are removed so later batches do not report them twice. When
                    // every bill is flagged, reading stops early.
                    Set<Long> removeIds = batchRes.stream().map(DiagnosisResult::getBillId).collect(Collectors.toSet());
                    billList = billList.stream().filter(t -> !removeIds.contains(t.item1)).collect(Collectors.toList());
                    resultList.addAll(batchRes);

                    if (billList.isEmpty()) {
                        break;
                    }
                }
            }
        }

        // Runs the final partial batch when any check records are left over.
        if (!checkMap.isEmpty()) {
            List<DiagnosisResult> batchRes = this.requestSimilarity(billList, checkMap, companyIds, config);
            resultList.addAll(batchRes);
        }

        return resultList;
    }

    /**
     * Fetches the main business of both sides in one query. For each distinct bill-side business,
     * the check-side business texts are scored, and the first one above the threshold flags every
     * bill sharing that business.
     */
    private List<DiagnosisResult> requestSimilarity(
            List<Tuple<Long, String[]>> billList,
            Map<Long, Tuple<String, String>> checkMap,
            Set<String> companyIds,
            BillTextDiagConfig config) {
        List<DiagnosisResult> resultList = new ArrayList<>(10);

        String companyField = config.getCompanyField();
        String businessField = config.getCompanyBusinessField();

        // 查询单据对手登记的主营业务信息
        Set<String> billCompanyIds = billList.stream().map(t -> t.item2[1]).filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        // This mutates the caller's set; diagnosisSimilar clears it afterwards.
        companyIds.addAll(billCompanyIds);
        String selectFields = companyField + "," + businessField;
        DynamicObjectCollection coll = QueryServiceHelper.query(config.getCompanyNumber(),
                selectFields,
                new QFilter(companyField, "in", companyIds).toArray());
        // Keyed by the raw company value. Empty businesses are dropped, and for duplicate
        // companies the first row wins.
        Map<Object, String> comMap = coll.stream().filter(t -> EmptyUtil.isNoEmpty(t.get(businessField)))
                .collect(Collectors.toMap(t -> t.get(companyField), t -> t.getString(businessField), (p, q) -> p));

        // 过滤出有主营业务的被比较单据
        checkMap = checkMap.entrySet().stream()
                .filter(t -> comMap.containsKey(t.getValue().item2))
                .collect(Collectors.toMap(t -> comMap.get(t.getValue().item2), Function.identity(), (p, q) -> p))
                .values().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (p, q) -> p));

        // checkMap now holds only check records whose company has a business, with at most one per
        // distinct business text. For example, records for X and Y that both have the same
        // business yield a single request.
        if (checkMap.isEmpty()) {
            return resultList;
        }

        List<SimilarityRequest> requests = checkMap.entrySet().stream()
                .map(t -> new SimilarityRequest(t.getKey().toString(), null, comMap.get(t.getValue().item2)))
                .collect(Collectors.toList());
        Map<String, SimilarityRequest> requestMap = requests.stream()
                .collect(Collectors.toMap(SimilarityRequest::getId, Function.identity(), (p, q) -> p));

        Map<String, List<Tuple<Long, String[]>>> billListMap = billList.stream()
                .filter(t -> comMap.containsKey(t.item2[1]))
                .collect(Collectors.groupingBy(t -> comMap.get(t.item2[1])));

        // Bills are grouped by their counterparty's business text, and bills whose counterparty
        // has no business were filtered out.
        for (Map.Entry<String, List<Tuple<Long, String[]>>> entry : billListMap.entrySet()) {
            String billCompanyBuz = entry.getKey();
            // Every check request is scored against this one business. Only scores strictly above
            // the threshold count, and just the first match from the returned map is used.
            Optional<Map.Entry<String, SimilarityResponse>> optional = TextSimilarityService
                    .businessRequest(billCompanyBuz, requests).entrySet().stream()
                    .filter(t -> t.getValue().getSimilarity() > config.getThreshold()).findFirst();

            if (optional.isPresent()) {
                Map.Entry<String, SimilarityResponse> resEntry = optional.get();
                // The response key is the check record id as a string, and it is parsed back to
                // look up its billno and request.
                Tuple<String, String> tuple = checkMap.get(Long.parseLong(resEntry.getKey()));
                SimilarityRequest request = requestMap.get(resEntry.getKey());

                List<DiagnosisResult> results = entry.getValue().stream().map(t -> toDiaBuzResult(
                        t,
                        billCompanyBuz,
                        resEntry.getKey(),
                        resEntry.getValue().getSimilarity(),
                        tuple.item1,
                        request.getBusiness()))
                        .collect(Collectors.toList());

                results.forEach(t -> logger.info("单据【{}】【{}】与筛查单据【{}】【{}】主营业务相似", config.getBillNumber(), t.getBillNumber(), config.getCheckNumber(), t.getSimilarBillNumber()));
                resultList.addAll(results);
            }
        }

        return resultList;
    }

    /**
     * The similar id is parsed from the response key, and the detail text is a fixed localized
     * message.
     */
    private DiagnosisResult toDiaBuzResult(Tuple<Long, String[]> bill, String billBusiness, String id, Double similarity, String checkBillNumber, String simBusiness) {
        DiagnosisResult result = new DiagnosisResult();
        result.setBillId(bill.item1);
        result.setBillNumber(bill.item2[0]);
        result.setBusiness(billBusiness);
        result.setSimilarBillId(Long.parseLong(id));
        result.setSimilarBillNumber(checkBillNumber);
        result.setSimilarBusiness(simBusiness);
        result.setSimilarity(similarity);
        result.setErrorDetail(ResManager.loadKDString("通过大数据分析，该笔交易对手的主营业务与过往已发生交易的交易对手的主营业务相似，存在业务风险。", "BusinessDiagnosisService_1", "tmc-fcs-mservice", new Object[0]));
        return result;
    }

    /**
     * Returns the ids whose counterparty account, read from opBankField, appears in
     * bd_accountbanks. Ids with a blank account, or an account not found there, are dropped.
     */
    private Set<Long> filterInGroup(Set<Long> list, String billNumber, String opBankField) {
        String accProp = "id," + opBankField;
        Set<String> allAcct = new HashSet<>(16);
        Map<Long, String> acctMap = new HashMap<>(16);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "filterInGroup",
                billNumber,
                accProp,
                new QFilter("id", "in", list).toArray(), null)) {

            // acctMap keeps one account per id, and allAcct holds the distinct values used for the
            // lookup.
            for (Row row : dataSet) {
                String opBank = row.getString(opBankField);
                if (EmptyUtil.isNotBlank(opBank)) {
                    allAcct.add(opBank);
                    acctMap.put(row.getLong("id"), opBank);
                }
            }
        }

        // With no accounts to check the result is empty, and the second query is skipped.
        if (acctMap.isEmpty()) {
            return Collections.emptySet();
        }

        // One in-filter looks up all distinct account numbers at once instead of one query per
        // bill.
        QFilter accountFilter = new QFilter("bankaccountnumber", "in", allAcct);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "queryAccountBank",
                "bd_accountbanks",
                "bankaccountnumber",
                accountFilter.toArray(),
                 null)) {
            Set<String> accountSet = new HashSet<>(16);

            for (Row row : dataSet) {
                String bankNum = row.getString("bankaccountnumber");
                if (EmptyUtil.isNotBlank(bankNum)) {
                    accountSet.add(bankNum);
                }
            }

            // The result is a fresh set of ids, and its order does not follow the input.
            return acctMap.entrySet().stream().filter(t -> accountSet.contains(t.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
        }
    }
}
