/*
 * Stores repeat-control log batches. Each message carries a "data" list of JSON strings, and each
 * string is parsed into a RepeatCtrlLog and mapped onto a new fcs_repeatctrlnew_log object.
 * canApply accepts four log types, and all of them go to that one entity. The batch is inserted in
 * one new transaction. Any exception rolls it back and denies the message; on success the ack is
 * sent only after the transaction block has closed.
 */
package kd.tmc.fcs.mservice.MQ;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepeatLogConsumer implements IMessageConsumer {
	private static Log logger = LogFactory.getLog(RepeatLogConsumer.class);
	@Override
	public boolean canApply(String type) {
		List<String> accessLogs = Arrays.asList("payaccess", "repeatctrl", "accessrecord", "bizcheck");
		return accessLogs.contains(type);
	}

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		try(TXHandle tx = TX.requiresNew()) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> msgParam = (Map<String, Object>)message;
				@SuppressWarnings("unchecked")
				List<String> logStrList = (List<String>) msgParam.get("data");
				List<DynamicObject> logList = new ArrayList<>(logStrList.size());
				for(String logStr : logStrList) {
					RepeatCtrlLog repeatCtrlLog = JSON.parseObject(logStr, RepeatCtrlLog.class);
					Long repeatCtrlLogId = repeatCtrlLog.getId();
					// A record whose id is already stored is skipped, so a redelivered batch does
					// not insert the same rows again. A record without an id is never checked and
					// is always inserted.
					if (EmptyUtil.isNoEmpty(repeatCtrlLogId) && QueryServiceHelper.exists("fcs_repeatctrlnew_log", repeatCtrlLogId)) {
						logger.info("重复日志已存在，不重复插入:{}", repeatCtrlLogId);
						continue;
					}
					DynamicObject repeatLog = BusinessDataServiceHelper.newDynamicObject("fcs_repeatctrlnew_log");
					// Keeping the sender's id on the new row lets the existence check above match
					// it when the same message arrives again.
					if (EmptyUtil.isNoEmpty(repeatCtrlLogId)) {
						repeatLog.set("id", repeatCtrlLogId);
					}
					repeatLog.set("repeatset", repeatCtrlLog.getRepeatset());
					repeatLog.set("sourcebilltype", repeatCtrlLog.getSourceBillType());
					repeatLog.set("sourcebillid", repeatCtrlLog.getSourceBillId());
					repeatLog.set("costtime", repeatCtrlLog.getCostTime());
					repeatLog.set("opdate", new Date(repeatCtrlLog.getTime()));
					repeatLog.set("traceid", repeatCtrlLog.getTraceId());
					// The exception column keeps at most the first 255 characters: a 300-character
					// message is cut to characters 0 to 254. exception_TAG below gets the full
					// text, and null stays null.
					repeatLog.set("exception", repeatCtrlLog.getException() != null ? repeatCtrlLog.getException()
							.substring(0, Math.min(255, repeatCtrlLog.getException().length())) : null);
					repeatLog.set("exception_TAG", repeatCtrlLog.getException());
					repeatLog.set("logtype", repeatCtrlLog.getLogType());
					repeatLog.set("destbilltype", repeatCtrlLog.getDestBillType());
					repeatLog.set("destbillid", repeatCtrlLog.getDestBillId());
					// username is taken from the consumer's request context, not from the parsed
					// log.
					repeatLog.set("username", RequestContext.get().getUserName());
					repeatLog.set("checkresult", repeatCtrlLog.getCheckresult());
					logList.add(repeatLog);
				}
				if (EmptyUtil.isNoEmpty(logList)) {
					// Nothing is inserted when every record was skipped or the list was empty.
					LogORM.create().insert(logList);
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
