/*
 * Writes the two logs of a schedule scheme run through the log ORM: one summary row for each
 * executed operation, and one detail row for each bill. insertOperSumLog creates the summary row
 * with a freshly generated id and returns that id. update2OperSumLog later finds the row by that
 * id and writes its final status, end date, details and the three counts. createExeLog fills
 * detail rows and copies the operation identity, including operLogId, from ScheduleExceOperInfo.
 * That id must therefore be set on the info object before detail rows are written, or they will
 * not point at their summary. Both logs store the status as the text of its int code.
 */
package kd.tmc.fcs.mservice.scheduletask.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleExceOperInfo;

/**
 * 调度方案执行日志：操作汇总日志(fcs_scheduleopernew_log)与单据明细日志(fcs_scheduledetailnew_log)
 */
public class ScheduleSchemaExecLogDao {

    private static final String OPER_SUM_LOG = "fcs_scheduleopernew_log";
    private static final String DETAIL_LOG = "fcs_scheduledetailnew_log";

    /**
     * 登记操作汇总日志，返回日志id
     */
    public static long insertOperSumLog(long schemaId, long sumLogId, Date execstartdate, ScheduleExceOperInfo operInfo,
            int status, String execDetails) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(OPER_SUM_LOG);
        // The id is generated here rather than by the insert, so the caller gets it back without
        // reading the row again and can later pass it to update2OperSumLog.
        long id = IDService.get().genLongId();
        log.set("id", id);
        log.set("schemaid", schemaId);
        log.set("sumlogid", sumLogId);
        log.set("execstartdate", execstartdate);
        log.set("entity", operInfo.getBussiness());
        log.set("oper", operInfo.getOper());
        log.set("opername", operInfo.getOperName());
        // The int code is saved as text, for example status 2 is stored as "2"; update2OperSumLog
        // and createExeLog follow the same convention.
        log.set("status", String.valueOf(status));
        log.set("execdetails", execDetails);
        LogORM.create().insert(Collections.singletonList(log));
        return id;
    }

    /**
     * 更新操作汇总日志的状态、结束时间、详情及执行数
     */
    public static void update2OperSumLog(long operLogId, int status, Date endDate, String execDetails, int rtc, int rtsc,
            int rtfc) {
        // Every column of the summary row is read, and the rows read here are the ones passed to
        // update. If no row has this id, the loop below sets nothing.
        List<DynamicObject> logs = new ArrayList<>(LogORM.create().query(OPER_SUM_LOG,
                "id,schemaid,sumlogid,execstartdate,entity,oper,opername,status,enddate,execdetails,rtc,rtsc,rtfc",
                new QFilter[]{new QFilter("id", "=", operLogId)}, 1, 0));
        for (DynamicObject log : logs) {
            log.set("status", String.valueOf(status));
            log.set("enddate", endDate);
            log.set("execdetails", execDetails);
            log.set("rtc", rtc);
            log.set("rtsc", rtsc);
            log.set("rtfc", rtfc);
        }
        LogORM.create().update(logs);
    }

    /**
     * 填充一条明细日志
     */
    public static void createExeLog(ScheduleExceOperInfo operInfo, Date execDate, DynamicObject logObj, Object billId,
            int status, int count, String execDetails, String traceId) {
        logObj.set("schemaid", operInfo.getSchemaId());
        logObj.set("operlogid", operInfo.getOperLogId());
        logObj.set("entity", operInfo.getBussiness());
        logObj.set("oper", operInfo.getOper());
        logObj.set("opername", operInfo.getOperName());
        // A null bill id is stored as 0. Any other id is parsed from its text, so Long 123 and
        // "123" both give 123. Non-numeric text throws NumberFormatException, which leaves a batch
        // method before it reaches its insert.
        logObj.set("billid", billId == null ? 0L : Long.parseLong(billId.toString()));
        logObj.set("status", String.valueOf(status));
        logObj.set("count", count);
        logObj.set("execdetails", execDetails);
        logObj.set("execdate", execDate);
        // createtime is the moment the row is filled, while execdate is the run time the caller
        // passes in.
        logObj.set("createtime", new Date());
        logObj.set("traceid", traceId);
    }

    /**
     * 整批记为同一状态的明细日志
     */
    public static void batchInsertExceLog(ScheduleExceOperInfo operInfo, Date execDate, Object[] objs, int status,
            String execDetails, String traceId) {
        // One row per element, each with count 1, written in a single insert call; an empty array
        // builds an empty list.
        List<DynamicObject> logs = new ArrayList<>(objs.length);
        for (Object billId : objs) {
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(DETAIL_LOG);
            createExeLog(operInfo, execDate, logObj, billId, status, 1, execDetails, traceId);
            logs.add(logObj);
        }
        LogORM.create().insert(logs);
    }

    /**
     * 按单据记录明细日志：失败单据记录其错误信息，其余记为成功（单据id按文本比较）
     */
    public static void batchInsertExceLog(ScheduleExceOperInfo operInfo, Date execDate, List<Object> objs,
            List<Object> errorObjs, Map<Object, String> errorMap, String traceId) {
        // Ids are compared as text, so a failed id given as Long 5 still matches bill "5" in objs.
        Set<String> failIds = errorObjs.stream().map(String::valueOf).collect(Collectors.toSet());
        Map<String, String> errors = new HashMap<>(errorMap.size());
        // Error keys are turned into text the same way, so the lookup below finds a message
        // whatever type the key had.
        errorMap.forEach((pk, error) -> errors.put(String.valueOf(pk), error));
        List<DynamicObject> logs = new ArrayList<>(objs.size());
        for (Object billId : objs) {
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(DETAIL_LOG);
            // A bill listed in errorObjs becomes FAIL with its message, or with null details if
            // errorMap has no entry for it. Every other bill is SUCCESS with empty details. Ids
            // that appear only in errorObjs get no row.
            boolean fail = failIds.contains(String.valueOf(billId));
            createExeLog(operInfo, execDate, logObj, billId,
                    (fail ? ScheduleExecuteStatus.FAIL : ScheduleExecuteStatus.SUCCESS).getStatus(), 1,
                    fail ? errors.get(String.valueOf(billId)) : "", traceId);
            logs.add(logObj);
        }
        LogORM.create().insert(logs);
    }
}
