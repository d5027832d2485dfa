/*
 * Runs duplicate-push and over-amount checks on target bills that are linked to source bills
 * through fcs_payaccess_record link records, and either blocks the operation or records the
 * failures. checkRepeat is the entry point. It calls checkRepeatCtrl, which loads each bill's link
 * records and lock IDs, takes distributed "repeatctrl" mutex locks, and then, for each bill, finds
 * the enabled fcs_checkctrl setting and runs the single-field or link-record duplicate check and
 * the amount-rule check. Failures are written back onto the link records by saveException, either
 * inline or on a thread pool, and may raise KDBizException. The IDs of acquired locks live in a
 * thread-local list that the methods share. The list is copied out to the caller and cleared in
 * checkRepeat's finally block.
 */
package kd.tmc.fcs.mservice.repeat;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.RepeatCheckResultEnum;
import kd.tmc.fcs.common.helper.PayAccessHelper;
import kd.tmc.fcs.mservice.repeat.ctrl.CtrlDataBuilder;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PayAccessRepeatCtrlServiceImpl {

    private static Log logger = LogFactory.getLog(PayAccessRepeatCtrlServiceImpl.class);

    private static final PayLogger payLogger = PayLogger.create(PayAccessRepeatCtrlServiceImpl.class);

    /**
     * Holds the log of the bill being checked right now. It is replaced at the start of each loop
     * pass so that the catch and finally blocks of that pass write to the right bill's log.
     */
    private RepeatCtrlLog repeatLog;

    //当前线程已申请到的分布式锁ID
    private static final ThreadLocal<List<String>> lockIdsThreadLocal = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Returns a copy of the lock IDs this thread acquired. On the success path these locks are not
     * released here, so the returned list is what remains held. destBills must be non-empty
     * because index 0 supplies the entity name.
     */
    public List<String> checkRepeat(DynamicObject[] destBills, String opKey, boolean isWorkFlow) throws InterruptedException {
        logger.info("调用防重控制实现方法");
        boolean isAsyncValid = PayAccessHelper.isAsyncValid();
        boolean isBlackList = PayAccessHelper.isInBlackList(destBills[0].getDynamicObjectType().getName());
        List<RepeatCtrlLog> logList = new ArrayList<>(destBills.length);
        try {
            checkRepeatCtrl(destBills, opKey, isWorkFlow, logList);
            logger.info("调用防重控制结束");
            // The variable is reused here: it becomes true only when async validation is off and
            // the entity is blacklisted. In that case saveException ran inline, so
            // showRepeatResult can read the flags it just saved.
            isAsyncValid = !isAsyncValid && isBlackList;
            if (isAsyncValid) {
                logger.info("调用防重控制异步消息提示方法");
                showRepeatResult(destBills);
            }
            // The copy is taken before the finally block removes the thread-local, so the caller
            // still gets the IDs.
            return new ArrayList<>(lockIdsThreadLocal.get());
        } finally {
            // Logs gathered for the checked bills are flushed even when a check threw.
            if (logList.size() > 0) {
                payLogger.logBatch(logList);
            }
            // Removes the thread-local so a pooled thread does not carry this request's lock IDs
            // into its next task.
            lockIdsThreadLocal.remove();
        }
    }

    /**
     * The pair's left side maps a target bill id to its link records, and its right side lists the
     * lock request IDs. logList receives one log per bill that matched a setting.
     */
    private void checkRepeatCtrl(DynamicObject[] bills, String opKey, boolean isWorkFlow, List<RepeatCtrlLog> logList) throws InterruptedException {
        //获取目标单对应的链路记录及锁ID
        Pair<Map<Long,List<DynamicObject>>,List<String>> pair = PayAccessHelper.getPayAccessRecordByDestBills(bills);
        Map<Long,List<DynamicObject>> payRecordIdList = pair.getLeft();
        // With no link records at all, nothing is locked or checked.
        if (payRecordIdList.size() <= 0) {
            return;
        }
        //目标实体
        String destEntityNumber = bills[0].getDataEntityType().getName();
        boolean isAsyncValid = PayAccessHelper.isAsyncValid();
        boolean isBlackList = PayAccessHelper.isInBlackList(destEntityNumber);
        // IDs that are "0" or empty are dropped so they are never locked.
        List<String> requestIds = pair.getRight().stream().filter(d -> !"0".equals(d) && !EmptyUtil.isEmpty(d)).collect(Collectors.toList());
        //先申请分布式锁 筛选出获取到分布式锁的数据进行防重控制校验
        if (!EmptyUtil.isEmpty(requestIds)) {
            // The result maps each ID to whether its lock was obtained. Only the IDs that were
            // obtained are appended to the thread-local list.
            Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(requestIds, destEntityNumber, "repeatctrl");
            lockIdsThreadLocal.get().addAll(request.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList()));
            logger.info("申请到分布式锁:" + JSON.toJSONString(lockIdsThreadLocal.get()));
            List<String> requestFailIds = request.entrySet().stream().filter(s -> !s.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(requestFailIds)) {
                // Outside a workflow, a partial acquisition is rolled back and fails fast with the
                // failed IDs. Inside a workflow, the code retries instead.
                if (!isWorkFlow) {
                    if (lockIdsThreadLocal.get().size() > 0) {
                        MutexServiceHelper.batchRelease(lockIdsThreadLocal.get(), destEntityNumber, "repeatctrl");
                        logger.info("释放分布式锁:" + JSON.toJSONString(lockIdsThreadLocal.get()));
                    }
                    String failIds = JSON.toJSONString(requestFailIds);
                    logger.info("防重获取不到锁ID：" + failIds);
                    throw new KDBizException(ResManager.loadKDString("获取不到防重互斥锁，请稍后处理，锁ID：“%s”。",
                            "PayAccessRepeatCtrlServiceImpl_1", "tmc-fcs-mservice", failIds));
                } else {
                    // Each round releases everything held, waits 3 seconds and requests the full
                    // ID list again. The rounds repeat with no upper bound until every ID is
                    // obtained.
                    do {
                        logger.info("重试防重获取不到锁ID：" + JSON.toJSONString(requestFailIds));
                        if (lockIdsThreadLocal.get().size() > 0) {
                            MutexServiceHelper.batchRelease(lockIdsThreadLocal.get(), destEntityNumber, "repeatctrl");
                            logger.info("重试释放分布式锁:" + JSON.toJSONString(lockIdsThreadLocal.get()));
                            lockIdsThreadLocal.get().clear();
                        }
                        Thread.sleep(3000L);
                        request = MutexServiceHelper.batchRequestWithLostTime(requestIds, destEntityNumber, "repeatctrl");
                        lockIdsThreadLocal.get().addAll(request.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList()));
                        logger.info("重试申请到分布式锁:" + JSON.toJSONString(lockIdsThreadLocal.get()));
                        requestFailIds = request.entrySet().stream().filter(s -> !s.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
                    } while (!EmptyUtil.isEmpty(requestFailIds));
                }
            }
        }
        //开始防重控制校验逻辑
        for (DynamicObject bill : bills) {
            // Start time for this bill's cost, which the finally block turns into milliseconds.
            long time = System.nanoTime();
            try {
                // Creates a fresh log for each bill; its fields are filled only once a setting is
                // found.
                repeatLog = createRepeatLog(bill);
                // Looks up the bill's link records by its id. A bill with no entry only gets an
                // info message and no checks.
                List<DynamicObject> payRecordList = payRecordIdList.get(bill.getLong("id"));
                if(payRecordList != null && payRecordList.size() > 0){
                    //源单实体
                    String srcEntityNumber = payRecordList.get(0).getString("srcentity");
                    //查询条件
                    QFilter qFilter = new QFilter("ctrlentity", "=", destEntityNumber);
                    // For "custom" link records the setting is matched on customsign instead of
                    // srcentity.
                    boolean isCustom = "custom".equals(payRecordList.get(0).getString("newway"));
                    if (isCustom) {
                        qFilter.and("customsign", "=", srcEntityNumber);
                    } else {
                        qFilter.and("srcentity", "=", srcEntityNumber);
                    }
                    qFilter.and("enable", "=", "1");
                    // Loads the single enabled setting for this target entity and source.
                    DynamicObject repeatSet = TmcDataServiceHelper.loadSingleFromCache("fcs_checkctrl", new QFilter[]{qFilter});
                    //当存在对应的防重设置
                    if (EmptyUtil.isNoEmpty(repeatSet)) {
                        logger.info("查到防重设置：" + repeatSet.getString("number"));
                        String srcBillPkId = payRecordList.get(0).getString("srcbillpkid");
                        setRepeatSetLog(repeatLog,repeatSet,srcEntityNumber,destEntityNumber,srcBillPkId,bill.getLong("id"));
                        //重控操作、超控操作
                        Set<String> opRepeatSet = Arrays.stream(repeatSet.getString("repeatop").replaceFirst(",", "").split(",")).collect(Collectors.toSet());
                        Set<String> opCtrlSet = Arrays.stream(repeatSet.getString("ctrlamtop").replaceFirst(",", "")
                                .split(",")).collect(Collectors.toSet());
                        //防重校验结果
                        List<DynamicObject> repeatPayRecords = new ArrayList<>();
                        // The duplicate check runs only if the setting enables it and lists the
                        // current opKey.
                        if (repeatSet.getBoolean("isrepeat") && opRepeatSet.contains(opKey)) {
                            logger.info("调用重推校验逻辑");
                            //是否根据链路记录进行校验
                            boolean isRepeatByRecord = repeatSet.getBoolean("isbyrecord");
                            QFilter filter = getCtrlEntityFilter(repeatSet);
                            // When isbyrecord is off, the check compares the stored source-id
                            // field on the control entity. Otherwise it compares other link
                            // records that share the same source bill.
                            if (!isRepeatByRecord) {
                                repeatPayRecords = checkRepeatCtrlBySingleField(bill, payRecordList, repeatSet, filter);
                            } else {
                                repeatPayRecords = checkRepeatCtrlByPayRecord(bill, payRecordList, repeatSet, filter);
                            }
                        }
                        // Starts as TRUE so that a setting without the amount check counts as
                        // passing.
                        Boolean isMatchCtrlRule = Boolean.TRUE;
                        if (repeatSet.getBoolean("isctrlamt") && opCtrlSet.contains(opKey)) {
                            logger.info("调用超额校验逻辑");
                            // The amount check is only run when the setting enables it and lists
                            // the current opKey.
                            isMatchCtrlRule = new CtrlDataBuilder(bill, repeatSet).isMatchCtrlRule();
                        }
                        // When async validation is on, the update message for all of the bill's
                        // link records is published before the result below is known.
                        if (isAsyncValid) {
                            //通过MQ消息更新链路记录
                            List<Long> recordId = payRecordList.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                            updateRecordSuccess(recordId);
                        }

                        //汇总校验结果
                        String message = "";
                        Set<Long> repeatRecordIds = new HashSet<>();
                        Set<Long> ctrlAmtRecordIds = new HashSet<>();
                        // If both checks fail, the messages are joined with "；", as in
                        // "repeatmessage；ctrlmessage". The log result ends as EXCESS because that
                        // value is set last.
                        if (EmptyUtil.isNoEmpty(repeatPayRecords)) {
                            message = repeatSet.getString("repeatmessage");
                            repeatLog.setCheckresult(RepeatCheckResultEnum.REPEAT.getValue());
                            repeatRecordIds = repeatPayRecords.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                        }
                        if (!isMatchCtrlRule) {
                            message += (EmptyUtil.isNoEmpty(message) ? "；" : "") + repeatSet.getString("ctrlmessage");
                            repeatLog.setCheckresult(RepeatCheckResultEnum.EXCESS.getValue());
                            // An amount failure flags every link record of the bill, while a
                            // duplicate flags only the records the check returned.
                            ctrlAmtRecordIds = payRecordList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                        }
                        // With async validation, the failures are saved in the background and the
                        // method throws at once. With a blacklisted entity, they are saved inline
                        // without throwing so that showRepeatResult can report them later.
                        // Otherwise they are saved in the background and the operation continues.
                        if (EmptyUtil.isNoEmpty(repeatRecordIds) || EmptyUtil.isNoEmpty(ctrlAmtRecordIds)) {
                            if (isAsyncValid) {
                                // Copies into effectively final locals so the lambda can capture
                                // them.
                                Set<Long> finalRepeatRecordIds = repeatRecordIds;
                                Set<Long> finalCtrlAmtRecordIds = ctrlAmtRecordIds;
                                String finalMessage = dealFinalMessage(bill, message, payRecordList.get(0));
                                ThreadPools.executeOnceIncludeRequestContext("saveException", () -> {
                                    saveException(finalRepeatRecordIds, finalCtrlAmtRecordIds, finalMessage);
                                });
                                throw new KDBizException(TmcErrorCode.COMMON, finalMessage);
                            } else if (isBlackList) {
                                String finalMessage = dealFinalMessage(bill, message, payRecordList.get(0));
                                saveException(repeatRecordIds, ctrlAmtRecordIds, finalMessage);
                            } else {
                                Set<Long> finalRepeatRecordIds = repeatRecordIds;
                                Set<Long> finalCtrlAmtRecordIds = ctrlAmtRecordIds;
                                String finalMessage = dealFinalMessage(bill, message, payRecordList.get(0));
                                ThreadPools.executeOnceIncludeRequestContext("saveException", () -> {
                                    saveException(finalRepeatRecordIds, finalCtrlAmtRecordIds, finalMessage);
                                });
                            }
                        }
                    }
                } else {
                    String message = ResManager.loadKDString("没有查到链路信息。", "PayAccessRepeatCtrlServiceImpl_0", "tmc-fcs-mservice");
                    logger.info(message);
                }
            } catch (Exception e) {
                // Any other exception is only recorded on the log and swallowed, so the next bill
                // is still checked. A KDBizException releases every held lock and is rethrown,
                // which stops the loop.
                String exceptionStr = ExceptionUtils.getExceptionStackTraceMessage(e);
                repeatLog.setException(exceptionStr);
                if (e instanceof KDBizException) {
                    if (lockIdsThreadLocal.get().size() > 0) {
                        MutexServiceHelper.batchRelease(lockIdsThreadLocal.get(), destEntityNumber, "repeatctrl");
                        logger.info("释放分布式锁:" + JSON.toJSONString(lockIdsThreadLocal.get()));
                    }
                    throw e;
                }
            } finally {
                // Converts nanoseconds to milliseconds; for example, 2,500,000 ns becomes 2 ms.
                long costMs = (System.nanoTime() - time) / 1000 / 1000;
                repeatLog.setCostTime(costMs);
                // Only bills that matched a setting are logged, since the repeat set is filled by
                // setRepeatSetLog alone.
                if (EmptyUtil.isNoEmpty(repeatLog.getRepeatset())) {
                    logList.add(repeatLog);
                }
            }
        }
    }

    /**
     * Appends the source and target bill numbers to the message. On any exception, it logs the
     * error and returns the message unchanged.
     */
    private String dealFinalMessage(DynamicObject bill, String message,DynamicObject payrecord) {
        String finalMessage = message;
        try {
            boolean isCustom = "custom".equals(payrecord.getString("newway"));
            //只有非自定义的才拼源单编号
            String destNo = "";
            String srcNo = "";
            // The target number comes from billno for bill types or from number for basedata
            // types. Otherwise it stays empty.
            if (bill.getDataEntityType() instanceof BillEntityType && bill.containsProperty("billno")) {
                destNo = bill.getString("billno");
            } else if (bill.getDataEntityType() instanceof BasedataEntityType && bill.containsProperty("number")) {
                destNo = bill.getString("number");
            }
            // The source number is looked up only for non-custom link records.
            if (!isCustom) {
                String srcEntity = payrecord.getString("srcentity");
                MainEntityType srcEntityType = null;
                // An unknown source entity is ignored, which leaves srcNo empty.
                try {
                    srcEntityType = MetadataServiceHelper.getDataEntityType(srcEntity);
                } catch (Exception ee) {
                }
                if (srcEntityType != null) {
                    // A non-numeric srcbillpkid throws here, and the outer catch then returns the
                    // plain message.
                    Long srcBillId = Long.valueOf(payrecord.getString("srcbillpkid"));
                    if (srcEntityType instanceof BillEntityType && srcEntityType.getAllFields().containsKey("billno")) {
                        DynamicObject srcData = QueryServiceHelper.queryOne(srcEntity, "billno", new QFilter[]{new QFilter("id", "=", srcBillId)});
                        srcNo = srcData.getString("billno");
                    } else if (srcEntityType instanceof BasedataEntityType && srcEntityType.getAllFields().containsKey("number")) {
                        DynamicObject srcData = QueryServiceHelper.queryOne(srcEntity, "number", new QFilter[]{new QFilter("id", "=", srcBillId)});
                        srcNo = srcData.getString("number");
                    }
                }
            }
            // Picks one of three formats by which numbers were found. If neither number was found,
            // the message is returned as is.
            if (EmptyUtil.isNoEmpty(srcNo)) {
                if (EmptyUtil.isNoEmpty(destNo)) {
                    finalMessage = ResManager.loadKDString("%1$s：源单编号%2$s，目标单编号%3$s。", "FCS-E-036738", "tmc-fcs-mservice", message, srcNo, destNo);
                } else {
                    finalMessage = ResManager.loadKDString("%1$s：源单编号%2$s。", "FCS-E-615868", "tmc-fcs-mservice", message, srcNo);

                }
            } else {
                if (EmptyUtil.isNoEmpty(destNo)) {
                    finalMessage = ResManager.loadKDString("%1$s：目标单编号%2$s。", "FCS-E-755788", "tmc-fcs-mservice", message, destNo);
                }
            }
            return finalMessage;
        } catch (Exception e){
            logger.error("提示语处理异常",e);
        }
        return finalMessage;
    }

    /**
     * Publishes one message of type update_payaccess_record carrying the JSON list of record ids.
     * Failures are logged and swallowed, and the publisher is always closed.
     */
    private void updateRecordSuccess(List<Long> recordId) {
        //发送MQ消息更新链路记录
        MessagePublisher pub = null;
        try {
            pub = MQFactory.get().createSimplePublisher("tmc", "fcs.checkrepeat");
            Map<String, Object> msgParamMap = new HashMap<>();
            msgParamMap.put("type", "update_payaccess_record");
            msgParamMap.put("data", SerializationUtils.toJsonString(recordId));
            pub.publish(msgParamMap);
        } catch (Exception e) {
            logger.error(e);
            return;
        } finally {
            if(pub != null) {
                pub.close();
            }
        }
    }

    private RepeatCtrlLog createRepeatLog(DynamicObject destBill) {
        //初始化防重日志数据
        RepeatCtrlLog ctrlLog = new RepeatCtrlLog();
        // The log is keyed by the target bill id; setRepeatSetLog compares against this id later.
        ctrlLog.setDestBillId(destBill.getLong("id"));
        ctrlLog.setLogType("repeatctrl");
        ctrlLog.setTime(System.currentTimeMillis());
        ctrlLog.setTraceId(String.valueOf(RequestContext.get().getTraceId()));
        return ctrlLog;
    }

    /**
     * Fills the log only when it belongs to the given target bill. In this class it is always
     * called with the id the log was created from.
     */
    private void setRepeatSetLog(RepeatCtrlLog ctrlLog,DynamicObject repeatSet, String srcEntityNumber, String destEntityNumber, Object srcBillPkId, Long destBillPkId) {
        if (ctrlLog.getDestBillId().compareTo(destBillPkId) == 0) {
            ctrlLog.setRepeatset(repeatSet.getLong("id"));
            ctrlLog.setSourceBillType(srcEntityNumber);
            ctrlLog.setDestBillType(destEntityNumber);
            // The source bill id is stored only when it is not empty.
            if(EmptyUtil.isNoEmpty(srcBillPkId)){
                ctrlLog.setSourceBillId(srcBillPkId.toString());
            }
        }
    }

    /**
     * Builds an "in" filter whose values match the field's type. "String" fields get strings, and
     * every other type gets longs, where a non-numeric value throws NumberFormatException.
     */
    private QFilter getFilterByDataType(String srcSingleField,Set<Object> srcId,String dataType){
        QFilter filter;
        if("String".equals(dataType)){
            filter = new QFilter(srcSingleField, "in", srcId.stream().map(Object::toString).collect(Collectors.toList()));
        } else {
            filter = new QFilter(srcSingleField, "in", srcId.stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toList()));
        }
        return filter;
    }

    /**
     * 构造控制实体单据过滤条件
     */
    private QFilter getCtrlEntityFilter(DynamicObject repeatSet){
        // filter_tag holds a serialized FilterCondition. It is rebuilt against the control
        // entity's metadata to limit which of that entity's bills count in a duplicate check.
        String filter_tag = repeatSet.getString("filter_tag");
        FilterCondition filter = SerializationUtils.fromJsonString(filter_tag, FilterCondition.class);
        String ctrlentity = repeatSet.getDynamicObject("ctrlentity").getString("number");
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(ctrlentity);
        FilterBuilder fb = new FilterBuilder(dataType, filter, true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }

    /**
     * Reports the link records as duplicates when another bill or entry of the control entity
     * holds the same source-id value. It returns an empty list when there is no duplicate.
     */
    private List<DynamicObject> checkRepeatCtrlBySingleField(DynamicObject bill, List<DynamicObject> payRecordList, DynamicObject repeatSet, QFilter filter){
        logger.info("目标单有存源单唯一值字段校验逻辑");
        String srcBillIdField = repeatSet.getString("srcbillidfield");
        String ctrlEntity = repeatSet.getDynamicObject("ctrlentity").getString("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(ctrlEntity);
        // The simple class name of the field's property type decides the value type later used in
        // getFilterByDataType.
        String dataType = mainType.getAllFields().get(srcBillIdField).getPropertyType().getSimpleName();
        IDataEntityProperty property = mainType.findProperty(srcBillIdField);
        // A field inside an entry is checked row by row. A header field is checked once for the
        // whole bill.
        if (property.getParent() instanceof EntryType) {
            String entryName = property.getParent().getName();
            String destEntryId = entryName + ".id";
            String srcEntryIdField  = entryName + "." + srcBillIdField;
            //分录支持校验
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
            // Maps each of this bill's entry ids to its source value. Collectors.toMap throws on a
            // duplicate key.
            Map<Long,Object> entryMap = entrys.stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r.get(srcBillIdField)));
            // Blank and "0" values are skipped. When none remain, there is nothing to compare.
            Set<Object> srcBillIds = entryMap.values().stream().filter(v -> EmptyUtil.isNoEmpty(v) && !"0".equals(v.toString())).collect(Collectors.toSet());
            if(srcBillIds.isEmpty()){
                return new ArrayList<>(10);
            }
            // Without a setting filter, "1 = 1" acts as a neutral base for the and().
            QFilter qFilter = filter != null ? filter : QFilter.of("1 = 1");
            qFilter = qFilter.and(getFilterByDataType(srcEntryIdField, srcBillIds, dataType));
            QFilter[] filterArr = qFilter.toArray();
            DynamicObjectCollection bills = QueryServiceHelper.query(ctrlEntity, destEntryId + "," + srcEntryIdField, filterArr);
            //已存在相同的源单唯一值字段的单据 和本单本行的源单唯一字段值字段不等 且存在源单id 则判断为重复
            List<DynamicObject> findData = bills.stream().filter(v -> !entryMap.containsKey(v.getLong(destEntryId)) &&
                    !"0".equals(v.getString(srcEntryIdField)) && EmptyUtil.isNoEmpty(v.getString(srcEntryIdField))).collect(Collectors.toList());
            // A row counts as a duplicate only when its entry id is not one of this bill's own
            // entries and its value is neither blank nor "0".
            boolean isRepeat = findData.size() > 0;
            logger.info("是否重复：" + isRepeat);
            if (isRepeat) {
                //重复则返回存在重复分录对应的防重链路（防重链路按源单一条一条找的）
                List<DynamicObject> repeatPayRecords = payRecordList
                        .stream().filter(r -> entryMap.containsKey(r.getLong("destbillid"))).collect(Collectors.toList());
                if (repeatPayRecords.size() > 0) {
                    return repeatPayRecords;
                }
                return payRecordList;
            }
        } else {
            Long billId = bill.getLong("id");
            // The bill lacks the field, so there is no duplicate to find.
            if (!bill.containsProperty(srcBillIdField)) {
                return new ArrayList<>(10);
            }
            Object srcBillIdValue = bill.get(srcBillIdField);
            if (EmptyUtil.isEmpty(srcBillIdValue) || "0".equals(srcBillIdValue.toString())) {
                return new ArrayList<>(10);
            }
            Set<Object> srcBillId = new HashSet<>(4);
            srcBillId.add(srcBillIdValue);
            //查询条件
            QFilter qFilter = filter != null ? filter : QFilter.of("1 = 1");
            qFilter = qFilter.and(getFilterByDataType(srcBillIdField, srcBillId, dataType));
            QFilter[] filterArr = qFilter.toArray();
            //存在相同的源单唯一值字段的单据 和本单的源单唯一字段值字段不相等 且存在源单id 则判断为重复。
            DynamicObjectCollection bills = QueryServiceHelper.query(ctrlEntity, srcBillIdField + ",id", filterArr);
            // Any other bill with the same non-blank, non-"0" value makes this bill a duplicate.
            boolean isRepeat = bills.stream().anyMatch(v -> !billId.equals(v.getLong("id")) &&
                    !"0".equals(v.getString(srcBillIdField)) && EmptyUtil.isNoEmpty(v.getString(srcBillIdField)));
            logger.info("是否重复：" + isRepeat);
            if (isRepeat) {
                return payRecordList;
            }
        }
        return new ArrayList<>(10);
    }

    /**
     * Finds other link records with the same srcbillid and asks whether their target bills or
     * entries still exist in the control entity under the setting filter. The first record's
     * destidprop decides between header and entry mode.
     */
    private List<DynamicObject> checkRepeatCtrlByPayRecord(DynamicObject destBill, List<DynamicObject> payRecordList, DynamicObject repeatSet, QFilter filter) {
        logger.info("通过支付链路判重逻辑");
        DynamicObject firstPayRecord = payRecordList.get(0);
        String destIdProp = firstPayRecord.getString("destidprop");
        String ctrlEntity = repeatSet.getDynamicObject("ctrlentity").getString("number");
        List<DynamicObject> repeatPayRecords = new ArrayList<>();
        if ("head".equals(destIdProp)) {
            // In header mode destbillid is a bill id, and only the first record stands for the
            // bill.
            Long thisBillId = firstPayRecord.getLong("destbillid");
            String srcBillId = firstPayRecord.getString("srcbillid");
            Map<Object, DynamicObject> payRecordsBySrcBillId = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record",
                    "id,destbillid", new QFilter[]{new QFilter("srcbillid", "=", srcBillId)});
            List<Long> destIdList = new ArrayList<>();
            payRecordsBySrcBillId.forEach((key, record) -> {
                Long id = record.getLong("destbillid");
                if (!id.equals(thisBillId))
                    destIdList.add(id);
            });

            // No other target shares the source, so there is no duplicate.
            if (EmptyUtil.isEmpty(destIdList))
                return repeatPayRecords;
            //如果多个目标单存在同一个源单，都是整单类型则算重复
            QFilter qFilter = new QFilter("id", "in", destIdList);
            if(EmptyUtil.isNoEmpty(filter)){
                qFilter = qFilter.and(filter);
            }
            // In header mode only the first link record is flagged when a duplicate exists.
            boolean isRepeat = TmcDataServiceHelper.exists(ctrlEntity, qFilter.toArray());
            logger.info("是否重复：" + isRepeat);
            if (isRepeat) {
                repeatPayRecords.add(firstPayRecord);
            }
        } else if ("entry".equals(destIdProp)) {
            // In entry mode destbillid holds an entry id, so the match is made against the entry's
            // id field.
            String destEntryId = firstPayRecord.getString("destentryprop") + ".id";
            //如果多个目标单存在同一个源单,都是分录类型
            for (DynamicObject payRecord : payRecordList) {
                Long thisEntryId = payRecord.getLong("destbillid");
                String srcBillId = payRecord.getString("srcbillid");
                Map<Object, DynamicObject> payRecordsBySrcBillId = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record",
                        "id,destbillid", new QFilter[]{new QFilter("srcbillid", "=", srcBillId)});
                List<Long> destIdList = new ArrayList<>();
                payRecordsBySrcBillId.forEach((key, record) -> {
                    Long id = record.getLong("destbillid");
                    if (!id.equals(thisEntryId))
                        destIdList.add(id);
                });

                // A record whose source is used by no other target is skipped.
                if (EmptyUtil.isEmpty(destIdList))
                    continue;
                QFilter qFilter = new QFilter(destEntryId, "in", destIdList);
                if(EmptyUtil.isNoEmpty(filter)){
                    qFilter = qFilter.and(filter);
                }
                // Each link record is checked on its own, so only the entries that duplicate are
                // returned.
                boolean isRepeat = TmcDataServiceHelper.exists(ctrlEntity, qFilter.toArray());
                logger.info("是否重复：" + isRepeat);
                if (isRepeat) {
                    repeatPayRecords.add(payRecord);
                }
            }
        }

        return repeatPayRecords;
    }

    /**
     * Flags the given link records and prepends the message to any error message already on them.
     */
    private void saveException(Set<Long> repeatRecordIds, Set<Long> ctrlAmtRecordIds, String message) {
        Set<Long> ids = new HashSet<>();
        ids.addAll(repeatRecordIds);
        ids.addAll(ctrlAmtRecordIds);
        DynamicObject[] payRecords = TmcDataServiceHelper.load("fcs_payaccess_record",
                "isrepeatresult,isexcessresult,errormessage,success", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject one : payRecords) {
            if (repeatRecordIds.contains(one.getLong("id"))) {
                // A record in both sets gets both flags.
                one.set("isrepeatresult", "1");
            }
            if (ctrlAmtRecordIds.contains(one.getLong("id"))) {
                one.set("isexcessresult", "1");
            }
            String initMessage = one.getString("errormessage");
            if (EmptyUtil.isEmpty(initMessage)) {
                one.set("errormessage", message);
            } else {
                // A combined message is cut to 255 characters. For example, 200 + 2 + 100 = 302
                // characters is cut to 255. A first message is stored as is.
                String errormessage = message + "; " + initMessage;
                one.set("errormessage", errormessage.substring(0, Math.min(255, errormessage.length())));
            }
        }
        // Saves all the changed records in one call.
        SaveServiceHelper.save(payRecords);
    }

    /**
     * 查询全链路中防重或超额校验失败的记录并提示结果
     */
    private void showRepeatResult(DynamicObject[] destBill) {
        //查询防重链路id信息，获取最终结果
        Set<Object> ids = Arrays.stream(destBill).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter filter = new QFilter("destbillpkid", "in", ids);
        // Reads the full-link ids of those link records; the records' errormessage is not used.
        Map<Object, DynamicObject> records = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record", "fulllinkid,errormessage", filter.toArray());
        Set<String> fullLinkIds = records.values().stream().map(v -> v.getString("fulllinkid")).collect(Collectors.toSet());
        // Joining with commas and splitting again flattens full-link values that themselves hold
        // comma lists. For example, {"11,12","13"} becomes [11, 12, 13] as Long values.
        List<Long> fullLinkLongIds = Arrays.asList((Long[]) ConvertUtils.convert(String.join(",", fullLinkIds).split(","), Long.class));
        filter = new QFilter("destbillid", "in", fullLinkLongIds);
        QFilter filterR = new QFilter("isrepeatresult", "=", true);
        filterR = filterR.or(new QFilter("isexcessresult", "=", true));
        // Matches records in those full links that carry either the repeat flag or the excess
        // flag.
        filter = filter.and(filterR);
        Map<Object, DynamicObject> fullLinkRecords = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record",
                "id,fulllinkid,errormessage,success", filter.toArray());
        if(fullLinkRecords.size() > 0){
            StringBuilder builder = new StringBuilder();
            // Each failed record's message goes on its own line.
            for (DynamicObject record : fullLinkRecords.values()) {
                String message = record.getString("errormessage");
                if(builder.length() > 0) {
                    builder.append("\n").append(message);
                } else {
                    builder.append(message);
                }
            }
            //通过MQ消息更新校验失败的链路记录
            List<Long> recordList = fullLinkRecords.values().stream().map(s -> s.getLong("id")).collect(Collectors.toList());
            // Publishes an update for the failed records, releases this thread's locks and then
            // throws the combined message.
            updateRecordSuccess(recordList);
            if (lockIdsThreadLocal.get()!= null && lockIdsThreadLocal.get().size() > 0) {
                String destEntityNumber = destBill[0].getDataEntityType().getName();
                MutexServiceHelper.batchRelease(lockIdsThreadLocal.get(), destEntityNumber, "repeatctrl");
                logger.info("异步释放分布式锁:" + JSON.toJSONString(lockIdsThreadLocal.get()));
            }
            throw new KDBizException(TmcErrorCode.COMMON, builder.toString());
        }
    }

}
