/*
 * Turns one safety-inspect record into monitor metrics: fixed app, form and metric ids, the
 * current date as business date, a flat summary map from the record's head fields, and a list of
 * detail rows. Detail rows come from three entry collections, use, repeat and source use, each map
 * tagged with its own "number" plus the record's customer and inspect date. Every value is stored
 * as a string. Success is set only when the summary map is filled, which happens whenever the
 * record is not empty.
 */
package kd.tmc.fcs.mservice.safetyinspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.monitor.AbstractTmcMonitorMetricsCollector;
import kd.tmc.fbp.common.monitor.MonitorMetrics;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Desc Tmc项目指标收集器
 */
public class SafetyInspectMonitorMetricsCollector extends AbstractTmcMonitorMetricsCollector {

    /**
     * May be empty; getMetrics checks it before reading any field.
     */
    private final DynamicObject safetyInspect;

    public SafetyInspectMonitorMetricsCollector(DynamicObject safetyInspect) {
        this.safetyInspect = safetyInspect;
    }

    @Override
    protected MonitorMetrics getMetrics(MonitorMetrics monitorMetrics) {
        monitorMetrics.setAppId("fcs");
        monitorMetrics.setFormId("fcs_safetyinspect");
        monitorMetrics.setNumber("fcs_safetyinspect_metrics");
        monitorMetrics.setBizDate(DateUtils.getCurrentDate());
        // Both stay null when the record is empty, which leads to the error branch below.
        Map<String, String> metricsMap = null;
        List<Map<String, String>> detailMetrics = null;
        if (EmptyUtil.isNoEmpty(safetyInspect)) {
            metricsMap = fillMetricsMap();
            detailMetrics = fillDetailMetrics();
        }
        // fillMetricsMap always puts nine keys, so this branch fails only when the record itself
        // was empty.
        if (EmptyUtil.isNoEmpty(metricsMap)) {
            monitorMetrics.setMetricsMap(metricsMap);
            // The detail list may be empty but is never null here.
            monitorMetrics.setDetailMetrics(detailMetrics);
            monitorMetrics.setSuccess(true);
        } else {
            monitorMetrics.setErrorMsg("fcs_safetyinspect_metrics_map is empty.");
            monitorMetrics.setSuccess(false);
        }
        return monitorMetrics;
    }

    /**
     * Counts are read with getInt and the flag with getBoolean, then turned to strings, so the
     * flag becomes "true" or "false"; the business date is formatted as yyyy-MM-dd.
     */
    private Map<String, String> fillMetricsMap() {
        Map<String, String> metricsMap = new HashMap<>(16);
        metricsMap.put("customer", safetyInspect.getString("customer"));
        metricsMap.put("version", safetyInspect.getString("version"));
        metricsMap.put("inspectDate", DateUtils.formatString(safetyInspect.getDate("bizdate"), "yyyy-MM-dd"));
        metricsMap.put("isFirstStat", String.valueOf(safetyInspect.getBoolean("isfirststat")));
        metricsMap.put("repeatCount", String.valueOf(safetyInspect.getInt("repeatcount")));
        metricsMap.put("excessCount", String.valueOf(safetyInspect.getInt("excesscount")));
        metricsMap.put("suspectCount", String.valueOf(safetyInspect.getInt("suspectcount")));
        metricsMap.put("flowingCount", String.valueOf(safetyInspect.getInt("flowingcount")));
        metricsMap.put("logCount", String.valueOf(safetyInspect.getInt("logcount")));
        return metricsMap;
    }

    private List<Map<String, String>> fillDetailMetrics() {

        DynamicObjectCollection useEntry = safetyInspect.getDynamicObjectCollection("useentry"); //新版-使用数据
        DynamicObjectCollection repeatEntry = safetyInspect.getDynamicObjectCollection("repeatentry"); //重复付款
        DynamicObjectCollection srcUseEntry = safetyInspect.getDynamicObjectCollection("srcuseentry"); //原单使用

        // Sized to the exact total, for example 3 use rows, 2 repeat rows and 1 source-use row
        // give capacity 6.
        int detailSize = useEntry.size() + repeatEntry.size() + srcUseEntry.size();

        List<Map<String, String>> detailMetrics = new ArrayList<>(detailSize);

        // With no rows in any entry the method returns an empty list rather than null.
        if (detailSize > 0) {
            for (DynamicObject row : useEntry) {
                Map<String, String> useDataMap = new HashMap<>(8);
                useDataMap.put("number", "fcs_safetyinspect_usedatadetail");
                useDataMap.put("customer", safetyInspect.getString("customer"));
                // Customer and date are repeated on every row from the same head values, so each
                // detail map stands on its own.
                useDataMap.put("inspectDate", DateUtils.formatString(safetyInspect.getDate("bizdate"), "yyyy-MM-dd"));
                useDataMap.put("billEntity", row.getString("billentity"));
                useDataMap.put("covered", String.valueOf(row.getInt("covered")));
                useDataMap.put("needCover", String.valueOf(row.getInt("needcover")));
                detailMetrics.add(useDataMap);
            }
            for (DynamicObject row : repeatEntry) {
                Map<String, String> repeatEntryMap = new HashMap<>(8);
                repeatEntryMap.put("number", "fcs_safetyinspect_repeatentrydetail");
                repeatEntryMap.put("customer", safetyInspect.getString("customer"));
                repeatEntryMap.put("inspectDate", DateUtils.formatString(safetyInspect.getDate("bizdate"), "yyyy-MM-dd"));
                repeatEntryMap.put("srcbillentity", row.getString("srcbillentity"));
                repeatEntryMap.put("destbillentity", row.getString("destbillentity"));
                repeatEntryMap.put("pushtype", row.getString("pushtype"));
                repeatEntryMap.put("count", String.valueOf(row.getInt("count")));
                String srcBill = row.getString("srcbillentity");
                // A form for which checkFormISV returns true is tagged "std", any other "ext".
                boolean formISV = TmcBusinessBaseHelper.checkFormISV(srcBill);
                String pushtag = formISV ? "std" : "ext";
                repeatEntryMap.put("pushtag",pushtag);
                detailMetrics.add(repeatEntryMap);
            }
            for (DynamicObject row : srcUseEntry) {
                Map<String, String> srcUseEntryMap = new HashMap<>(8);
                srcUseEntryMap.put("number", "fcs_safetyinspect_srcusedatadetail");
                srcUseEntryMap.put("customer", safetyInspect.getString("customer"));
                srcUseEntryMap.put("inspectDate", DateUtils.formatString(safetyInspect.getDate("bizdate"), "yyyy-MM-dd"));
                // Entry fields carry a "su_" prefix that is dropped in favour of the "srcuse"
                // keys.
                srcUseEntryMap.put("srcusebillentity", row.getString("su_srcbillentity"));
                srcUseEntryMap.put("srcusecheckcount", String.valueOf(row.getInt("su_checkcount")));
                detailMetrics.add(srcUseEntryMap);
            }
        }
        return detailMetrics;
    }

}
