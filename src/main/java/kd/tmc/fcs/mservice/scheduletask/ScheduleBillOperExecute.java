/*
 * Runs a scheme's bill operation in batches. It queries the primary keys of the scheme's business
 * entity that pass the execution data filter, cuts them into batches of batchSize and hands each
 * batch to startExecOperation. invokeOperation is the hook that runs the configured operation on
 * given objects.
 */
package kd.tmc.fcs.mservice.scheduletask;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleExceOperInfo;

/**
 * 调度方案执行单据操作：按数据过滤选出单据，分批调用操作
 */
public class ScheduleBillOperExecute extends AbstractScheduleExecute {

    private final int batchSize;

    public ScheduleBillOperExecute(ScheduleExecuteContext ctx, int batchSize) {
        super(ctx);
        this.batchSize = batchSize;
    }

    @Override
    protected void doExecute() {
        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        // Keys are ordered by id, so each batch covers the next run of ids in sorted order.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(exceOperInfo.getBussiness(),
                getExceDataCollectionFilter().toArray(new QFilter[0]), "id", -1);
        // The same buffer is passed to every batch and read only after the loop, so its contents
        // build up over the whole run.
        StringBuffer errorMessage = new StringBuffer();
        // The loop runs while a batch's first index is inside the list. With 2,500 keys and
        // batchSize 1,000, count takes 0, 1 and 2, giving slices 0–1000, 1000–2000 and 2000–2500.
        // An empty key list runs no batch.
        for (int count = 0; count * batchSize < pks.size(); count++) {
            List<Long> batch = new ArrayList<>(batchSize);
            for (Object pk : pks.subList(count * batchSize, Math.min(pks.size(), (count + 1) * batchSize))) {
                // Each key goes through its string form to a Long, whatever numeric type the query
                // returned.
                batch.add(Long.valueOf(pk.toString()));
            }
            ScheduleExecuteStatus status = startExecOperation(exceOperInfo.getSchemaId(), count, ctx.getExecstartdate(),
                    errorMessage, batch, false);
            // On STOP the status is recorded on the operation info and no later batch is started.
            if (status == ScheduleExecuteStatus.STOP) {
                exceOperInfo.setExecuteStatus(ScheduleExecuteStatus.STOP);
                break;
            }
        }
        // Execution details are only set when some text was collected; otherwise any earlier value
        // stays.
        if (errorMessage.length() > 0) {
            exceOperInfo.setExecDetails(errorMessage.toString());
        }
    }

    @Override
    protected OperationResult invokeOperation(Object[] objs, OperateOption option) {
        // Runs the scheme's operation key on the scheme's business entity for the given objects
        // with the given option.
        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        return OperationServiceHelper.executeOperate(exceOperInfo.getOper(), exceOperInfo.getBussiness(), objs, option);
    }
}
