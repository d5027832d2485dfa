/*
 * Checks the fcs_schedule cache for a stop flag stored under "stop_" plus the scheme id.
 */
package kd.tmc.fcs.mservice.scheduletask.util;

import kd.bos.cache.DistributeCache;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleProposalExecInfo;

/**
 * 调度方案执行工具
 */
public class ScheduleExecuteUtil {

    /**
     * 前台终止方案时在缓存中写入终止标识
     */
    public static boolean isStopExcute(ScheduleProposalExecInfo execInfo) {
        String stop = DistributeCache.of(ScheduleProposalExecInfo.CACHE_REGION)
                .get("stop_" + execInfo.getExceOperInfo().getSchemaId());
        // parseBoolean is true only for the text "true", ignoring case. An absent entry gives
        // null, which yields false.
        return Boolean.parseBoolean(stop);
    }
}
