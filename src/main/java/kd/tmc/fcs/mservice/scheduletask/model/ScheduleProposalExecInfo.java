/*
 * Wraps one ScheduleExceOperInfo with a progress flag and publishes the whole pair as fastjson
 * text under a per-scheme key in the fcs_schedule distributed cache. Batch results are added
 * through appendExecRecord. setOperTCC then derives the final status from the counts and clears
 * the progress flag.
 */
package kd.tmc.fcs.mservice.scheduletask.model;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.DistributeCache;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;

/**
 * 调度方案执行信息，执行中写入缓存供前台查看进度
 */
public class ScheduleProposalExecInfo {

    /**
     * Cache region shared with ScheduleExecuteUtil, which reads stop flags from it.
     */
    public static final String CACHE_REGION = "fcs_schedule";

    private boolean progress;
    private ScheduleExceOperInfo exceOperInfo;

    public ScheduleProposalExecInfo(ScheduleExceOperInfo exceOperInfo) {
        this.exceOperInfo = exceOperInfo;
    }

    public boolean isProgress() {
        return progress;
    }

    public void setProgress(boolean progress) {
        this.progress = progress;
    }

    public ScheduleExceOperInfo getExceOperInfo() {
        return exceOperInfo;
    }

    public void appendExecRecord(int success, int fail) {
        exceOperInfo.addRecord(success, fail);
    }

    /**
     * 按执行数设置操作的最终状态：已终止的保持终止，无应执行数据或存在失败时为失败，否则成功；执行结束
     */
    public void setOperTCC() {
        // STOP is left unchanged, so a stopped run is not overwritten by its counts.
        if (exceOperInfo.getExecuteStatus() != ScheduleExecuteStatus.STOP) {
            // No counted data counts as failure. For example, RTC 0 gives FAIL, RTC 4 with RTFC 0
            // gives SUCCESS, and RTC 4 with RTFC 1 gives FAIL.
            boolean success = exceOperInfo.getOperRTC() > 0 && exceOperInfo.getOperRTFC() == 0;
            exceOperInfo.setExecuteStatus(success ? ScheduleExecuteStatus.SUCCESS : ScheduleExecuteStatus.FAIL);
        }
        progress = false;
    }

    /**
     * For example, scheme 42 gives "execinfo_42".
     */
    public static String cacheKey(long schemaId) {
        return "execinfo_" + schemaId;
    }

    public static void execInfoWriteCache(ScheduleProposalExecInfo execInfo) {
        // Each call replaces the scheme's previous entry with the current progress flag and
        // operation info.
        DistributeCache.of(CACHE_REGION).put(cacheKey(execInfo.getExceOperInfo().getSchemaId()), JSON.toJSONString(execInfo));
    }
}
