/*
 * Builds one daily fcs_safetyinspect record that counts the previous day's duplicate, excess and
 * business-check control results and suspect bills, then hands it to
 * SafetyInspectMonitorMetricsCollector. execute reads yesterday's fcs_repeatctrlnew_log rows,
 * joined with the customsign of their fcs_checkctrl set, and the fcs_suspectbill rows created
 * yesterday. It sets the header counts and fills four entry collections from these two sources.
 * That one log DataSet is shared by the counts, setRepeatEntry and setSrcRepeatEntry, so every
 * reader but the last copies it first. The record then replaces any earlier one for the same
 * customer and business date.
 */
package kd.tmc.fcs.mservice.safetyinspect;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;
import kd.tmc.fcs.common.property.PayAccesslProp;

/**
 * @Description 安全隐患巡检,收集每天的安全指标
 */
public class SafetyInspectTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SafetyInspectTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("SafetyInspectTask_start");
        // Any exception is only logged and not rethrown, so the scheduler never sees a failed run;
        // the finally block closes the log DataSet and logs the end marker even on the early
        // tenant return.
        DataSet logDs = null;
        try {
            // patchfi 租户不执行巡检
            if ("patchfi".equals(RequestContext.get().getTenantId())) {
                return;
            }
            //获取当前版本号
            String versionNum = getVersion();
            Date currentDate = new Date();
            // The bill number is "SI-" followed by the run time to the second, e.g. 14 digits
            // after the prefix.
            String billno = "SI-"+DateUtils.formatString(currentDate, "yyyyMMddHHmmss");
            //获取组织名称
            String customer = TmcDataServiceHelper.loadSingleFromCache("bos_org", "name",
                    new QFilter[]{new QFilter("id", "=",
                            TmcOrgDataHelper.getOrgRootId(8L))}).getString("name");
            // Midnight at the start of the previous day, the same lower bound used by
            // getCreateTimeQFilter and getOpDateQFilter, so the record is keyed by the day whose
            // data it counts.
            Date bizDate = DateUtils.truncateDate(DateUtils.getLastDay(currentDate, 1));
            //查询日志表中的数据
            QFilter logTypeQfilter = new QFilter("logtype", "in", Arrays.asList("repeatctrl", "bizcheck"));
            // Only repeatctrl and bizcheck log rows from yesterday are loaded; the counts below
            // and the two entry methods all read this one DataSet.
            logDs = getLogDs(new QFilter[]{getOpDateQFilter(),logTypeQfilter});
            //设置重复ctrl次数 repeatcount
            int repeatCount = logDs.copy().filter("checkresult = 'repeat'").count("id",true);
            //设置超量ctrl次数 excesscount
            int excessCount = logDs.copy().filter("checkresult = 'excess'").count("id",true);
            //嫌疑单查询
            String selectStr = "id,ctrltype,billid,suspectentry.suspectbillentity.number,suspectentry.suspectbillid,suspectentry.suspectdescribe";
            // The query flattens the suspectentry rows, so a bill with several entries appears
            // once per entry; the three counts below therefore reduce to distinct bill ids.
            // suspectCount counts bills whose ctrltype is not CONTROL, and the flowing and log
            // counts count bills with at least one bei_transdetail or bei_banklog entry.
            DynamicObjectCollection suspectBills = QueryServiceHelper.query("fcs_suspectbill", selectStr, new QFilter[]{getCreateTimeQFilter()});
            //嫌疑单验证数量 suspectcount
            long suspectCount = suspectBills.stream().filter(s -> !SuspectCtrlTypeEnum.CONTROL.getValue().equals(s.getString("ctrltype"))).map(s -> s.getLong("id")).distinct().count();
            //流水对账校验数量 flowingcount
            long flowingCount = suspectBills.stream().filter(s -> "bei_transdetail".equals(s.get("suspectentry.suspectbillentity.number"))).map(s -> s.getLong("id")).distinct().count();
            //银行日志校验数量 logcount
            long logCount = suspectBills.stream().filter(s -> "bei_banklog".equals(s.get("suspectentry.suspectbillentity.number"))).map(s -> s.getLong("id")).distinct().count();
            DynamicObject fcs_safetyinspect = BusinessDataServiceHelper.newDynamicObject("fcs_safetyinspect");
            fcs_safetyinspect.set("billno", billno);
            fcs_safetyinspect.set("billstatus", BillStatusEnum.SAVE.getValue());
            fcs_safetyinspect.set("customer", customer);
            fcs_safetyinspect.set("bizdate", bizDate);
            fcs_safetyinspect.set("isfirststat","0");
            fcs_safetyinspect.set("repeatcount", repeatCount);
            fcs_safetyinspect.set("excesscount", excessCount);
            fcs_safetyinspect.set("suspectcount",suspectCount);
            fcs_safetyinspect.set("flowingcount",flowingCount);
            fcs_safetyinspect.set("logcount",logCount);
            fcs_safetyinspect.set("tenantname", AccountUtils.getTenantByid(RequestContext.get().getTenantId()).getName());
            fcs_safetyinspect.set("version", versionNum);
            //设置流水对账标识码明细 detailentry
            setDetailEntry(suspectBills, fcs_safetyinspect);
            //设置使用情况 useentry
            setUseEntry(fcs_safetyinspect);
            //设置明细数据CTRL情况 repeatentry
            setRepeatEntry(logDs, fcs_safetyinspect);
            //设置来源单据使用情况 srcuseentry
            setSrcRepeatEntry(logDs, fcs_safetyinspect);
            //删除同一客户同一业务日期已有的数据
            QFilter filter = new QFilter("customer", "=",customer);
            filter.and(new QFilter("bizdate", "=",bizDate));
            // Deleting by customer and business date first means a second run for the same day
            // replaces the record instead of adding another.
            DeleteServiceHelper.delete("fcs_safetyinspect", filter.toArray());
            //保存新版数据
            SaveServiceHelper.save(new DynamicObject[]{fcs_safetyinspect});
            // The collector gets the record as just saved, with all counts and entries filled.
            SafetyInspectMonitorMetricsCollector safetyInspectMonitorMetricsCollector = new SafetyInspectMonitorMetricsCollector(fcs_safetyinspect);
            safetyInspectMonitorMetricsCollector.gatherData();
        } catch (Exception e) {
            logger.error(e);
        } finally {
            // Closed here, after setSrcRepeatEntry has consumed it, and also when a step throws.
            if (logDs != null) {
                logDs.close();
            }
            logger.info("SafetyInspectTask_end");
        }
    }

    /**
     * Loads up to 10,000,000 log rows and adds a customsign column taken from the fcs_checkctrl
     * row named by each row's repeatset.
     */
    private DataSet getLogDs(QFilter[] filters) {
        LogORM logORM = LogORM.create();
        DataSet logDs = logORM.queryDataSet("fcs_repeatctrlnew_log", "id,sourcebillid,sourcebilltype,destbilltype,checkresult,repeatset,logtype", filters, 10000000, 0);
        // On no rows the fcs_checkctrl query and the join are skipped; an empty customsign column
        // is added so that the grouping by it still finds the field.
        if (logDs.isEmpty()) {
            return logDs.addFields(new String[]{"''"}, new String[]{"customsign"});
        }
        //查询重复集合中文本字段customsign
        DataSet repeatSetDs = logDs.copy().groupBy(new String[]{"repeatset"}).finish();
        Set<Long> repeatSetIds = new HashSet<>();
        // Iterating consumes the grouped DataSet; the Set keeps each repeatset id once for the
        // "in" filter.
        repeatSetDs.forEach(o -> repeatSetIds.add(o.getLong("repeatset")));
        DataSet checkCtrlDs = QueryServiceHelper.queryDataSet("fcs_checkctrl", "fcs_checkctrl", "id,customsign", new QFilter[]{new QFilter("id", "in", repeatSetIds)}, null);
        // A left join keeps every log row, also those whose repeatset has no fcs_checkctrl match,
        // and appends only customsign to the original columns.
        return logDs.leftJoin(checkCtrlDs).on("repeatset", "id").select(logDs.getRowMeta().getFieldNames(), new String[]{"customsign"}).finish();
    }

    //设置明细数据CTRL情况：重复、超量、业务校验
    private void setRepeatEntry(DataSet logDs, DynamicObject fcs_safetyinspect) {
        DynamicObjectCollection repeatEntrys = fcs_safetyinspect.getDynamicObjectCollection("repeatentry");
        DataSet repeatDs = logDs.copy().filter("checkresult = 'repeat'")
                .groupBy(new String[]{"sourcebilltype", "destbilltype", "customsign"}).count("checkresult").finish();
        while (repeatDs.hasNext()) {
            Row row = repeatDs.next();
            DynamicObject entry = repeatEntrys.addNew();
            //无来源单据类型时取自定义标识
            entry.set("srcbillentity", EmptyUtil.isNoEmpty(row.get("sourcebilltype")) ? row.get("sourcebilltype") : row.get("customsign"));
            entry.set("destbillentity", row.get("destbilltype"));
            entry.set("pushtype", "double");
            entry.set("count", row.get("checkresult"));
        }
        DataSet excessDs = logDs.copy().filter("checkresult = 'excess'")
                .groupBy(new String[]{"sourcebilltype", "destbilltype", "customsign"}).count("checkresult").finish();
        while (excessDs.hasNext()) {
            Row row = excessDs.next();
            DynamicObject entry = repeatEntrys.addNew();
            entry.set("srcbillentity", EmptyUtil.isNoEmpty(row.get("sourcebilltype")) ? row.get("sourcebilltype") : row.get("customsign"));
            entry.set("destbillentity", row.get("destbilltype"));
            entry.set("pushtype", "over");
            entry.set("count", row.get("checkresult"));
        }
        // Business-check groups ignore customsign, so a blank source type stays blank here.
        DataSet bizDs = logDs.copy().filter("logtype = 'bizcheck'")
                .groupBy(new String[]{"sourcebilltype", "destbilltype"}).count("logtype").finish();
        while (bizDs.hasNext()) {
            Row row = bizDs.next();
            DynamicObject entry = repeatEntrys.addNew();
            entry.set("srcbillentity", row.get("sourcebilltype"));
            entry.set("destbillentity", row.get("destbilltype"));
            entry.set("pushtype", "bizcheck");
            entry.set("count", row.get("logtype"));
        }
    }

    //设置来源单据使用情况 srcuseentry
    private void setSrcRepeatEntry(DataSet logDs, DynamicObject fcs_safetyinspect) {
        DynamicObjectCollection srcUseEntry =
                fcs_safetyinspect.getDynamicObjectCollection("srcuseentry");
        int customCount = logDs.copy().filter("customsign != ''").count("id", false);
        if (customCount > 0) {
            DynamicObject customRow = srcUseEntry.addNew();
            customRow.set("su_srcbillentity","customsign");
            customRow.set("su_checkcount",customCount);
        }
        // Filters logDs itself rather than a copy, which consumes the shared DataSet; this method
        // must stay the last reader before execute closes it.
        DataSet dataSet = logDs.filter("customsign = ''").groupBy(new String[]{"sourcebilltype"}).countDistinct(new String[]{"sourcebillid"}).finish();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject entry = srcUseEntry.addNew();
            entry.set("su_srcbillentity",row.get("sourcebilltype"));
            entry.set("su_checkcount",row.get("sourcebillid"));
        }
    }

    //设置流水对账标识码明细
    private void setDetailEntry(DynamicObjectCollection suspectBills, DynamicObject fcs_safetyinspect) {
        List<DynamicObject> flowingDatas = suspectBills.stream().filter(s -> SuspectCtrlTypeEnum.CONTROL.getValue().equals(s.getString("ctrltype"))).collect(Collectors.toList());
        DynamicObjectCollection detailEntrys = fcs_safetyinspect.getDynamicObjectCollection("detailentry");
        for (DynamicObject data : flowingDatas) {
            if ("bei_transdetail".equals(data.get("suspectentry.suspectbillentity.number"))) {
                String describe = data.getString("suspectentry.suspectdescribe");
                // The description is split on ";" into segments. A segment is kept when it
                // mentions the header check-code label and lacks the bank-returned label, and only
                // the first such segment is used.
                List<String> checkFlag = Arrays.stream(describe.split(";")).filter(s -> s.contains(ResManager.loadKDString("单据头.对账标识码", "SafetyInspectTask_0", "tmc-fcs-mservice", new Object[0])) && !s.contains(ResManager.loadKDString("（银行返回）", "SafetyInspectTask_1", "tmc-fcs-mservice", new Object[0]))).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(checkFlag)) {
                    // The split uses the full-width colon. Example: "label：X1" splits into two
                    // parts and stores "X1"; with no colon or more than one colon, checkflag is
                    // left null.
                    String[] split = checkFlag.get(0).split("：");
                    DynamicObject row = detailEntrys.addNew();
                    row.set("billid", data.get("billid"));
                    row.set("detailid",data.get("suspectentry.suspectbillid"));
                    row.set("checkflag", split.length == 2 ? split[1] : null);
                }
            }
        }
    }

    //查询昨天的数据
    private QFilter getCreateTimeQFilter() {
        // Half-open window from yesterday 00:00 up to but not including today 00:00, so each
        // record belongs to exactly one day.
        Date startTime = DateUtils.truncateDate(DateUtils.getLastDay(new Date(), 1));
        Date endTime = DateUtils.truncateDate(new Date());
        return new QFilter("createtime", ">=",startTime).and("createtime","<", endTime);
    }

    //查询昨天的数据
    private QFilter getOpDateQFilter() {
        Date startTime = DateUtils.truncateDate(DateUtils.getLastDay(new Date(), 1));
        Date endTime = DateUtils.truncateDate(new Date());
        return new QFilter("opdate", ">=",startTime).and("opdate","<", endTime);
    }

    //设置使用情况 useentry
    private void setUseEntry(DynamicObject fcs_safetyinspect) {
        //查询业务日志并按单据类型分组
        DynamicObjectCollection repeatLog = LogORM.create().query("fcs_repeatctrlnew_log",
                "destbilltype,destbillid", new QFilter[]{getOpDateQFilter()
                ,new QFilter("logtype", "=", "repeatctrl").and("destbilltype","in", PayAccesslProp.BLACK_LIST)},
                10000000, 0);
        // Only repeatctrl logs whose destination type is in PayAccesslProp.BLACK_LIST are loaded,
        // grouped by that destination type.
        Map<String, List<DynamicObject>> checkLog = repeatLog.stream().collect(Collectors.groupingBy(l -> l.getString("destbilltype")));
        DynamicObjectCollection useEntrys = fcs_safetyinspect.getDynamicObjectCollection("useentry");
        for (Map.Entry<String, List<DynamicObject>> entry : checkLog.entrySet()) {
            if (entry.getValue().size() == 0) {
                continue;
            }
            // For each such type, needcover is the number of its bills created yesterday that
            // carry a non-zero, non-null source id, and covered is how many of those ids appear as
            // destbillid in the log.
            String entityNumber = entry.getKey();
            //找业务单据的sourcebillid
            String sourceBillField ="cas_agentpaybill".equals(entry.getKey()) ? "hsourcebillid" : "sourcebillid";
            //日志表记录的destbillid集合
            Set<Long> repeatLogIds = repeatLog.stream().map(e -> e.getLong("destbillid")).collect(Collectors.toSet());
            // cas_agentpaybill keeps its source id in hsourcebillid and every other type in
            // sourcebillid. repeatLogIds is taken from the whole log, not only from this type's
            // group.
            DynamicObjectCollection bizBills = QueryServiceHelper.query(entityNumber, "id", new QFilter[]{getCreateTimeQFilter(),
                    new QFilter(sourceBillField, "!=", 0L).and(sourceBillField,"is not null",null)});
            //符合条件的业务单据id集合
            Set<Long> bizBillIds = bizBills.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            if(bizBillIds.size() > 0){
                DynamicObject row = useEntrys.addNew();
                row.set("billentity", entityNumber);
                // Taken before retainAll, because retainAll shrinks the set in place. Example: 10
                // qualifying bills, 7 of them logged, gives needcover 10 and covered 7.
                int needCoverCount = bizBillIds.size();
                //取交集
                bizBillIds.retainAll(repeatLogIds);
                int coverCount = bizBillIds.size();
                row.set("covered",coverCount);
                row.set("needcover", needCoverCount);
            }

        }
    }

    //获取版本号 前三位
    private String getVersion() {
        // Uses the first product whose number starts with "constellation_".
        List<Version> versions = VersionService.getVersionInfos();
        for (Version version : versions) {
            if (version.getProductNumber().startsWith("constellation_")) {
                String versionNum = version.getVersion();
                String[] split = versionNum.split("\\.");
                if (split.length == 4) {
                    versionNum = String.join(".", Arrays.copyOf(split, split.length - 1));
                }
                return "V"+versionNum;
            }
        }
        // An empty string is returned when no product matches.
        return "";
    }
}
