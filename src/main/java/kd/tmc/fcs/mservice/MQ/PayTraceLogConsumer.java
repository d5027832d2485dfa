/*
 * Consumes paytracelog topic messages whose data key holds JSON-encoded PayTraceLog records, and
 * saves each one as a new fcs_paytracelog object in a new transaction. Records whose id is already
 * stored are skipped, so a redelivered message does not duplicate rows. Any exception rolls back
 * the transaction and denies the message. Otherwise the message is acked after the transaction
 * handle closes.
 */
package kd.tmc.fcs.mservice.MQ;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.log.bean.PayTraceLog;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 支付跟踪日志保存
 **/
public class PayTraceLogConsumer implements IMessageConsumer {
	private static Log logger = LogFactory.getLog(PayTraceLogConsumer.class);

	@Override
	public boolean canApply(String topic) {
		return "paytracelog".equals(topic);
	}

	@Override
	public void onMessage(Object message, String messageId, boolean isResend, MessageAcker acker) {
		try (TXHandle tx = TX.requiresNew()) {
			try {
				Map<String, Object> msgParam = (Map<String, Object>) message;

				List<String> logStrList = (List<String>) msgParam.get("data");
				List<DynamicObject> logList = new ArrayList<>(logStrList.size());

				for (String logStr : logStrList) {
					PayTraceLog traceLogInfo = JSON.parseObject(logStr, PayTraceLog.class);

					Long traceLogInfoId = traceLogInfo.getId();

					// Records without an id skip the existence check and are always inserted.
					if (EmptyUtil.isNoEmpty(traceLogInfoId) &&
							QueryServiceHelper.exists("fcs_paytracelog", traceLogInfoId)) {
						logger.info("重复日志已存在，不重复插入:{}", traceLogInfoId);
						continue;
					}

					// 根据MQ消息反序列化生成动态实体对象
					DynamicObject traceLogObj =
							BusinessDataServiceHelper.newDynamicObject("fcs_paytracelog");
					// Without an id, the new object keeps the id it was created with.
					if (EmptyUtil.isNoEmpty(traceLogInfoId)) {
						traceLogObj.set("id", traceLogInfoId);
					}
					traceLogObj.set("billtype", traceLogInfo.getEntityType());
					traceLogObj.set("billid", traceLogInfo.getBillId());
					traceLogObj.set("billnumber", traceLogInfo.getBillNumber());
					traceLogObj.set("level", traceLogInfo.getLevel());
					traceLogObj.set("source", traceLogInfo.getSource());
					traceLogObj.set("paystep", traceLogInfo.getStep());
					traceLogObj.set("classname", traceLogInfo.getClassName());
					traceLogObj.set("methodname", traceLogInfo.getMethod());
					traceLogObj.set("linenum", traceLogInfo.getLine());
					traceLogObj.set("taginfo", traceLogInfo.getTag());
					traceLogObj.set("createtime", new Date(traceLogInfo.getTime()));

					traceLogObj.set("traceid", traceLogInfo.getTraceId());

					// Keeps at most the first 255 characters: e.g. a 300-character info stores 255
					// characters here and the full text in detailinfo_TAG.
					traceLogObj.set("detailinfo",
							traceLogInfo.getInfo() != null ?
									traceLogInfo.getInfo().substring(0, Math.min(traceLogInfo.getInfo().length(), 255)) : null);
					traceLogObj.set("detailinfo_TAG", traceLogInfo.getInfo());
					// Uses the same 255-character cut as detailinfo, with the full text in
					// exception_TAG.
					traceLogObj.set("exception",
							traceLogInfo.getException() != null ?
									traceLogInfo.getException().substring(0, Math.min(traceLogInfo.getException().length(), 255)) :
									null);
					traceLogObj.set("exception_TAG", traceLogInfo.getException());

					logList.add(traceLogObj);
				}

				// A batch made only of duplicates saves nothing but is still acked.
				if (EmptyUtil.isNoEmpty(logList)) {
					SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
				}
			} catch (Exception e) {
				logger.error(e);
				tx.markRollback();
				// Denying and returning inside the try means the ack below is never reached after
				// a failure.
				acker.deny(messageId);
				return;
			}
		}
		// 消费成功
		acker.ack(messageId);
	}
}
