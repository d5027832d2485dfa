/*
 * Finds suspected duplicate business bills. For each audited suspect-repeat setting aimed at the
 * target entity, it filters the given bill ids with each match rule's target condition and queries
 * the compared entity for rows whose match fields equal the target's. Each hit becomes an
 * fcs_suspectbill record carrying one entry per matching compared bill. suspectRepeatGen first
 * clears unconfirmed records for the bills, then routes each rule to oneDataCheck (one target,
 * OR-ed equality filter) or manyDataCheck (500-row batches, IN filters, then a dataset join). Both
 * paths feed recordRepeatDataSet, which fills a suspectList shared by all settings and saved once,
 * and writeBackTargetBillMessage, which writes flag and message columns on the target tables by
 * SQL. updateSuspectRepeatInfo separately sets confirm status and rewrites those same columns.
 */
package kd.tmc.fcs.mservice.suspect;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.bean.SuspectRepeatDetail;
import kd.tmc.fbp.common.log.bean.SuspectRepeatLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.ConditionFactory;
import kd.tmc.fcs.common.helper.PayAccessHelper;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no state besides the static logger, so every working collection (suspect list, logs,
 * write-back ids) is created per call and passed down explicitly through the private methods.
 */
public class SuspectRepeatServiceImpl {

    private static final Log logger = LogFactory.getLog(SuspectRepeatServiceImpl.class);


    /**
     * 疑似重复生成操作
     * 用于落地和疑似重复控制的校验操作使用，对于落地在 checkEntityParam，只针对对应业务单据的重复数据生成。
     *
     * @param targetEntity     目标单据
     * @param billIds          单据id
     * @param operationKey     操作标识（null：不做操作查询）
     * @param checkEntityParam 对比对象
     */
    public void suspectRepeatGen(String targetEntity, List<Long> billIds, String operationKey, String checkEntityParam) {
        // One SuspectRepeatLog per executed setting. The list is flushed in the finally block, so
        // logs already collected are written even when a later setting throws.
        List<SuspectRepeatLog> logList = new ArrayList<>(16);
        logger.info("当前疑似重复生成操作：" + operationKey);
        try {
            // 疑似重复集合
            List<DynamicObject> suspectList = new ArrayList<>(16);
            // 根据目标单据以及状态加载符合条件的疑似重复设置单据
            QFilter qFilter = new QFilter("destentity.number", "=", targetEntity);
            // Only audited settings whose destination entity number equals targetEntity are
            // considered.
            qFilter.and("status", "=", BillStatusEnum.AUDIT.getValue());

            // 查询疑似重复时需要对比的单据
            if (EmptyUtil.isNoEmpty(checkEntityParam)) {
                // A null or empty checkEntityParam keeps every compared entity; otherwise only
                // settings comparing against that one entity run.
                qFilter.and("checkentity.number", "=", checkEntityParam);
            }

            // The selected properties include the nested matchentity tags that dealOneMatchRule
            // and the two check paths read, plus the flag, message and failmessage fields used for
            // write-back.
            Map<Object, DynamicObject> suspectSets = TmcDataServiceHelper.loadFromCache("fcs_suspectset",
                    "number,checkop,checksignfield,messagefield,failmessage,ctrltype,checkentity,matchentity,matchentity.matchrecord_tag," +
                            "matchentity.destfilterrecord_tag,matchentity.checkfilterrecord_tag,isfulllink", qFilter.toArray());
            // With no matching setting nothing is deleted or generated; only the empty log list is
            // flushed.
            if (!suspectSets.isEmpty()) {
                // Declared outside the loop so the catch block can attach the stack trace to the
                // log of whichever setting was being processed when the exception occurred.
                SuspectRepeatLog log = null;
                try {
                    // 获取所有已落地的目标单(不管规则操作,均需判断是否存在落地)
                    Set<Long> recordInfoIds = getRecordInfo(billIds);
                    // 遍历获取到的疑似重复设置单据
                    // 循环匹配规则，进行对目标单据和对比单据的匹配，找出重复数据
                    for (DynamicObject suspectSet : suspectSets.values()) {
                        // 操作标识为检验并且当前操作符合，则执行规则，否则不执行
                        Set<String> checkOP = Arrays.stream(suspectSet.getString("checkop").replaceFirst(",", "").split(",")).collect(Collectors.toSet());

                        // 操作不为空，且不包含当前操作，跳过
                        if (operationKey != null && !checkOP.contains(operationKey)) {
                            // replaceFirst drops the first comma, so a value like ",save,submit"
                            // splits into {save, submit}. A null operationKey runs every setting.
                            // A setting whose set lacks the key is skipped before any of its data
                            // is deleted.
                            continue;
                        }

                        // 清理历史数据（未处理且operation符合）
                        deleteSuspectData(billIds, suspectSet.getPkValue());
                        // A fresh log per setting. All match rules of this setting append their
                        // details to it.
                        log = createRepeatLog(suspectSet);
                        // Nanosecond start point. setSuspectRepeatLogCostTime converts the elapsed
                        // time to milliseconds.
                        long time = System.nanoTime();
                        logger.info("疑似防重设置：" + suspectSet.getString("number"));

                        //获取对比过程的基础数据
                        DynamicObject checkEntity = suspectSet.getDynamicObject("checkentity");
                        // 获取对比对象标识
                        String checkEntityNumber = checkEntity.getString("number");

                        // Each matchentity row is an independent rule with its own match fields
                        // and its own target and compare filters. All of them share this setting's
                        // log and the common suspectList.
                        DynamicObjectCollection matchLists = suspectSet.getDynamicObjectCollection("matchentity");
                        for (DynamicObject matchRule : matchLists) {
                            dealOneMatchRule(suspectSet, targetEntity, checkEntityNumber, matchRule, billIds, recordInfoIds, log, suspectList);
                        }
                        // 记录耗时
                        setSuspectRepeatLogCostTime(log, time);
                        // Added only after every rule of the setting finished. A failing setting's
                        // log reaches the list through the catch block instead.
                        logList.add(log);
                    }
                    logger.info("判断suspectList是否为空：开始");
                    if (EmptyUtil.isNoEmpty(suspectList)) {
                        // A single save for the records of all settings. Because it sits after the
                        // loop, an exception in any setting skips it, and nothing from this call
                        // is saved.
                        SaveServiceHelper.save(suspectList.toArray(new DynamicObject[0]));
                    }
                    logger.info("判断suspectList是否为空：结束");
                } catch (Exception e) {
                    // The exception is logged and stored on the current log but not rethrown, so
                    // callers of suspectRepeatGen see a normal return.
                    String exceptionStr = ExceptionUtils.getExceptionStackTraceMessage(e);
                    if (log != null) {
                        log.setException(exceptionStr);
                        logList.add(log);
                    }
                    logger.error(exceptionStr);
                }
            }
        } finally {
            // The batch is written under the PayAccessRepeatCtrlServiceImpl logger class, not this
            // class.
            PayLogger payLogger = PayLogger.create(PayAccessRepeatCtrlServiceImpl.class);
            payLogger.logBatch(logList);
        }
    }

    /**
     * 处理单条匹配规则
     * 1、根据目标单筛选过滤条件，过滤目标单据；
     * 2、根据过滤后的目标单据，生成对应的单据条件进行匹配，生成重复数据数据；
     *
     * @param suspectSet          疑似重复设置单据
     * @param targetEntityNumber  目标单据标识
     * @param checkEntityNumber   对比单据标识
     * @param matchRule           疑似重复匹配规则单据
     * @param billIds             待处理单据
     * @param hasConfirmBillIds   历史已经确认的单据
     * @param log                 记录日志（从上一级传输）
     * @param suspectList         上一层传输的疑似重复数据（全部规则）
     */
    protected void dealOneMatchRule(DynamicObject suspectSet, String targetEntityNumber, String checkEntityNumber,
                                    DynamicObject matchRule, List<Long> billIds, Set<Long> hasConfirmBillIds, SuspectRepeatLog log, List<DynamicObject> suspectList) {
        // 使用目标过滤规则测试单据，过滤单据过程
        String targetFilterRecord = matchRule.getString("destfilterrecord_tag");
        // With a blank destfilterrecord_tag every bill id passes unchanged. Otherwise only ids
        // satisfying the rule's target condition remain, so the set may be smaller than billIds or
        // empty.
        Set<Long> fitTargetIds = getFitBillIds(targetFilterRecord, targetEntityNumber, billIds);

        // 如果符合当前目标单据条件过滤的单据存在
        if (EmptyUtil.isNoEmpty(fitTargetIds)) {
            // 根据筛选的 targetIds 进行业务单据的重复匹配，如果仅有一条，直接查询业务单据
            if (fitTargetIds.size() == 1) {
                // One target is matched with an exact OR/AND equality filter straight against the
                // compared entity, with no join.
                oneDataCheck(fitTargetIds, matchRule, suspectSet, targetEntityNumber, checkEntityNumber, hasConfirmBillIds, log, suspectList);
            } else {     // 多条数据通过数据集关联处理
                // Two or more targets go through grouped IN filters and a dataset join, which
                // keeps the number of queries bounded per 500 targets.
                manyDataCheck(fitTargetIds, matchRule, suspectSet, targetEntityNumber, checkEntityNumber, hasConfirmBillIds, log, suspectList);
            }
        }
    }

    /**
     * 单条数据处理
     *
     * @param fitTargetIds
     * @param matchRule
     * @param suspectSet
     * @param targetEntityNumber
     * @param checkEntityNumber
     * @param hasConfirmBillIds
     * @param log
     * @param suspectList
     */
    private void oneDataCheck(Set<Long> fitTargetIds, DynamicObject matchRule, DynamicObject suspectSet, String targetEntityNumber, String checkEntityNumber, Set<Long> hasConfirmBillIds, SuspectRepeatLog log, List<DynamicObject> suspectList) {
        // 定义返回值值
        DataSet allRepeatDataSet = null;

        // dealOneMatchRule only calls this with a set of size one, so element zero is the whole
        // input.
        Long fitTargetId = (Long) fitTargetIds.toArray()[0];
        // 获取当前匹配字段
        String record = matchRule.getString("matchrecord_tag");
        // 获取所有匹配记录实体属性描述
        List<Map<String, Object>> recordLists = SerializationUtils.fromJsonStringToList(record, Map.class);
        // 列出需要查询的目标单据条件
        List<String> targetQueryList = recordLists.stream().map(s -> (String) s.get("destkey")).collect(Collectors.toList());

        // 根据 id 获取目标单据
        QFilter targetFilter = new QFilter("id", "=", fitTargetId);
        // Each map in recordLists carries destkey and checkkey (paired column names on target and
        // compared entity) plus destname, checkname and shortname labels used later for
        // descriptions.
        logger.info("oneDataCheck_targetFilter目标单查询条件：" + targetFilter.toString());
        // 查询对应的目标 DY 对象
        DynamicObjectCollection targetBill = QueryServiceHelper.query(targetEntityNumber, TmcBusinessBaseHelper.listToString(targetQueryList) + ",id as targetId,billno as targetBillno,creator as checkCreator", targetFilter.toArray());

        // 未查询到目标实体，终止处理
        if (EmptyUtil.isEmpty(targetBill)) {
            // The id may no longer exist or may not match the query. Nothing is generated or
            // written back in that case.
            return;
        }
        // 获取需要查询的对比单据条件（顺序与 targetQueryList 一一对应，作用于同一个 targetBill 对象
        List<String> checkQueryList = recordLists.stream().map(s -> (String) s.get("checkkey")).collect(Collectors.toList());
        // 获取业务单据过滤配置规则
        String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");

        // 将 targetBill 转换为 List集合的形式，将所有目标单据的结果集合进行 500 数量的分类
        List<DynamicObject> targetBillList = new ArrayList<>(targetBill);
        // 引入 guava 工具栏进行集合拆分
        List<List<DynamicObject>> partition = Lists.partition(targetBillList, 500);
        // 定义日期字段
        String datefield = null;
        // 遍历拆分后的结果集，一、将所有与目标单据相关的单据记录 id 抓取出来；二、根据 分类查找其中重复的单据；
        for (List<DynamicObject> partBills : partition) {
            // 获取对比实体单的查询以及过滤条件对象
            Map<String, Object> checkMap = getQfilterByEntity(checkFilterRecord, checkEntityNumber);
            // getQfilterByEntity is called again for every partition because queryRepeatDataSet
            // ANDs extra conditions into the returned QFilter instance. Reusing one instance would
            // carry conditions from one partition into the next. With a single target there is
            // only one partition of one bill.
            datefield = (String) checkMap.get("datefield");
            DataSet repeatDataSet = queryRepeatDataSet(matchRule, checkMap, checkEntityNumber, checkQueryList, targetEntityNumber, partBills, targetQueryList, fitTargetId);
            // The first non-empty partition result becomes the accumulator. A null result (the
            // advanced expression rejected everything) or an empty one is skipped rather than
            // unioned.
            if (allRepeatDataSet == null && (repeatDataSet != null && !repeatDataSet.isEmpty())) {
                allRepeatDataSet = repeatDataSet;
                continue;
            }
            // Later non-empty results are appended with union, so allRepeatDataSet ends up holding
            // all compared rows that matched the target.
            if (allRepeatDataSet != null && (repeatDataSet != null && !repeatDataSet.isEmpty())) {
                allRepeatDataSet = allRepeatDataSet.union(repeatDataSet);
            }
        }
        long beginTime = System.currentTimeMillis();
        logger.info("单笔判断是否为空前时间：" + beginTime);
        // hasNext confirms at least one compared row matched. Without a row there is no record and
        // no write-back.
        if (allRepeatDataSet != null && allRepeatDataSet.hasNext()) {
            // 增加目标字段值(当前适用单条数据处理)
            String targetBillno = targetBill.get(0).getString("targetBillno");
            // Adds constant columns so recordRepeatDataSet can read targetId and targetBillno
            // exactly as it does on join output. For id 1001 and bill number PAY-01 the
            // expressions are "1001" and "'PAY-01'"; the quotes make the second one a string
            // literal.
            allRepeatDataSet = allRepeatDataSet.addFields(new String[]{String.valueOf(fitTargetId), "'" + targetBillno + "'"}, new String[]{"targetId", "targetBillno"});
            logger.info("单笔判断是否为空后时间：" + (System.currentTimeMillis() - beginTime));
            Set<Long> writeBackId = new HashSet<>(16);
            beginTime = System.currentTimeMillis();
            logger.info("单笔repeat保存开始：" + beginTime);
            // "checkkey" is passed because this dataset holds only the compared entity's columns.
            // Both the target and the compared descriptions are therefore read from compared-bill
            // columns, whose values equal the target's by construction of the filter.
            recordRepeatDataSet(writeBackId, hasConfirmBillIds, suspectList, recordLists, allRepeatDataSet, log, suspectSet, targetEntityNumber, checkEntityNumber, datefield, "checkkey");
            logger.info("单笔repeat保存结束" + (System.currentTimeMillis() - beginTime));
            // 根据相关规则，回写目标单字段
            writeBackTargetBillMessage(suspectSet, writeBackId, targetEntityNumber, "0");
        }
        // beginTime was last reset inside the branch, so when nothing matched this figure spans
        // from just before the emptiness check.
        logger.info("endTime：" + (System.currentTimeMillis() - beginTime));
    }

    /**
     * 检查重复数据集
     *
     * @return
     */
    private DataSet queryRepeatDataSet(DynamicObject matchRule, Map<String, Object> checkMap, String checkEntityNumber, List<String> checkQueryList, String targetEntityNumber, List<DynamicObject> partBills, List<String> targetQueryList, Long fitTargetId) {
        // 统一单独使用一次，仅修改查询条件
        String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");
        // The QFilter object stored in checkMap itself; every and() below changes it in place.
        QFilter checkFilter = (QFilter) checkMap.get("qfilter");
        // Copied so that appending the date column does not alter the caller's checkQueryList,
        // which stays aligned index-by-index with targetQueryList.
        List<String> queryList = new ArrayList<>(checkQueryList.size());
        queryList.addAll(checkQueryList);
        String datefield = (String) checkMap.get("datefield");

        // 查询字段追加日期字段
        if (datefield != null && !checkQueryList.contains(datefield)) {
            // The date column from the compare condition is fetched so recordRepeatDataSet can
            // fill suspectdate on each entry.
            queryList.add(datefield);
        }
        // When target and compared entity are the same, the next step adds id != fitTargetId so
        // the target bill does not report itself as its own duplicate.
        logger.info("checkFilter业务单查询条件处理前：" + checkFilter);
        // 如果目标单据与对比单据相同，对比排除掉自身已经匹配的数据条件
        if (targetEntityNumber.equals(checkEntityNumber)) {
            // 增加对比不为当前目标单的数据条件，避免自身单据相互过滤
            checkFilter.and("id", "!=", fitTargetId);
        }

        // 遍历每个分片数据，生成匹配条件，并合并以集合的方式
        Map<String, QFilter> record = new HashMap<>(16);
        // Builds one AND group per target row and ORs the groups together. With match fields
        // amount and payee and rows (100, A) and (200, B) the result is (amount = 100 and payee =
        // A) or (amount = 200 and payee = B). The map is only a mutable holder under the key
        // "record".
        for (DynamicObject partBill : partBills) {
            // 生成分片数据的查询条件 [需注意 匹配条件的设置为 and ]
            QFilter tempFilter = null;
            for (int i = 0; i < targetQueryList.size(); i++) {
                Object o = partBill.get(targetQueryList.get(i));
                if (tempFilter == null) {
                    tempFilter = new QFilter(checkQueryList.get(i), "=", o);
                } else {
                    tempFilter.and(checkQueryList.get(i), "=", o);
                }
            }
            // 每条数据的查询条件生成后附加到总查询中
            if (tempFilter != null) {
                record.put("record", record.getOrDefault("record", null) == null ? tempFilter : record.get("record").or(tempFilter));
            }
        }
        checkFilter.and(record.get("record"));
        logger.info("checkFilter业务单查询条件处理后：" + checkFilter);

        // 根据对比数据单的字段信息，构建查询信息
        // 处理记录单据编号的属性
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(checkEntityNumber);

        // The column aliases mirror queryTargetDataSet's, so downstream code reads checkId,
        // checkBillno and checkCreator by fixed names.
        String queryFields = ",id as checkId,billno as checkBillno,creator as checkCreator";
        // 获取基础数据的
        if (mainType instanceof BasedataEntityType) {
            // For basedata entity types the id is selected a second time under the checkBillno
            // alias.
            queryFields = ",id as checkId,id as checkBillno,creator as checkCreator";
        }
        DataSet checkDataSet = QueryServiceHelper.queryDataSet("checkDataSet",
                checkEntityNumber, TmcBusinessBaseHelper.listToString(queryList) + queryFields, checkFilter.toArray(), null);

        // A non-empty expression means the compare condition has an advanced expression that the
        // plain QFilter does not cover. Candidate ids are therefore re-evaluated through
        // getFitBillIds.
        if (!"".equals(checkMap.get("expression"))) {
            logger.info("高级过滤：" + checkMap.get("expression"));
            List<Long> checkIdLists = new ArrayList<>(16);
            // Iterates a copy so that checkDataSet itself can still be filtered and returned
            // afterwards.
            for (Row row : checkDataSet.copy()) {
                checkIdLists.add(row.getLong("checkId"));
            }

            Set<Long> fitCheckIds = getFitBillIds(checkFilterRecord, checkEntityNumber, checkIdLists);

            // 如果未筛选数据直接结束
            if (EmptyUtil.isEmpty(fitCheckIds)) {
                // A null return tells oneDataCheck that this partition produced no match.
                return null;
            } else {
                // Keeps only rows whose checkId passed the full condition, using an inline id list
                // in the dataset filter expression.
                checkDataSet = checkDataSet.filter("checkId in (" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(fitCheckIds)) + ")");
            }
        }
        return checkDataSet;
    }

    /**
     * 多条数据处理
     *
     * @param fitTargetIds
     * @param matchRule
     * @param suspectSet
     * @param targetEntityNumber
     * @param checkEntityNumber
     * @param hasConfirmBillIds
     * @param log
     * @param suspectList
     */
    private void manyDataCheck(Set<Long> fitTargetIds, DynamicObject matchRule, DynamicObject suspectSet, String targetEntityNumber, String checkEntityNumber, Set<Long> hasConfirmBillIds, SuspectRepeatLog log, List<DynamicObject> suspectList) {
        // 获取当前匹配字段
        String record = matchRule.getString("matchrecord_tag");

        // 获取所有匹配记录实体属性描述
        List<Map<String, Object>> recordLists = SerializationUtils.fromJsonStringToList(record, Map.class);

        // 列出需要查询的目标单据条件
        List<String> targetQueryList = recordLists.stream().map(s -> (String) s.get("destkey")).collect(Collectors.toList());

        // 获取符合当前筛选条件的目标单据，主要用于匹配是否交叉重复判断
        DataSet targetDataSet = queryTargetDataSet(fitTargetIds, targetEntityNumber, targetQueryList);

        // isEmpty is called on a copy so that targetDataSet remains unread for the count, range
        // and join steps that follow.
        if (targetDataSet != null && !targetDataSet.copy().isEmpty()) {
            // 分片目标单据数据集，每 SIZE 大小，一组
            int count = targetDataSet.count("targetId", false);
            final int groupSize = 500;
            // Ceiling division: for example, 1201 targets give (1201 + 499) / 500 = 3 groups of
            // 500, 500 and 201 rows.
            int groups = (count + groupSize - 1) / groupSize;
            List<DataSet> targetDataSetGroups = new ArrayList<>(groups);

            // 切分数据
            for (int i = 0; i < groups; i++) {
                // 按组大小切分
                DataSet range = targetDataSet.range(i * groupSize, groupSize);
                // range(i * 500, 500) takes a slice starting at row i * 500. Each slice later
                // drives one compared-entity query.
                targetDataSetGroups.add(range);
            }
            // 定义全量限制结果集
            DataSet checkDataSet = null;
            // 拼接查询附加字段限制，包含 业务查询限制字段、日期字段
            // 获取需要查询的对比单据条件（顺序与 targetQueryList 一一对应，作用于同一个 targetDataSet 对象
            List<String> checkQueryList = recordLists.stream().map(s -> (String) s.get("checkkey")).collect(Collectors.toList());
            // The compare condition is parsed once here and shared by all groups.
            // queryCheckDataSet attaches it to a new per-group filter, unlike oneDataCheck, which
            // rebuilds it per partition.
            String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");

            // 获取对比实体单的查询以及过滤条件对象
            Map<String, Object> checkMap = getQfilterByEntity(checkFilterRecord, checkEntityNumber);
            // Read once so the join can select the date column and recordRepeatDataSet can fill
            // suspectdate.
            String datefield = (String) checkMap.get("datefield");
            // 遍历目标数据集分组
            for (DataSet dataSet : targetDataSetGroups) {
                // 批量查询查询每一组的数据，再添加到一起，dataSet中的条件生成限制条件
                DataSet groupCheckDataSet = queryCheckDataSet(matchRule, checkMap, checkEntityNumber, checkQueryList, dataSet, targetQueryList);
                if (checkDataSet != null && groupCheckDataSet != null) {
                    // Results of later groups are unioned onto the first group's result, giving
                    // one dataset of candidate compared rows for the single join below; a group
                    // with no compared row passing the condition (null) adds nothing.
                    checkDataSet = checkDataSet.union(groupCheckDataSet);
                } else if (checkDataSet == null) {
                    checkDataSet = groupCheckDataSet;
                }
            }
            // The join is skipped entirely when no compared row came back.
            if (checkDataSet != null && checkDataSet.hasNext()) {
                long beginTime = System.currentTimeMillis();
                logger.info("Join前时间：" + beginTime);
                // 重复数据集，记录的数据是最细粒度的数据，一条结果代表一条重复记录
                DataSet repeatDataSet = dealJoinDataSet(targetDataSet, checkDataSet, targetQueryList, checkQueryList, datefield);
                logger.info("Join后时间：" + (System.currentTimeMillis() - beginTime));
                // 对于collect要去掉相同id的数据
                if (targetEntityNumber.equals(checkEntityNumber)) {
                    // When an entity is compared with itself, every target also joins to its own
                    // row. This filter drops those pairs, for example targetId 1001 with checkId
                    // 1001.
                    repeatDataSet = repeatDataSet.filter("targetId != checkId");
                }
                // 存储所有待回写的目标单 id , 用于目标单的校验结果回写。
                beginTime = System.currentTimeMillis();
                logger.info("判断是否为空前时间：" + beginTime);
                // Each remaining row is one target/compared pair with equal match values.
                if (repeatDataSet != null && repeatDataSet.hasNext()) {
                    logger.info("判断是否为空后时间：" + (System.currentTimeMillis() - beginTime));

                    Set<Long> writeBackId = new HashSet<>(16);
                    beginTime = System.currentTimeMillis();
                    logger.info("repeat保存开始：" + beginTime);
                    // "destkey" is passed because the join output carries the target-side match
                    // columns. The descriptions are read from those columns, and after the join
                    // they equal the compared values.
                    recordRepeatDataSet(writeBackId, hasConfirmBillIds, suspectList, recordLists, repeatDataSet, log, suspectSet, targetEntityNumber, checkEntityNumber, datefield, "destkey");
                    logger.info("repeat保存结束" + (System.currentTimeMillis() - beginTime));
                    // 2. 根据相关规则，回写目标单字段
                    writeBackTargetBillMessage(suspectSet, writeBackId, targetEntityNumber, "0");
                }

                // Logs the time since the emptiness check, or since the join when no pair was
                // found.
                logger.info("endTime：" + (System.currentTimeMillis() - beginTime));
            }
        }
    }

    /**
     * 清理未确认的疑似重复数据，并作废未审核的确认单
     *
     * @param billIds
     * @param pkValue
     */
    private void deleteSuspectData(List<Long> billIds, Object pkValue) {
        // 清理历史数据（只清理未处理的数据（未确认的）
        QFilter repeatFilter = new QFilter("billid", "in", billIds);
        // Restricted to this setting's records for the given bills.
        repeatFilter.and("suspectset", "=", pkValue);
        // 只删除未确认的，重复的数据
        repeatFilter.and("confirm", "=", "0");
        // Only records with confirm = 0 are deleted, so confirmations made by users survive
        // regeneration.
        DeleteServiceHelper.delete("fcs_suspectbill", repeatFilter.toArray());

        // 处理确认校验
        QFilter confirmFilter = new QFilter("bizbillid", "in", billIds);
        // Covers confirmation bills in save or submit status for these bills regardless of
        // setting. Each is moved to status "D" with an invalid reason, because the suspect records
        // they refer to are being rebuilt.
        confirmFilter.and("billstatus", "in", Arrays.asList(BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()));
        DynamicObject[] confirmBills = BusinessDataServiceHelper.load("fcs_suspectconfirmbill",
                "id,billstatus,invalidreason", confirmFilter.toArray());
        if (EmptyUtil.isNoEmpty(confirmBills)) {
            for (DynamicObject bill : confirmBills) {
                bill.set("billstatus", "D");
                bill.set("invalidreason", ResManager.loadKDString("当前数据已发生变化。", "SuspectRepeatServiceImpl_2", "tmc-fcs-mservice", new Object[0]));
            }
            // The loaded objects are saved back only when at least one bill matched.
            SaveServiceHelper.save(confirmBills);
        }
    }

    /**
     * 查询目标单据
     *
     * @param fitTargetIds
     * @param targetEntity
     * @param targetQueryList
     * @return
     */
    private DataSet queryTargetDataSet(Set<Long> fitTargetIds, String targetEntity, List<String> targetQueryList) {
        // 根据合适筛选出来的单据，查询符合条件的目标单据关联字段
        QFilter targetFilter = new QFilter("id", "in", fitTargetIds);
        logger.info("targetFilter目标单查询条件：" + targetFilter);
        // targetId, targetBillno and checkCreator are the names that dealJoinDataSet selects from
        // the target side and recordRepeatDataSet reads.
        return QueryServiceHelper.queryDataSet("targetDataSet", targetEntity, TmcBusinessBaseHelper.listToString(targetQueryList) + ",id as targetId,billno as targetBillno,creator as checkCreator", targetFilter.toArray(), null);
    }

    /**
     * 生成用于join的对比数据集
     *
     * @param dataSet
     * @return
     */
    private DataSet queryCheckDataSet(DynamicObject matchRule, Map<String, Object> checkMap, String checkEntityNumber, List<String> checkQueryList, DataSet dataSet, List<String> targetQueryList) {
        // 统一单独使用一次，仅修改查询条件
        String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");

        // The shared filter from checkMap. Below it is attached to the per-group filter instead of
        // receiving the group's conditions itself.
        QFilter checkFilter = (QFilter) checkMap.get("qfilter");

        List<String> queryList = new ArrayList<>(checkQueryList.size());
        queryList.addAll(checkQueryList);
        String datefield = (String) checkMap.get("datefield");

        // 查询字段追加日期字段
        if (datefield != null && !checkQueryList.contains(datefield)) {
            // The date column is queried only when it is not already one of the match columns.
            queryList.add(datefield);
        }
        QFilter tempQFilter = null;
        // 生成目标单查询的字典集合，生成每个单独字段的查询
        for (int i = 0; i < targetQueryList.size(); i++) {
            // Index i pairs the target field with the compared field of the same match row.
            String targetField = targetQueryList.get(i);
            String checkField = checkQueryList.get(i);
            // Distinct values of one target field within the group. A new copy is grouped on each
            // pass because iterating a dataset consumes it.
            DataSet valueDataSet = dataSet.copy().groupBy(new String[]{targetField}).finish();
            List<Object> valueList = new ArrayList<>(10);
            for (Row row : valueDataSet) {
                valueList.add(row.get(targetField));
            }
            if (tempQFilter == null) {
                // Builds a separate IN list per field, ANDed together. This admits a superset of
                // the exact matches: targets (100, A) and (200, B) give amount in (100, 200) and
                // payee in (A, B), which also lets (100, B) through. The later join keeps only
                // exact pairs.
                tempQFilter = new QFilter(checkField, "in", valueList);
            } else {
                tempQFilter.and(checkField, "in", valueList);
            }
        }
        // Without any match field only the shared compare filter is applied.
        checkFilter = (tempQFilter != null ? tempQFilter.and(checkFilter) : checkFilter);
        logger.info("checkFilter业务单查询条件：" + checkFilter);
        // 根据对比数据单的字段信息，构建查询信息

        // 处理记录单据编号的属性
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(checkEntityNumber);

        // No creator column here, because the target side of the join already supplies
        // checkCreator.
        String queryFields = ",id as checkId,billno as checkBillno";
        // 获取基础数据的
        if (mainType instanceof BasedataEntityType) {
            // Basedata types get the id again under checkBillno, as in queryRepeatDataSet.
            queryFields = ",id as checkId,id as checkBillno";
        }

        DataSet checkDataSet = QueryServiceHelper.queryDataSet("checkDataSet",
                checkEntityNumber, TmcBusinessBaseHelper.listToString(queryList) + queryFields, checkFilter.toArray(), null);
        // Same advanced-expression pass as in queryRepeatDataSet: collect candidate ids from a
        // copy, re-run the full condition, then narrow the dataset.
        if (!"".equals(checkMap.get("expression"))) {
            logger.info("高级过滤：" + checkMap.get("expression"));

            List<Long> checkIdLists = new ArrayList<>(16);
            for (Row row : checkDataSet.copy()) {
                checkIdLists.add(row.getLong("checkId"));
            }

            Set<Long> fitCheckIds = getFitBillIds(checkFilterRecord, checkEntityNumber, checkIdLists);
            if (EmptyUtil.isEmpty(fitCheckIds)) {
                // A null return means this group contributed no compared rows.
                return null;
            } else {
                checkDataSet = checkDataSet.filter("checkId in (" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(fitCheckIds)) + ")");
            }
        }

        return checkDataSet;
    }

    /**
     * 返回重复的数据集
     *
     * @param targetDataSet
     * @param checkDataSet
     * @param targetQueryList
     * @param checkQueryList
     * @param datefield
     * @return
     */
    private DataSet dealJoinDataSet(DataSet targetDataSet, DataSet checkDataSet, List<String> targetQueryList, List<String> checkQueryList, String datefield) {
        // 设置 JOIN 条件
        JoinDataSet joinDataSet = targetDataSet.join(checkDataSet);
        for (int i = 0; i < targetQueryList.size(); i++) {
            logger.info(targetQueryList.get(i) + "============" + checkQueryList.get(i));
            // One equality condition per match row, pairing the i-th target column with the i-th
            // compared column, so a result row requires all match fields to be equal.
            joinDataSet.on(targetQueryList.get(i), checkQueryList.get(i));
        }
        // 查询重复数据(把封装后的数据放入到select中保证查询的数据都是最终需要的)
        List<String> selectTargetList = new ArrayList<>(16);
        // The target match columns are kept under their target names. recordRepeatDataSet later
        // reads them through the destkey labels.
        selectTargetList.addAll(targetQueryList);
        selectTargetList.add("targetId");
        selectTargetList.add("targetBillno");
        selectTargetList.add("checkCreator");
        List<String> selectCheckList = new ArrayList<>(16);
        // checkId and checkBillno identify the compared bill of each pair.
        selectCheckList.add("checkId");
        selectCheckList.add("checkBillno");
        // The date column is taken from the compared side only if no target-side column of the
        // same name is already selected, so the output does not carry it twice.
        if (datefield != null && !selectTargetList.contains(datefield)) {
            selectCheckList.add(datefield);
        }
        // finish materialises the join as a plain DataSet for the filter and iteration in
        // manyDataCheck.
        return joinDataSet.select(selectTargetList.toArray(new String[0]), selectCheckList.toArray(new String[0])).finish();
    }

    /**
     * 循环处理 join
     *
     * @param writeBackId       记录会回写的单据
     * @param suspectList
     * @param recordLists
     * @param repeatDataSet
     * @param log
     * @param suspectSet
     * @param targetEntity
     * @param checkEntityNumber
     * @param datefield
     */
    private void recordRepeatDataSet(Set<Long> writeBackId, Set<Long> recordInfoIds, List<DynamicObject> suspectList, List<Map<String, Object>> recordLists, DataSet repeatDataSet, SuspectRepeatLog log, DynamicObject suspectSet, String targetEntity, String checkEntityNumber, String datefield, String queryKey) {
        // 获取字段显示的名称
        Map<String, String> targetFieldNames = recordLists.stream().collect(Collectors.toMap(s -> (String) s.get(queryKey), s -> (String) (StringUtils.isEmpty((String) s.get("shortname")) ? s.get("destname") : s.get("shortname"))));
        // Both maps are keyed by the queryKey column name, and a non-empty shortname overrides
        // destname or checkname as the label. Two match rows sharing the same key column make
        // toMap throw.
        Map<String, String> checkFieldNames = recordLists.stream().collect(Collectors.toMap(s -> (String) s.get(queryKey), s -> (String) (StringUtils.isEmpty((String) s.get("shortname")) ? s.get("checkname") : s.get("shortname"))));
        // DY集合缓存最终结果
        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        // SET集合缓存遍历过程中所有的check数据的唯一标识（目标id+对比id+描述）
        Set<String> checkSet = new HashSet<>(16);
        // SET集合缓存遍历过程中生成的主表目标单据的id
        Set<Long> targetSet = new HashSet<>(16);
        // Start time for the loop-duration log below.
        long beginTime = System.currentTimeMillis();
        logger.info("循环处理开始时间：" + beginTime);
        // Maps a compared bill id to the record that holds an entry for it. After the loop,
        // createOtherSuspectBill uses it to build the mirrored record for the compared bill.
        Map<Long, DynamicObject> entryMap = new HashMap<>(16);
        // 遍历查询的重复数据，每一条数据都形成一条重复记录,每一行表示目标单据编号相等的记录
        // 根据 targetId，针对目标单据生成一条重复记录
        for (Row row : repeatDataSet) {
            // 获取目标单据的值
            Long targetId = row.getLong("targetId");
            // Every target that produced a row. createOtherSuspectBill skips compared bills found
            // here because they already have their own record.
            targetSet.add(targetId);
            String targetBillno = row.getString("targetBillno");
            Long checkId = row.getLong("checkId");
            // Each target with at least one row gets its flag and message columns rewritten
            // afterwards.
            writeBackId.add(targetId);
            // 处理目标字段信息
            String destDescribe = dealDetailInfo(row, targetFieldNames);
            // 处理对比字段信息
            String suspectDescribe = dealDetailInfo(row, checkFieldNames);
            // 获取map中key值
            String mapKey = targetId + "_" + destDescribe;
            // 获取set中key值
            String checkSetKey = (targetId + "_" + checkId + "_" + suspectDescribe);
            // Rows with the same target id and the same described values share one record. For
            // example, target 1001 matching compared bills 2001 and 2002 on the same values yields
            // one record with two entries.
            DynamicObject suspectBill = recordMap.getOrDefault(mapKey, TmcDataServiceHelper.newDynamicObject("fcs_suspectbill"));
            suspectBill.set("billid", targetId);
            suspectBill.set("billno", targetBillno);
            suspectBill.set("billentity", targetEntity);
            suspectBill.set("destdescribe", destDescribe);
            suspectBill.set("suspectset", suspectSet.getPkValue());
            suspectBill.set("ctrltype", suspectSet.getString("ctrltype"));
            // The record's creator is the current request user, not the creator of either bill.
            suspectBill.set("creator", RequestContext.get().getCurrUserId());
            // 如果为非全链路，且在落地凭证中已记录，直接置为确认
            if (!suspectSet.getBoolean("isfulllink") && recordInfoIds.contains(targetId)) {
                // A setting that is not full-link pre-confirms targets that getRecordInfo found to
                // have confirmed landing records, so users are not asked again.
                suspectBill.set("confirm", true);
                suspectBill.set("uprecordconfirm", true);
            }
            // Appends one detail per result row and replaces the log's exception text with the
            // setting's failmessage.
            setSuspectRepeatLogInfo(log, suspectSet, targetEntity, targetId, targetBillno);
            // 如果当前对比单据数据的拼接信息没有存在于set中，则添加一条新数据
            if (checkSet.add(checkSetKey)) {
                // 获取对比相关的事务分录
                DynamicObjectCollection suspectEntry = suspectBill.getDynamicObjectCollection("suspectentry");
                // Only added when the target/compared/description key is new, so duplicate join
                // rows do not create duplicate entries.
                DynamicObject entry = suspectEntry.addNew();
                entry.set("suspectbillentity", checkEntityNumber);
                entry.set("suspectbillid", checkId);
                entry.set("suspectbillno", row.get("checkBillno"));
                entry.set("suspectdescribe", suspectDescribe);
                if (datefield != null) {
                    // Filled only when the compare condition contains a date-time field. The
                    // column was added to the query for this purpose.
                    entry.set("suspectdate", row.getDate(datefield));
                }
                // 当标识加入到最终的set集合后，将对比的数据的id放入entrymap中，第一步最后要把这个从中过滤
                entryMap.put(checkId, suspectBill);
            }
            // 当前生成的主表数据id存在于对比数据中，则去对比map缓存剔除
            entryMap.remove(targetId);
            // The removal just before this drops the current target from entryMap, so a bill that
            // is itself a target here gets no mirrored copy from an earlier row.
            recordMap.put(mapKey, suspectBill);
        }
        logger.info("循环处理结束时间" + (System.currentTimeMillis() - beginTime));
        logger.info("重复数据量：" + recordMap.size());
        // Mirrored records are appended before this method's own records. Both reach the database
        // in suspectRepeatGen's final save.
        createOtherSuspectBill(entryMap, suspectList, targetSet);

        suspectList.addAll(recordMap.values());
    }

    /**
     * 构建交叉重复的数据
     *
     * @param entryMap
     * @param suspectList
     * @param targetSet
     */
    private void createOtherSuspectBill(Map<Long, DynamicObject> entryMap, List<DynamicObject> suspectList, Set<Long> targetSet) {
        // An empty map means every compared bill was also a target, or no new entry was added.
        if (!entryMap.isEmpty()) {
            QFilter filter = new QFilter("billid", "in", entryMap.keySet());
            // Any existing fcs_suspectbill for a compared bill, from any setting and in any
            // confirm state, blocks creating a mirrored record for it.
            DynamicObjectCollection suspectBills = QueryServiceHelper.query("fcs_suspectbill", "billid", filter.toArray());
            if (EmptyUtil.isNoEmpty(suspectBills)) {
                for (DynamicObject suspectBill : suspectBills) {
                    entryMap.remove(suspectBill.getLong("billid"));
                }
            }
            for (Map.Entry<Long, DynamicObject> entry : entryMap.entrySet()) {
                // The entry is looked up by id as a string because suspectbillid is read with
                // getString.
                Long checkId = entry.getKey();
                String checkIdStr = String.valueOf(checkId);
                DynamicObject suspectBill = entry.getValue();
                DynamicObjectCollection suspectEntrys = suspectBill.getDynamicObjectCollection("suspectentry");
                Optional<DynamicObject> first = suspectEntrys.stream().filter(s -> checkIdStr.equals(s.getString("suspectbillid"))).findFirst();
                if (first.isPresent()) {
                    DynamicObject entryInfo = first.get();
                    DynamicObject clone = TmcDataServiceHelper.newDynamicObject("fcs_suspectbill");
                    // The entry found for this compared id gives the values for the mirrored
                    // record's head.
                    Long suspectBillId = entryInfo.getLong("suspectbillid");
                    // 目标单是否主表，如果是主表则子表的不需要生成
                    if (targetSet.contains(suspectBillId)) {
                        // A compared bill that is also a target in this batch already has its own
                        // record.
                        continue;
                    }
                    // The compared bill becomes the record's subject: its id, number, entity and
                    // description come from the entry. The setting, control type and creator are
                    // copied from the target's record.
                    clone.set("billid", entryInfo.get("suspectbillid"));
                    clone.set("billno", entryInfo.get("suspectbillno"));
                    clone.set("billentity", entryInfo.get("suspectbillentity"));
                    clone.set("destdescribe", entryInfo.get("suspectdescribe"));
                    clone.set("suspectset", suspectBill.get("suspectset"));
                    clone.set("ctrltype", suspectBill.get("ctrltype"));
                    clone.set("creator", suspectBill.get("creator"));
                    // The confirm flags are copied, so a pre-confirmed target also yields a
                    // pre-confirmed mirrored record.
                    clone.set("confirm", suspectBill.get("confirm"));
                    clone.set("uprecordconfirm", suspectBill.get("uprecordconfirm"));
                    DynamicObjectCollection clonSuspectEntrys = clone.getDynamicObjectCollection("suspectentry");
                    for (DynamicObject suspectEntry : suspectEntrys) {
                        if (checkIdStr.equals(suspectEntry.getString("suspectbillid"))) {
                            // Each entry for this compared id becomes a reversed entry pointing
                            // back at the target bill. For example, target 1001 with duplicate
                            // 2001 gives a record for 2001 whose entry references 1001, keeping
                            // the original entry's date.
                            DynamicObject clonSuspectEntry = clonSuspectEntrys.addNew();
                            clonSuspectEntry.set("suspectbillentity", suspectBill.get("billentity"));
                            clonSuspectEntry.set("suspectbillid", suspectBill.get("billid"));
                            clonSuspectEntry.set("suspectbillno", suspectBill.get("billno"));
                            clonSuspectEntry.set("suspectdescribe", suspectBill.get("destdescribe"));
                            clonSuspectEntry.set("suspectdate", suspectEntry.get("suspectdate"));
                        }
                    }
                    // Added to the shared list only, without being saved here.
                    suspectList.add(clone);
                }
            }
        }
    }

    /**
     * 根据落地生成的凭证，判断单据是否已有落地
     *
     * @param billIds
     * @return
     */
    private Set<Long> getRecordInfo(List<Long> billIds) {
        QFilter recordFilter = new QFilter("destbillpkid", "in", billIds);
        // Loads records whose destination id is among the bills being checked.
        Map<Object, DynamicObject> records = BusinessDataServiceHelper.loadFromCache("fcs_payaccess_record", recordFilter.toArray());
        // 来源id
        Set<Long> srcbillpkids = new HashSet<>(16);
        // 记录来源id与目标id的对应关系
        List<Pair<Long, Long>> collectList = new ArrayList<>(10);
        if (!records.isEmpty()) {
            records.values().forEach(r -> {
                String srcBillPkidStr = r.getString("srcbillpkid");
                // srcbillpkid is read as a string; values that PayAccessHelper.isLong rejects are
                // skipped.
                if (PayAccessHelper.isLong(srcBillPkidStr)) {
                    // 添加到待检查的集合里
                    Long srcBillPkid = Long.parseLong(srcBillPkidStr);
                    srcbillpkids.add(srcBillPkid);
                    // Keeps source-to-destination pairs because one source may feed several
                    // destinations and the result must contain destination ids.
                    collectList.add(Pair.of(srcBillPkid, r.getLong("destbillpkid")));
                }
            });
        }
        Set<Long> confirmIds = new HashSet<>(16);
        if (!srcbillpkids.isEmpty()) {
            QFilter qFilter = new QFilter("billid", "in", srcbillpkids);
            qFilter.and("confirm", "=", true);
            qFilter.and("ctrltype", "=", "landing");
            // Confirmed landing records whose head billid is a source bill. Every destination fed
            // by such a source counts as confirmed. For example, record 500 to 1001 plus a
            // confirmed landing bill with billid 500 puts 1001 in the result.
            DynamicObjectCollection query = QueryServiceHelper.query("fcs_suspectbill", "id,billid", qFilter.toArray());
            DynamicObject[] bills = query.toArray(new DynamicObject[0]);
            if (EmptyUtil.isNoEmpty(bills)) {
                for (DynamicObject bill : bills) {
                    Long srcBillId = bill.getLong("billid");
                    collectList.forEach(c -> {
                        if (c.getLeft().equals(srcBillId)) {
                            confirmIds.add(c.getRight());
                        }
                    });
                }
            }

            // A source may also be confirmed as the compared side of another bill's record, so
            // entries whose suspectbillid is a source count too.
            QFilter entryFilter = new QFilter("suspectentry.suspectbillid", "in", srcbillpkids);
            entryFilter.and("confirm", "=", true);
            entryFilter.and("ctrltype", "=", "landing");
            DynamicObjectCollection fcsSuspectbills = QueryServiceHelper.query("fcs_suspectbill",
                    "id,billid,suspectentry.suspectbillid suspectbillid", entryFilter.toArray());
            if (EmptyUtil.isNoEmpty(fcsSuspectbills)) {
                for (DynamicObject bill : fcsSuspectbills) {
                    Long srcBillId = bill.getLong("suspectbillid");
                    collectList.forEach(c -> {
                        if (c.getLeft().equals(srcBillId)) {
                            confirmIds.add(c.getRight());
                        }
                    });
                }
            }
        }
        // Empty when billIds has no records, when no source id is numeric, or when nothing is
        // confirmed.
        return confirmIds;
    }

    /**
     * 获取单据的具体描述信息
     *
     * @param row
     * @param fieldNames
     * @return
     */
    private String dealDetailInfo(Row row, Map<String, String> fieldNames) {
        StringBuilder builder = new StringBuilder();
        // Iterates the label map, so the order follows the HashMap. Within one recordRepeatDataSet
        // call the same map is used for every row, which keeps mapKey and checkSetKey consistent.
        for (Map.Entry<String, String> entry : fieldNames.entrySet()) {
            // 获取字段对应的实体信息
            Object value = row.get(entry.getKey());
            builder.append(entry.getValue());
            builder.append("：");
            // For labels Amount and Payee with values 100 and A, the text is
            // "Amount：100;\r\nPayee：A;\r\n", in map order. A null value appends "null".
            builder.append(value);
            builder.append(";");
            builder.append("\r\n");
        }
        return builder.toString();
    }

    /**
     * 将过滤条件转为Qfilter, 并提取出日期字段信息
     *
     * @return
     */
    private Map<String, Object> getQfilterByEntity(String record, String entityName) {
        Map<String, Object> returnMap = new HashMap<>(16);
        QFilter qFilter = null;
        String expression = "";
        // An empty condition leaves qfilter as "1 = 1", which matches everything, and expression
        // as "". No datefield key is set in that case.
        if (EmptyUtil.isNoEmpty(record)) {
            CRCondition targetCondition = SerializationUtils.fromJsonString(record, CRCondition.class);
            FilterCondition filterCondition = targetCondition.getFilterCondition();
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
            List<String> filterNameList = filterRow.stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toList());
            // Only the first filter field that is a date-time property becomes the datefield. A
            // name without a property yields null and is skipped.
            for (String filterName : filterNameList) {
                DynamicProperty property = mainType.getProperty(filterName);
                if (property instanceof DateTimeProp) {
                    returnMap.put("datefield", filterName);
                    break;
                }
            }
            // Converts the condition's simple filter rows into a QFilter against the entity's
            // metadata.
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            qFilter = filterBuilder.getQFilter();
            // The advanced expression is returned separately because the callers evaluate it per
            // id through getFitBillIds.
            expression = targetCondition.getExpression();
        }
        // Callers always receive a usable QFilter, so they can and() further conditions onto it
        // without a null check.
        returnMap.put("qfilter", qFilter != null ? qFilter : QFilter.of("1 = 1"));
        returnMap.put("expression", expression);
        return returnMap;
    }

    /**
     * 获取满足条件的单据信息
     *
     * @param filter
     * @param entity
     * @return
     */
    private Set<Long> getFitBillIds(String filter, String entity, List<Long> billIds) {
        Set<Long> fitTargetIds;

        // A blank condition keeps every id. A new HashSet is returned in both branches, removing
        // duplicate ids from the list.
        if (StringUtils.isNotBlank(filter)) {
            logger.info("处理前idSize()：" + billIds.size());

            CRCondition targetCondition = SerializationUtils.fromJsonString(filter, CRCondition.class);

            ConditionFactory factory = new ConditionFactory();

            factory.init(targetCondition, entity);
            // ConditionFactory evaluates the whole condition, advanced expression included,
            // against the given ids, and the result is the subset treated as fitting.
            fitTargetIds = factory.runCondition(new HashSet<>(billIds));
            logger.info("处理后idSize()：" + fitTargetIds.size());

        } else {
            fitTargetIds = new HashSet<>(billIds);

        }

        return fitTargetIds;
    }

    /**
     * 回写目标单据相关信息
     *
     * @param suspectSet
     * @param writeBackId
     * @param targetEntity
     */
    private void writeBackTargetBillMessage(DynamicObject suspectSet, Set<Long> writeBackId, String targetEntity, String checkStatus) {
        // 回写目标单据的相关消息
        String checkSignField = suspectSet.getString("checksignfield");
        String messageField = suspectSet.getString("messagefield");
        String failMessage = suspectSet.getString("failmessage");

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntity);
        // Metadata supplies the physical table alias and DB route. The configured field keys are
        // translated below to column aliases and table groups.
        String mainTable = mainType.getAlias();
        Map<String, IDataEntityProperty> fields = mainType.getFields();
        String dbRouteKey = mainType.getDBRouteKey();
        // 回写校验字段消息
        if (EmptyUtil.isNoEmpty(checkSignField)) {
            // An unknown checksignfield key is ignored silently. Otherwise the flag column
            // receives checkStatus: "0" from generation, or the confirm status from
            // updateSuspectRepeatInfo.
            IDataEntityProperty checkSignProperty = fields.get(checkSignField);
            if (checkSignProperty != null) {
                String tableGroup = checkSignProperty.getTableGroup();
                checkSignField = checkSignProperty.getAlias();
                updateSourceBillField(dbRouteKey, mainTable, tableGroup, checkSignField, checkStatus, writeBackId);
            }
        }
        // 消息字段
        if (EmptyUtil.isNoEmpty(messageField)) {
            // The message column receives the setting's failmessage. updateSuspectRepeatInfo can
            // pass null to clear it.
            IDataEntityProperty messageProperty = fields.get(messageField);
            if (EmptyUtil.isNoEmpty(messageProperty)) {
                String tableGroup = messageProperty.getTableGroup();
                messageField = messageProperty.getAlias();
                updateSourceBillField(dbRouteKey, mainTable, tableGroup, messageField, failMessage, writeBackId);
            }
        }
    }

    /**
     * 更新单据上的错误信息（涉及去除历史错误信息）
     *
     * @param dbRouteKey
     * @param mainTable
     * @param tableGroup
     * @param field
     * @param value
     * @param writeBackId
     */
    private void updateSourceBillField(String dbRouteKey, String mainTable, String tableGroup, String field, String value, Set<Long> writeBackId) {
        // A property stored in a split table group lives in mainTable_group. For example, main
        // table T with group A gives T_A; otherwise the main table is used.
        String table = tableGroup != null ? mainTable + "_" + tableGroup : mainTable;
        DBRoute dbroute = new DBRoute(dbRouteKey);
        // The value is bound as a parameter and the ids are inlined as a list. Each bill is
        // matched on fid.
        String updateSql = "update " + table + " set " + field + " = ? where fid in (" + TmcBusinessBaseHelper.idListToString(new ArrayList<>(writeBackId)) + ")";
        // requiresNew commits the update in its own transaction, so the write-back does not depend
        // on the caller's transaction outcome.
        try (TXHandle ignored = TX.requiresNew()) {
            DB.execute(dbroute, updateSql, new Object[]{value});
        }
    }

    /**
     * 修改疑似重复信息表确认状态信息
     *
     * @param billIds
     */
    public void updateSuspectRepeatInfo(List<Long> billIds, Map<String, Set<Long>> confirmBills, String confirmStatus) {
        String updateSql = null;
        if (EmptyUtil.isNoEmpty(billIds)) {
            // Status "1" records the current user and time as confirmer. Any other status resets
            // the confirmer to 0 and the date to null. The table t_fcs_suspectbill on route tmc is
            // updated directly, by-passing the entity layer.
            if ("1".equals(confirmStatus)) {
                long currUserId = RequestContext.get().getCurrUserId();
                updateSql = "update t_fcs_suspectbill set fconfirm  = ?, fconfirmer = ?,fconfirmdate = ?  where fid in (" + TmcBusinessBaseHelper.idListToString(billIds) + ")";
                DB.execute(DBRoute.of("tmc"), updateSql, confirmStatus, currUserId, new Date());
            } else {
                updateSql = "update t_fcs_suspectbill set fconfirm  = ?, fconfirmer = 0,fconfirmdate = null where fid in (" + TmcBusinessBaseHelper.idListToString(billIds) + ")";
                DB.execute(DBRoute.of("tmc"), updateSql, confirmStatus);
            }
        }

        // Each key is a target entity number mapped to the bill ids whose flag and message columns
        // must be rewritten.
        for (Map.Entry<String, Set<Long>> entry : confirmBills.entrySet()) {
            String entityNumber = entry.getKey();
            Set<Long> confirmBillIds = entry.getValue();
            // 根据目标单据以及状态加载符合条件的疑似重复设置单据
            QFilter qFilter = new QFilter("destentity.number", "=", entityNumber);
            qFilter.and("status", "=", BillStatusEnum.AUDIT.getValue());

            Map<Object, DynamicObject> suspectSets = TmcDataServiceHelper.loadFromCache("fcs_suspectset",
                    "checksignfield,messagefield,failmessage", qFilter.toArray());
            // Takes the first audited setting that defines a flag or message field. Entities
            // without such a setting get no write-back.
            DynamicObject suspectSet = suspectSets.values().stream()
                    .filter(s -> EmptyUtil.isNoEmpty(s.getString("checksignfield")) || EmptyUtil.isNoEmpty(s.getString("messagefield")))
                    .findFirst().orElse(null);
            if (suspectSet != null) {
                // Status "1" writes the localized confirmation text as the message. Otherwise null
                // clears it, and confirmStatus goes into the flag column.
                String failMessage = "1".equals(confirmStatus) ? ResManager.loadKDString("已落地确认，非重复业务。", "SuspectRepeatServiceImpl_1", "tmc-fcs-mservice", new Object[0]) : null;
                suspectSet.set("failmessage", failMessage);
                writeBackTargetBillMessage(suspectSet, confirmBillIds, entityNumber, confirmStatus);
            }
        }
    }

    private SuspectRepeatLog createRepeatLog(DynamicObject suspectSet) {
        SuspectRepeatLog ctrlLog = new SuspectRepeatLog();
        ctrlLog.setLogType("suspect");
        ctrlLog.setRepeatSet((Long) suspectSet.getPkValue());
        ctrlLog.setTime(System.currentTimeMillis());
        // Ties the log to the current request's trace id for correlation.
        ctrlLog.setTraceId(String.valueOf(RequestContext.get().getTraceId()));

        return ctrlLog;
    }

    private void setSuspectRepeatLogCostTime(SuspectRepeatLog log, long time) {
        // 纳秒转换为毫秒
        long costMs = (System.nanoTime() - time) / 1000 / 1000;
        log.setCostTime(costMs);
    }

    private void setSuspectRepeatLogInfo(SuspectRepeatLog log, DynamicObject suspectSet,
                                         String targetEntity, Long targetId, String targetBillno) {
        List<SuspectRepeatDetail> detailsList = log.getDetailList();
        // The detail list is created on first use, so a log with no results keeps whatever list it
        // started with.
        if (EmptyUtil.isEmpty(detailsList)) {
            detailsList = new ArrayList<>(16);
            log.setDetailList(detailsList);
        }
        // Overwritten on every result row with the setting's failmessage. The catch in
        // suspectRepeatGen later replaces it with a stack trace if an exception follows.
        log.setException(suspectSet.getString("failmessage"));
        SuspectRepeatDetail detail = new SuspectRepeatDetail();
        detail.setDestBillType(targetEntity);
        detail.setDestBillId(targetId);
        detail.setDestNumber(targetBillno);
        detailsList.add(detail);
    }

}
