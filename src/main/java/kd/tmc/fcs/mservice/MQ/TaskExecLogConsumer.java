/*
 * Records task-flow execution logs for the "taskexecute" type, gated by the istaskflowlogenable
 * parameter. Each JSON string in "data" parses into a TaskExecLog. A log is either one business
 * operation (a detail row in fcs_taskexedetail_log) or a whole run (a summary row in
 * fcs_taskexesum_log), and sumlogid links the two. All new rows are saved in one new transaction.
 * After the save, every failed detail that names an exception receiver triggers a warning message.
 * Any exception rolls back the transaction and denies the message; success acks it after the
 * transaction closes.
 */
package kd.tmc.fcs.mservice.MQ;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbp.common.log.bean.TaskExecLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.TaskExecuteStatusEnum;
import kd.tmc.fcs.common.helper.FcsParameterHelper;

public class TaskExecLogConsumer implements IMessageConsumer {
	private static Log logger = LogFactory.getLog(TaskExecLogConsumer.class);
	@Override
	public boolean canApply(String type) {
		List<String> accessLogs = Collections.singletonList("taskexecute");
		return accessLogs.contains(type);
	}

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		// When the flag is off the message is acknowledged and dropped without touching the
		// database.
		boolean isTaskFlowLogEnable =  FcsParameterHelper.getAppBoolParameter(RequestContext.get().getOrgId(), "istaskflowlogenable");
		if (!isTaskFlowLogEnable) {
			acker.ack(messageId);
			return;
		}
		try(TXHandle tx = TX.requiresNew()) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> msgParam = (Map<String, Object>)message;
				@SuppressWarnings("unchecked")
				List<String> logStrList = (List<String>) msgParam.get("data");
				List<DynamicObject> logList = new ArrayList<>(logStrList.size());
				// Failed details are gathered here so that notifications go out only after the
				// rows have been saved.
				List<TaskExecLog> needMessageLog = new ArrayList<>(logStrList.size());
				for(String logStr : logStrList) {
					TaskExecLog taskExecLog = JSON.parseObject(logStr, TaskExecLog.class);
					if (!taskExecLog.isSumLog()) {
						// A detail counts as a duplicate when a stored row has the same sumlogid,
						// bizbillid and operatekey. The same operation on the same bill within one
						// run is therefore stored once.
						QFilter uniqueFilter = new QFilter("sumlogid", "=", taskExecLog.getSumLogId())
								.and("bizbillid", "=", taskExecLog.getBizBillId())
								.and("operatekey", "=", taskExecLog.getOperatekey());
						if (QueryServiceHelper.exists("fcs_taskexedetail_log", uniqueFilter.toArray())) {
							logger.info("明细日志：" + taskExecLog.getBizBillno() + "-" + taskExecLog.getOperatekey() + "-" +taskExecLog.getResult() + "已存在");
							continue;
						}
						DynamicObject taskDetailLog = BusinessDataServiceHelper.newDynamicObject("fcs_taskexedetail_log");
						taskDetailLog.set("result",taskExecLog.getResult());
						taskDetailLog.set("costtime",taskExecLog.getCostTime());
						taskDetailLog.set("createtime",new Date(taskExecLog.getTime()));
						taskDetailLog.set("traceid",taskExecLog.getTraceId());
						taskDetailLog.set("exception", taskExecLog.getException() != null
								? taskExecLog.getException().substring(0, Math.min(255, taskExecLog.getException().length())) : null);
						taskDetailLog.set("creator", RequestContext.get().getCurrUserId());
						taskDetailLog.set("operatename",taskExecLog.getOperateName());
						taskDetailLog.set("operatekey",taskExecLog.getOperatekey());
						taskDetailLog.set("bizbillno",taskExecLog.getBizBillno());
						taskDetailLog.set("bizbillid",taskExecLog.getBizBillId());
						taskDetailLog.set("mainentity",taskExecLog.getMainEntity());
						taskDetailLog.set("sumlogid",taskExecLog.getSumLogId());
						logger.info("明细日志：" + taskExecLog.getBizBillno() + "-" + taskExecLog.getOperatekey() + "-" +taskExecLog.getResult());
						logList.add(taskDetailLog);
						// A notification is queued only when the result equals the FAIL value and
						// an exception receiver is present.
						if(EmptyUtil.isNoEmpty(taskExecLog.getExceptionReceiver()) && TaskExecuteStatusEnum.FAIL.getValue().equals(taskExecLog.getResult())){
							needMessageLog.add(taskExecLog);
						}
					} else {
						// A summary is unique per sumlogid alone.
						if (QueryServiceHelper.exists("fcs_taskexesum_log", new QFilter("sumlogid", "=", taskExecLog.getSumLogId()).toArray())) {
							logger.info("SumLogId():" + taskExecLog.getSumLogId() + "已存在");
							continue;
						}
						DynamicObject taskSumLog = BusinessDataServiceHelper.newDynamicObject("fcs_taskexesum_log");
						// A run reported as SUCCESS is checked against its stored details. For
						// example, three details with one FAIL result give count 1, so FAIL is
						// saved; zero failures keeps SUCCESS.
						if(TaskExecuteStatusEnum.SUCCESS.getValue().equals(taskExecLog.getExestatus())) {
							// The query sees only detail rows already stored. Details built
							// earlier in this loop are not saved until the batch save below.
							DynamicObjectCollection detailLogs =QueryServiceHelper.query("fcs_taskexedetail_log",
									"id,result,sumlogid",
									new QFilter[]{new QFilter("sumlogid", "=", taskExecLog.getSumLogId())});
							long count = detailLogs.stream().filter(l -> TaskExecuteStatusEnum.FAIL.getValue().equals(l.getString("result"))).count();
							logger.info("保存汇总日志，查到明细日志执行失败的个数：" + count);
							taskSumLog.set("exestatus", count > 0 ?TaskExecuteStatusEnum.FAIL.getValue():TaskExecuteStatusEnum.SUCCESS.getValue());
						}else {
							// Any status other than SUCCESS is stored exactly as reported.
							taskSumLog.set("exestatus", taskExecLog.getExestatus());
						}
						taskSumLog.set("taskflownumber",taskExecLog.getTaskNumber());
						taskSumLog.set("taskflowname",taskExecLog.getTaskName());
						taskSumLog.set("executor",taskExecLog.getExecutor());
						// Both summary and detail rows cut exception to 255 characters, and
						// neither writes an exception_TAG copy.
						taskSumLog.set("exception", taskExecLog.getException() != null
								? taskExecLog.getException().substring(0, Math.min(255, taskExecLog.getException().length())) : null);
						taskSumLog.set("createtime",new Date(taskExecLog.getTime()));
						taskSumLog.set("endtime",new Date(taskExecLog.getEndTime()));
						taskSumLog.set("sumlogid",taskExecLog.getSumLogId());
						logList.add(taskSumLog);
					}
				}
				// The save runs before sendErrorMessage inside the same try block, so a failure
				// while sending also rolls back the saved rows and denies the message.
				if (EmptyUtil.isNoEmpty(logList)) {
					SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
				}
				// 发送异常信息
				sendErrorMessage(needMessageLog);
			}catch(Exception e) {
				logger.error(e);
				tx.markRollback();
				acker.deny(messageId);
				return;
			}
		}
		acker.ack(messageId);
	}

	/**
	 * Sends one warning per failed detail log to its exception receiver. The title includes the
	 * task number, and the content names the bill and operation that failed. Each message links to
	 * the detail-log list filtered by that run's sumlogid.
	 */
	private void sendErrorMessage(List<TaskExecLog> needMessageLog) {
		for (TaskExecLog log : needMessageLog){
			MessageInfo message = new MessageInfo();
			message.setTag(ResManager.loadKDString("任务编排方案", "TaskExecLogConsumer_0", "tmc-fcs-mservice", new Object[0]));
			message.setTitle(ResManager.loadKDString("任务编排方案%s执行异常通知", "TaskExecLogConsumer_1", "tmc-fcs-mservice", new Object[]{log.getTaskNumber()}));
			// These values fill the placeholders %1$s to %4$s in order: the entity's display name,
			// the bill number, the operation name and the exception text. The exception is passed
			// in full, not cut to 255 characters.
			Object[] params = new Object[]{
					EntityMetadataCache.getDataEntityType(log.getMainEntity()).getDisplayName(),
					log.getBizBillno(),
					log.getOperateName(),
					log.getException()};
			message.setContent(String.format(ResManager.loadKDString("%1$s+%2$s+%3$s+%4$s", "TaskExecLogConsumer_2", "tmc-fcs-mservice", new Object[0]), params));
			String url = UrlService.getDomainContextUrl() + "/index.html?formId=fcs_taskexedetail_log&type=list&list_formId=bos_list&sumlogid=" + log.getSumLogId();
			message.setContentUrl(url);
			// Only the single exception receiver is addressed, and the message type is set to
			// warning.
			message.setUserIds(Collections.singletonList(log.getExceptionReceiver()));
			message.setType("warning");
			MessageCenterServiceHelper.sendMessage(message);
		}
	}
}
