/*
 * Carries one operation of a schedule scheme: the scheme id, the business entity, the operation
 * key and name, an optional data filter and parameters, the id of its summary log, its status and
 * details, and running counts. addRecord is the only way the counts change, and it keeps the total
 * equal to successes plus failures. The data filter is marked serialize = false, so it is left out
 * when fastjson turns this object into text.
 */
package kd.tmc.fcs.mservice.scheduletask.model;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.orm.query.QFilter;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;

/**
 * 调度方案的操作执行信息：单据、操作、数据过滤、参数，以及应执行数(RTC)、成功数(RTSC)、失败数(RTFC)
 */
public class ScheduleExceOperInfo {

    private long schemaId;
    private String bussiness;
    private String oper;
    private String operName;
    /**
     * fastjson skips this field when serializing, so the filter never appears in the JSON text
     * built from this object.
     */
    @JSONField(serialize = false)
    private QFilter datafilter;
    private JSONObject params;
    /**
     * Id of the summary log row. Detail log rows copy it to link back to their operation.
     */
    private long operLogId;
    private ScheduleExecuteStatus executeStatus;
    /**
     * Starts as empty text rather than null.
     */
    private String execDetails = "";
    /**
     * Total, successful and failed counts. No setters exist, so only addRecord changes them.
     */
    private int operRTC;
    private int operRTSC;
    private int operRTFC;

    public long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(long schemaId) {
        this.schemaId = schemaId;
    }

    public String getBussiness() {
        return bussiness;
    }

    public void setBussiness(String bussiness) {
        this.bussiness = bussiness;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }

    public QFilter getDatafilter() {
        return datafilter;
    }

    public void setDatafilter(QFilter datafilter) {
        this.datafilter = datafilter;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public long getOperLogId() {
        return operLogId;
    }

    public void setOperLogId(long operLogId) {
        this.operLogId = operLogId;
    }

    public ScheduleExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(ScheduleExecuteStatus executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public int getOperRTC() {
        return operRTC;
    }

    public int getOperRTSC() {
        return operRTSC;
    }

    public int getOperRTFC() {
        return operRTFC;
    }

    /**
     * 累加本批次的成功数与失败数
     */
    public void addRecord(int success, int fail) {
        operRTSC += success;
        operRTFC += fail;
        operRTC += success + fail;
    }
}
