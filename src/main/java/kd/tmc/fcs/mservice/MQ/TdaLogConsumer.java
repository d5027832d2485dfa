/*
 * Stores logs for the "tdalog" type as fcs_tdalog rows. It first asks the tda service's
 * getSysParamValue for istdalogenable and acknowledges the message without storing anything when
 * that is false. The "data" entries are TdaLog objects and are used directly, without JSON
 * parsing. Entries that have no org view, or that match an already stored log, are skipped. The
 * rest are saved in one new transaction, and the message is acknowledged after the transaction
 * block; a failure inside it rolls the transaction back and denies the message.
 */
package kd.tmc.fcs.mservice.MQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.bean.TdaLog;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TdaLogConsumer implements IMessageConsumer {
	private static Log logger = LogFactory.getLog(TdaLogConsumer.class);

	@Override
	public boolean canApply(String type) {
		List<String> accessLogs = Collections.singletonList("tdalog");
		return accessLogs.contains(type);
	}

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		// This flag comes from a cross-app service call, not from the org-level parameter used by
		// the other consumers.
		boolean isLogEnable = (boolean) DispatchServiceHelper.invokeBizService("tmc", "tda", "tadSysParamService", "getSysParamValue", new Object[]{"istdalogenable"});
		if (!isLogEnable) {
			acker.ack(messageId);
			return;
		}
		try(TXHandle tx = TX.requiresNew()) {
			try {
				Map<String, Object> msgParam = (Map<String, Object>)message;
				List<TdaLog> tdaLogList = (List<TdaLog>) msgParam.get("data");
				List<DynamicObject> logList = new ArrayList<>(tdaLogList.size());
				for(TdaLog tdaLog : tdaLogList) {
					// Entries with a null org view are dropped without any log line.
					if (tdaLog.getOrgView() == null) {
						continue;
					}
					// A duplicate means a stored row with the same traceid, org and orgview.
					// Report and dataservice take part only when they are non-null.
					QFilter existsFilter = new QFilter("traceid", "=", tdaLog.getTraceid())
							.and("org", "=",tdaLog.getOrg())
							.and("orgview", "=", tdaLog.getOrgView());
					if (tdaLog.getReport() != null) {
						existsFilter.and("report", "=", tdaLog.getReport());
					}
					if (tdaLog.getDataservice() != null) {
						existsFilter.and("dataservice", "=", tdaLog.getDataservice());
					}
					if (QueryServiceHelper.exists("fcs_tdalog", existsFilter.toArray())) {
						logger.info("traceid:" +tdaLog.getTraceid()+ "已存在");
						continue;
					}
					DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fcs_tdalog");
					log.set("org",tdaLog.getOrg());
					log.set("orgview",tdaLog.getOrgView());
					log.set("report",tdaLog.getReport());
					log.set("dataservice",tdaLog.getDataservice());
					log.set("schedule",tdaLog.getSchedule());
					log.set("snapitem",tdaLog.getSnapitem());
					log.set("type",tdaLog.getType());
					log.set("costtime",tdaLog.getCosttime());
					// createtime is the moment of consumption; the log carries no time of its own
					// here.
					log.set("createtime", DateUtils.getCurrentTime());
					log.set("traceid",tdaLog.getTraceid());
					log.set("exception", tdaLog.getException() != null
							? tdaLog.getException().substring(0, Math.min(255, tdaLog.getException().length())) : null);
					log.set("exception_TAG", tdaLog.getException());
					// desc follows the same 255-character cut as exception, but only exception
					// keeps an uncut copy in exception_TAG.
					log.set("desc", tdaLog.getDesc() != null
							? tdaLog.getDesc().substring(0, Math.min(255, tdaLog.getDesc().length())) : null);
					log.set("creator",RequestContext.get().getCurrUserId());
					// New rows always start in the SAVE bill status.
					log.set("billstatus", BillStatusEnum.SAVE.getValue());
					logList.add(log);
				}
				if (EmptyUtil.isNoEmpty(logList)) {
					SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
				}
			}catch(Exception e) {
				logger.error(e);
				tx.markRollback();
				acker.deny(messageId);
				return;
			}
		}
		acker.ack(messageId);
	}
	
}
