/*
 * Runs one configured business operation of a schedule scheme over batches of bill ids and records
 * progress and logs for it. execute() brackets the subclass's doExecute() between a start step,
 * which inserts an operation summary log and keeps its id, and an end step, which updates that
 * row. Subclasses call startExecOperation once per batch. It invokes invokeOperation, sorts the
 * ids into successes and failures from the OperationResult, adds the counts to the shared
 * ScheduleProposalExecInfo, writes that object to cache and inserts detail logs.
 * getExceDataCollectionFilter builds the filters for choosing data, with filterTransformation
 * turning dotted basedata paths into id lists.
 */
package kd.tmc.fcs.mservice.scheduletask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.mservice.scheduletask.dao.FormDesignDao;
import kd.tmc.fcs.mservice.scheduletask.dao.ScheduleSchemaExecLogDao;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleExceOperInfo;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleProposalExecInfo;
import kd.tmc.fcs.mservice.scheduletask.util.ScheduleExecuteUtil;

/**
 * 抽象任务调度方案执行任务逻辑
 */
public abstract class AbstractScheduleExecute implements IScheduleExceutor, IScheduleExecuteLog {

    protected static final Log logger = LogFactory.getLog(AbstractScheduleExecute.class.getName());

    /**
     * Shared execution state: scheme exec info, summary log id, start date, target list and trace
     * id; every method here reads and mutates the exec info held in it.
     */
    protected ScheduleExecuteContext ctx;

    /**
     * Copied once at construction; the batch detail logs use this copy, while execOperEndLog reads
     * the trace id from ctx again.
     */
    protected String traceId;

    public AbstractScheduleExecute(ScheduleExecuteContext ctx){
        this.ctx = ctx;
        this.traceId = ctx.getTraceId();
    }
    /**
     * 回写执行过程信息
     */
    @Override
    public void execute() {
        // Must run first, because it stores the operation log id that execOperEndLog later
        // updates.
        this.execOperStarLog();
        // Also run when doExecute throws, so the summary row gets its final status and the cached
        // in-progress flag is cleared; the exception still reaches the caller.
        try {
            doExecute();
        } finally {
            this.execOperEndLog();
        }
    }

    protected abstract void doExecute();

    /**
     * 操作开始日志登记
     */
    @Override
    public void execOperStarLog() {
        ScheduleProposalExecInfo schemeExecInfo = ctx.getSchemeExecInfo();
        // The in-progress flag and the new operation log id are published together by the cache
        // write at the end of this method.
        schemeExecInfo.setProgress(true);

        ScheduleExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
        String operName = FormDesignDao.getOperationName(exceOperInfo.getBussiness(),exceOperInfo.getOper());
        exceOperInfo.setOperName(operName);
        //登记操作汇总日志
        long operSumLogId = ScheduleSchemaExecLogDao.insertOperSumLog(exceOperInfo.getSchemaId(), ctx.getSumLogId(), ctx.getExecstartdate(), exceOperInfo,0,"");
        exceOperInfo.setOperLogId(operSumLogId);
        ScheduleProposalExecInfo.execInfoWriteCache(schemeExecInfo);
    }

    /**
     * 操作结束日志登记
     */
    @Override
    public void execOperEndLog() {
        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        ScheduleProposalExecInfo schemeExecInfo = ctx.getSchemeExecInfo();
        schemeExecInfo.setOperTCC();
        ScheduleProposalExecInfo.execInfoWriteCache(schemeExecInfo);
        // Final status, finish time, details and the three counters taken from exceOperInfo are
        // written over the row created at start.
        ScheduleSchemaExecLogDao.update2OperSumLog(exceOperInfo.getOperLogId(), exceOperInfo.getExecuteStatus().getStatus(), new Date(), exceOperInfo.getExecDetails(), exceOperInfo.getOperRTC(), exceOperInfo.getOperRTSC(), exceOperInfo.getOperRTFC());
        if (exceOperInfo.getOperRTC() == 0) {
            //应执行数为0时，在新事务中直接插入一条明细日志
            try(TXHandle handle = TX.requiresNew()){
                try {
                    DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("fcs_scheduledetailnew_log");
                    // The row is recorded as FAIL with a count of 0 and carries the operation's
                    // exec details.
                    ScheduleSchemaExecLogDao.createExeLog(schemeExecInfo.getExceOperInfo(), new Date(), logObj, null,
                            ScheduleExecuteStatus.FAIL.getStatus(), 0, exceOperInfo.getExecDetails(),ctx.getTraceId());
                    LogORM.create().insert(Collections.singletonList(logObj));
                } catch (Exception e) {
                    handle.markRollback();
                    logger.error("任务调度后台事务日志，执行成功的单据，插入日志数据发生报错:" + e);
                }
            }
        }
    }

    /**
     * An empty result means no restriction. The scheme's data filter is added after dotted-path
     * conversion, and a main-org "in" filter only when the entity defines a main org and the
     * target list is non-empty.
     */
    protected List<QFilter> getExceDataCollectionFilter() {
        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());
        List<QFilter> dataFilter = new ArrayList<>(16);
        QFilter datafilter = exceOperInfo.getDatafilter();
        if (datafilter != null) {
            QFilter[] filters = filterTransformation(datafilter, type);
            dataFilter.addAll(Arrays.asList(filters));
        }
        String mainOrgField = type.getMainOrg();
        if (StringUtils.isNotEmpty(mainOrgField) && !ctx.getTargetInfoList().isEmpty()) {
            dataFilter.add(new QFilter(mainOrgField, "in", ctx.getTargetInfoList()));
        }
        return dataFilter;
    }


    /**
     * 执行单据操作
     *
     * @param scheduleSchemaId
     * @param count
     * @param execstartdate
     * @param errorMessage
     * @param processObj
     * @param isVoucher
     */
    public ScheduleExecuteStatus startExecOperation(long scheduleSchemaId, int count, Date execstartdate, StringBuffer errorMessage, List<Long> processObj, boolean isVoucher) {
        // Any exception becomes FAIL, with the exception text and ';' appended to errorMessage;
        // STOP and SUCCESS from the inner call pass through unchanged.
        try {
            return exceOperAndExceLog(scheduleSchemaId, execstartdate, count, processObj.toArray(), isVoucher);
        } catch (Exception e) {
            errorMessage.append(e).append(';');
            logger.error("scheduleSchemaId:" + scheduleSchemaId + "执行单据操作发生错误:", e);
        }
        return ScheduleExecuteStatus.FAIL;
    }

    /**
     * 执行操作和日志
     *
     * @param scheduleSchemaId 方案id
     * @param execstartdate    执行日期
     * @param count            当前执行的批次
     * @param objs             待处理数据id
     * @param isVoucher        是否为凭证生成
     */
    private ScheduleExecuteStatus exceOperAndExceLog(Long scheduleSchemaId, Date execstartdate, int count, Object[] objs, boolean isVoucher) {
        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        OperationResult rtn;
        // Checked before invoking, so a stopped scheme returns STOP without logs or count changes
        // for this batch.
        if (ScheduleExecuteUtil.isStopExcute(ctx.getSchemeExecInfo())) {
            return ScheduleExecuteStatus.STOP;
        }
        try {
            OperateOption option = OperateOption.create();
            JSONObject params = exceOperInfo.getParams();
            if (params != null) {
                // Every parameter is passed as a string variable; a null value becomes the empty
                // string.
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    option.setVariableValue(key, value == null ? "" : value.toString());
                }
            }
            logger.info(String.format("进行单据操作调用，scheduleSchemaId：%d bill:%s  oper:%s curbatch:%s", scheduleSchemaId, exceOperInfo.getBussiness(), exceOperInfo.getOper(), objs.length));
            long startTime = System.currentTimeMillis();
            rtn = invokeOperation(objs, option);
            long endTime = System.currentTimeMillis();
            long costMs = endTime - startTime;
            logger.info(String.format("单据操作调用耗时：%dms，scheduleSchemaId：%d", costMs, scheduleSchemaId));
            logger.info("单据操作调用结果：scheduleSchemaId：{}，rtn：{}", scheduleSchemaId, rtn.toString());
        } catch (Exception e) {
            // The whole batch is logged as failed with the stack trace and counted as 0 successes
            // and all failures, then rethrown so startExecOperation returns FAIL.
            logger.error("任务调度单据操作调用报错：" + e);
            exceOperInfo.setExecDetails(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Only the first batch (count 0) carries the execution start date; later batches pass
            // null.
            ScheduleSchemaExecLogDao.batchInsertExceLog(exceOperInfo, count == 0 ? execstartdate : null, objs, ScheduleExecuteStatus.FAIL.getStatus(), ExceptionUtils.getExceptionStackTraceMessage(e),traceId);
            batchUpdateCache(0, objs.length);
            throw e;
        }
        // 映射操作及校验返回的错误信息
        Map<Object, String> errorMap = new HashMap<>();
        // Keys are the pk objects exactly as the result reports them; several messages for one pk
        // are joined by ';'.
        billPKErrorMapping(errorMap, rtn.getAllErrorOrValidateInfo());
        if (!errorMap.isEmpty()) {
            logger.info("任务调度方案调用明细记录日志处理: scheduleSchemaId：{}，errorMap：{}", scheduleSchemaId, errorMap);
        }
        List<Object> successPkIds = rtn.getSuccessPkIds();
        List<Object> errorObjs = new ArrayList<>(errorMap.keySet());
        Set<String> successPkIdStr = successPkIds.stream().map(String::valueOf).collect(Collectors.toSet());
        logger.info("单据操作调用结果：scheduleSchemaId：{}，successPkIdStr：{}，" +
                " errorMap：{}，objs：{}", scheduleSchemaId, successPkIdStr, errorMap, JSON.toJSONString(objs));
        Set<String> errorObjsStr = errorObjs.stream().map(String::valueOf).collect(Collectors.toSet());
        // 凭证生成时若存在主键为"0"的错误信息，则所有数据都记为失败
        if (isVoucher && errorMap.get("0") != null) {
            successPkIds.clear();
            successPkIdStr.clear();
            errorObjs = new ArrayList<>(objs.length);
            for (Object objId : objs) {
                errorObjs.add(objId);
                String errorMsg = errorMap.get("0");
                errorMap.put(Long.valueOf(objId.toString()), errorMsg);
            }
        } else {
            for (Object objId : objs) {
                if (Objects.nonNull(objId)) {
                    String objIdStr = String.valueOf(objId);
                    String error = errorMap.get(objId);
                    if (!StringUtils.isNull(error)) {
                        // An id that has a mapped error is dropped from the successes even if the
                        // operation also reported it as successful.
                        successPkIds.remove(objId);
                        successPkIdStr.remove(objIdStr);
                    }
                    AtomicBoolean isSuccess = new AtomicBoolean(false);
                    // Whole ids are compared: input 12 is not treated as succeeded because "112"
                    // succeeded.
                    successPkIdStr.forEach(o -> {
                        if (o.equals(objIdStr)) {
                            isSuccess.set(true);
                        }
                    });
                    // An unreported id is failed only if there were no successes at all or some
                    // errors were reported. For example, objs [5,6] with success ["5"] and no
                    // errors leaves 6 counted as neither; it then takes rtn.getMessage() only if
                    // it had no mapped error.
                    if (!successPkIdStr.contains(objIdStr) && !errorObjsStr.contains(objIdStr)
                            && !isSuccess.get() && (successPkIdStr.isEmpty() || !errorMap.isEmpty())) {
                        errorObjs.add(objId);
                        if (StringUtils.isNull(error)) {
                            errorMap.put(Long.valueOf(objId.toString()), rtn.getMessage());
                        }
                    }
                }
            }
        }


        // Successes come from the string set and failures from errorObjs, so the two sizes need
        // not add up to objs.length.
        int successPkIdSize = successPkIdStr.size();
        int failPkIdSize = errorObjs.size();
        logger.info("单据操作调用结果：scheduleSchemaId：{}，successPkIdSize：{}，failPkIdSize：{}", scheduleSchemaId, successPkIdSize, failPkIdSize);
        //更新进度
        batchUpdateCache(successPkIdSize, failPkIdSize);
        //写入明细执行日志
        ScheduleSchemaExecLogDao.batchInsertExceLog(exceOperInfo, count == 0 ? execstartdate : null, Arrays.asList(objs), errorObjs, errorMap, traceId);
        // SUCCESS only when no id ended up in errorObjs; a partly successful batch returns FAIL.
        return errorObjs.isEmpty() ? ScheduleExecuteStatus.SUCCESS : ScheduleExecuteStatus.FAIL;
    }

    /**
     * The counts are added to the running totals through appendExecRecord, and then the whole exec
     * info is written back to cache.
     */
    private void batchUpdateCache(int successPkIdSize, int failPkIdSize) {
        ScheduleProposalExecInfo execInfo = ctx.getSchemeExecInfo();
        execInfo.appendExecRecord(successPkIdSize, failPkIdSize);
        //更新进度
        batchUpdateCache();
    }

    @Override
    public void batchUpdateCache() {
        ScheduleProposalExecInfo.execInfoWriteCache(ctx.getSchemeExecInfo());
    }


    /**
     * 单据ID与错误信息的mapping (单据id, 错误信息汇集(按;分割))
     *
     * @param pkErrorMap
     * @param errorInfoList
     */
    public void billPKErrorMapping(Map<Object, String> pkErrorMap, List<IOperateInfo> errorInfoList) {
        // Entries without a pk are skipped. Two messages "a" and "b" for pk 7 end up as "a;b".
        for (IOperateInfo ori : errorInfoList) {
            Object pk = ori.getPkValue();
            String error = ori.getMessage();
            if (pk != null) {
                String value = pkErrorMap.get(pk);
                if (value != null) {
                    String newError = value + ";" + error;
                    pkErrorMap.put(pk, newError);
                } else {
                    pkErrorMap.put(pk, error);
                }
            }
        }
    }

    /**
     * 调用业务操作方法
     *
     * @param objs
     * @param option
     * @return
     */
    protected abstract OperationResult invokeOperation(Object[] objs, OperateOption option);

    /**
     * 将字段名是 表1.字段2.字段3形式转成 字段1 in (xx, xx，xx)的形式
     *
     * @param filter
     * @param vmeta
     * @return
     */
    public static QFilter[] filterTransformation(QFilter filter, MainEntityType vmeta) {
        // The filter is split into its combined parts. Only parts with no nests and a dotted
        // property whose first segment is a basedata property get replaced.
        QFilter[] newFilter = filter.recombine();
        Map<Integer, QFilter> replaceFilter = new HashMap<>(2);
        for (int i = 0; i < newFilter.length; i++) {
            QFilter m = newFilter[i];
            List<QFilter.QFilterNest> nests = m.getNests(false);
            if (nests.size() == 0) {
                String p = m.getProperty();
                if (p.indexOf('.') != -1) {
                    String[] ps = p.split("\\.");
                    DynamicProperty dp = vmeta.getProperty(ps[0]);
                    if (dp instanceof BasedataProp) {
                        BasedataProp bp = (BasedataProp) dp;
                        QFilter baseQ = m.copy();
                        // The path after the first dot is queried against the basedata entity,
                        // e.g. "org.number = X" queries org with "number = X" and becomes "org in
                        // (ids)".
                        baseQ.__setProperty(p.substring(p.indexOf('.') + 1));
                        List<Object> baseIds = QueryServiceHelper.queryPrimaryKeys(bp.getBaseEntityId(), baseQ.toArray(), null, -1);
                        // At 100000 ids or more, no replacement is made and the original dotted
                        // filter stays in place.
                        if (baseIds.size() < 100000) {
                            QFilter newQ = new QFilter(ps[0], "in", baseIds);
                            replaceFilter.put(i, newQ);
                        }
                    }
                }
            }
        }
        // Replacements are applied by index after the scan, so the array keeps its length and
        // order.
        for (Map.Entry<Integer, QFilter> me : replaceFilter.entrySet()) {
            newFilter[me.getKey()] = me.getValue();
        }
        return newFilter;
    }

}
