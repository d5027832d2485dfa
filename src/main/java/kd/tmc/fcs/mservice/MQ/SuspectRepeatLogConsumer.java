/*
 * Stores suspected-duplicate logs for the "suspect" type. It runs only when the issuspectlogenable
 * parameter is on; otherwise the message is acknowledged without being stored. Each JSON string in
 * the message's "data" list becomes one fcs_suspectlog header, and that header's "entry"
 * collection gets one row per SuspectRepeatDetail. All headers are saved together in a new
 * transaction. Any exception rolls the transaction back and denies the message; success leads to
 * an ack once the transaction block has closed.
 */
package kd.tmc.fcs.mservice.MQ;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.log.bean.SuspectRepeatDetail;
import kd.tmc.fbp.common.log.bean.SuspectRepeatLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.FcsParameterHelper;

public class SuspectRepeatLogConsumer implements IMessageConsumer{
	private static final Log logger = LogFactory.getLog(SuspectRepeatLogConsumer.class);

	@Override
	public boolean canApply(String type) {
		return "suspect".equals(type);
	}

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		// The parameter is read for the org of the current request context. A disabled flag still
		// acks the message, so the broker treats it as consumed.
		boolean isSuspectLogEnable =  FcsParameterHelper.getAppBoolParameter(RequestContext.get().getOrgId(), "issuspectlogenable");
		if (!isSuspectLogEnable) {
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
				for(String logStr : logStrList) {
					SuspectRepeatLog log = JSON.parseObject(logStr, SuspectRepeatLog.class);
					Long suspectLogid = log.getId();
					// Records whose id already exists are skipped, so a resent batch is not stored
					// twice. Records without an id bypass this check.
					if (EmptyUtil.isNoEmpty(suspectLogid) && QueryServiceHelper.exists("fcs_suspectlog", suspectLogid)) {
						logger.info("重复日志已存在，不重复插入:{}", suspectLogid);
						continue;
					}
					DynamicObject repeatLog = BusinessDataServiceHelper.newDynamicObject("fcs_suspectlog");
					if (EmptyUtil.isNoEmpty(suspectLogid)) {
						repeatLog.set("id", suspectLogid);
					}
					repeatLog.set("repeatset", log.getRepeatSet());
					repeatLog.set("logtype", log.getLogType());
					repeatLog.set("traceid", log.getTraceId());
					repeatLog.set("costtime", log.getCostTime());
					repeatLog.set("exception", log.getException() != null
							? log.getException().substring(0, Math.min(255, log.getException().length())) : null);
					repeatLog.set("exception_TAG", log.getException());
					repeatLog.set("createtime", new Date(log.getTime()));
					// creator is the current user of the request context, not a value carried in
					// the log.
					repeatLog.set("creator", RequestContext.get().getCurrUserId());
					List<SuspectRepeatDetail> detailList = log.getDetailList();
					DynamicObjectCollection entryList = repeatLog.getDynamicObjectCollection("entry");
					// Clearing first means the entries are exactly the rows built from detailList.
					// A null or empty detail list leaves the header with no entry rows.
					entryList.clear();
					if (EmptyUtil.isNoEmpty(detailList)) {
						DynamicObject entry;
						for (SuspectRepeatDetail detail : detailList) {
							entry = entryList.addNew();
							entry.set("destbilltype", detail.getDestBillType());
							entry.set("destbillid", detail.getDestBillId());
							entry.set("destnumber", detail.getDestNumber());

						}
					}
					logList.add(repeatLog);
				}
				if (EmptyUtil.isNoEmpty(logList)) {
					// All headers and their entries go out in one save call, and nothing is saved
					// when every record was skipped.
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
