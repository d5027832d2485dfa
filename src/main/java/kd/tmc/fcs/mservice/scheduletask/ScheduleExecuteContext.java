/*
 * Bundles the inputs of one scheme run: the scheme execution info, the summary log id, the run's
 * start time, the target org ids and the request trace id. All are set once in the constructor.
 * The constructor does not copy the List or the Date it receives, so callers share those objects.
 */
package kd.tmc.fcs.mservice.scheduletask;

import java.util.Date;
import java.util.List;

import kd.tmc.fcs.mservice.scheduletask.model.ScheduleProposalExecInfo;

/**
 * 调度方案执行上下文
 */
public class ScheduleExecuteContext {

    private final ScheduleProposalExecInfo schemeExecInfo;
    /**
     * ScheduleExecuteTask fills this with a fresh IDService id, one per run.
     */
    private final long sumLogId;
    private final Date execstartdate;
    private final List<Long> targetInfoList;
    private final String traceId;

    public ScheduleExecuteContext(ScheduleProposalExecInfo schemeExecInfo, long sumLogId, Date execstartdate,
            List<Long> targetInfoList, String traceId) {
        this.schemeExecInfo = schemeExecInfo;
        this.sumLogId = sumLogId;
        this.execstartdate = execstartdate;
        this.targetInfoList = targetInfoList;
        this.traceId = traceId;
    }

    public ScheduleProposalExecInfo getSchemeExecInfo() {
        return schemeExecInfo;
    }

    public long getSumLogId() {
        return sumLogId;
    }

    /**
     * This is the time the task built the context; ScheduleBillOperExecute passes it to every
     * batch.
     */
    public Date getExecstartdate() {
        return execstartdate;
    }

    public List<Long> getTargetInfoList() {
        return targetInfoList;
    }

    public String getTraceId() {
        return traceId;
    }
}
