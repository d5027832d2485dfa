/*
 * Entry point the scheduler calls. It turns the task parameter map into a ScheduleExceOperInfo and
 * wraps that in a ScheduleExecuteContext with a new log id, the current time, the target orgs and
 * the request trace id. It then runs ScheduleBillOperExecute in the same call.
 */
package kd.tmc.fcs.mservice.scheduletask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleExceOperInfo;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleProposalExecInfo;

/**
 * 调度方案后台任务：按任务参数构建执行上下文并执行方案的单据操作。
 * 参数：schemaid、entity、oper、datafilter([{property, cp, value}])、params、targetorgs、batchsize（非正数取默认值）
 */
public class ScheduleExecuteTask extends AbstractTask {

    private static final int DEFAULT_BATCH_SIZE = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Wrapping the map in a JSONObject gives typed getters; getLongValue and getIntValue
        // return 0 for absent keys.
        JSONObject param = new JSONObject(map);
        ScheduleExceOperInfo operInfo = new ScheduleExceOperInfo();
        operInfo.setSchemaId(param.getLongValue("schemaid"));
        operInfo.setBussiness(param.getString("entity"));
        operInfo.setOper(param.getString("oper"));
        operInfo.setParams(param.getJSONObject("params"));
        // Rows are ANDed in order. For example, rows {property:a, cp:=, value:1} and {property:b,
        // cp:>, value:2} give a = 1 and b > 2. An empty array sets a null filter, and a missing
        // key sets none.
        JSONArray filterRows = param.getJSONArray("datafilter");
        if (filterRows != null) {
            QFilter dataFilter = null;
            for (JSONObject row : filterRows.toJavaList(JSONObject.class)) {
                QFilter rowFilter = new QFilter(row.getString("property"), row.getString("cp"), row.get("value"));
                dataFilter = dataFilter == null ? rowFilter : dataFilter.and(rowFilter);
            }
            operInfo.setDatafilter(dataFilter);
        }
        JSONArray orgs = param.getJSONArray("targetorgs");
        // A missing targetorgs becomes an empty list, so the context never holds null here.
        List<Long> targetOrgs = orgs == null ? new ArrayList<>() : orgs.toJavaList(Long.class);
        ScheduleExecuteContext ctx = new ScheduleExecuteContext(new ScheduleProposalExecInfo(operInfo),
                IDService.get().genLongId(), new Date(), targetOrgs, requestContext.getTraceId());
        // A missing, zero or negative batchsize falls back to 1000.
        int batchSize = param.getIntValue("batchsize");
        new ScheduleBillOperExecute(ctx, batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE).execute();
    }
}
