/*
 * Consumes messages on the banklog topic, each carrying a list of JSON-encoded BankLog records,
 * and persists them in one new transaction. Each record becomes a bei_banklog business object with
 * entry rows, plus a bei_banklog_new log-store row. onMessage parses the batch, bulk-loads
 * existing rows of both entities and fetches current pay states for eligible payment bills. It
 * then fills each record through the fill methods and writes everything in saveAll. The message is
 * acked only when every step succeeds; otherwise it is denied.
 */
package kd.tmc.fcs.mservice.MQ;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.bean.BankLog;
import kd.tmc.fbp.common.log.bean.BankLogDetail;
import kd.tmc.fbp.common.util.EmptyUtil;

/*
 * 银企日志保存
 */
public class BankLogConsumer implements IMessageConsumer {

	private static Log logger = LogFactory.getLog(BankLogConsumer.class);

	@Override
	public boolean canApply(String topic) {
		// Only the exact, case-sensitive topic name banklog is handled here; a null topic yields
		// false.
		return "banklog".equals(topic);
	}

	@Override
	public void onMessage(Object message, String messageId, boolean isResend, MessageAcker acker) {
		// Starts false so that the early return and both caught exceptions all end in deny in the
		// finally block.
		boolean ackFlag = false;

		// Runs in a fresh transaction independent of any caller's, so a rollback here discards
		// only this batch.
		try (TXHandle tx = TX.requiresNew()) {

			try {
				Map<String, Object> msgParam = (Map<String, Object>) message;
				// The payload is read from key data as a list of JSON strings; a missing key makes
				// the stream below throw, which the inner catch turns into rollback and deny.
				List<String> logStrList = (List<String>) msgParam.get("data");
				List<BankLog> bankLogList =
						logStrList.stream().map(l -> JSON.parseObject(l, BankLog.class)).collect(Collectors.toList());

				// IDs are gathered once so both entities can be loaded in bulk instead of per
				// record.
				Object[] bankLogIdArr = bankLogList.stream().map(log -> log.getId()).toArray();
				Map<Object, DynamicObject> dbBankLogMap = loadDbBankLogMap(bankLogIdArr);

				// Only update records (isInitSave false) are checked: e.g. in a batch with IDs 1
				// and 2 where 2 is an update not yet stored, the result is false, because an
				// update cannot be applied before its initial insert.
				boolean isAllSave =
						bankLogList.stream().filter(l -> !l.isInitSave()).map(l -> l.getId()).allMatch(dbBankLogMap::containsKey);
				if (!isAllSave) {
					// Leaves with ackFlag still false, so the whole batch is denied, including any
					// initial-save records in it.
					return;
				}

				// The ID count is passed as the row limit because each ID matches at most one row.
				Map<Long, DynamicObject> dbBankLognewMap = loadDbBankLogNewMap(bankLogIdArr, bankLogIdArr.length);

				// 批量查询 单号--单据状态 的索引
				List<String> logPayTypes = Arrays.asList("pay", "overseaPay", "linkpay");
				// Only payment-type logs are passed to the bill pay-state lookup; other types keep
				// the states from the message.
				List<BankLog> payBankLogList =
						bankLogList.stream().filter(l -> logPayTypes.contains(l.getBankLogType())).collect(Collectors.toList());
				Map<Long, String> bankBillPayStateMap = queryBankBillPayStates(payBankLogList);

				// 业务日志对象列表
				List<DynamicObject> logList = new ArrayList<>(logStrList.size());

				// 仅插入数据库的逻辑日志列表
				List<DynamicObject> logNewInsertList = new ArrayList<>(logStrList.size());
				// 仅更新数据库的逻辑日志列表
				List<DynamicObject> logNewUpdateList = new ArrayList<>(logStrList.size());

				for (BankLog bankLog : bankLogList) {

					DynamicObject bankLogObj;
					DynamicObject bankLogNewObj;
					if (bankLog.isInitSave()) {
						// Skips an initial save already stored so a redelivered message does not
						// insert the same ID twice; the skipped record also gets no log-store row.
						if (QueryServiceHelper.exists("bei_banklog", bankLog.getId())) {
							logger.info("银企日志已存在，不重复插入:{}", bankLog.getId());
							continue;
						}
						bankLogObj = BusinessDataServiceHelper.newDynamicObject("bei_banklog");
						bankLogObj.set("id", bankLog.getId());
						bankLogNewObj = BusinessDataServiceHelper.newDynamicObject("bei_banklog_new");
						bankLogNewObj.set("id", bankLog.getId());
						logNewInsertList.add(bankLogNewObj);
					} else {
						// Present here because the isAllSave check above returned early otherwise.
						bankLogObj = dbBankLogMap.get(bankLog.getId());

						bankLogNewObj = dbBankLognewMap.get(bankLog.getId());
						// A log-store row can be missing even when the business row exists, so one
						// is created and inserted instead of updated.
						if (bankLogNewObj != null) {
							logNewUpdateList.add(bankLogNewObj);
						} else {
							bankLogNewObj = BusinessDataServiceHelper.newDynamicObject("bei_banklog_new");
							bankLogNewObj.set("id", bankLog.getId());
							logNewInsertList.add(bankLogNewObj);
						}
					}

					// The record time is epoch milliseconds; the same Date is written to both
					// entities.
					Date date = new Date(bankLog.getTime());

					// 填充日志项
					fillBankLogFields(bankLogObj, bankLog, date);
					fillBankLogNewFields(bankLogNewObj, bankLog, date);

					// Rebuilds the entry rows using the pay states fetched before the loop.
					fillEntries(bankLogObj, bankLog, bankBillPayStateMap);

					logList.add(bankLogObj);
				}

				// 批量保存
				saveAll(logList, logNewInsertList, logNewUpdateList);

				// 消费成功
				ackFlag = true;
			} catch (Exception e) {
				// Any failure in parsing, loading or saving discards all writes of this batch.
				logger.error(e);
				tx.markRollback();
			}

		} catch (Exception e2) {
			// Reached when closing the transaction handle throws; the batch is then denied.
			ackFlag = false;
			logger.error("TXHandle close exception, messageId:{}", messageId, e2);
		} finally {
			// Exactly one of ack or deny is sent for every message.
			if (ackFlag) {
				acker.ack(messageId);
			} else {
				acker.deny(messageId);
			}
		}
	}

	/**
	 * 查询数据库中现存的业务实体
	 */
	private Map<Object, DynamicObject> loadDbBankLogMap(Object[] bankLogIdArr) {
		// IDs with no stored row are absent from the loaded array and so from the map; toMap
		// throws if a primary key appears twice.
		DynamicObject[] bankLogArr = TmcDataServiceHelper.load(bankLogIdArr, EntityMetadataCache.getDataEntityType("bei_banklog"));
		// (pk, DynamicObject)
		return Arrays.stream(bankLogArr).collect(Collectors.toMap(DataEntityBase::getPkValue, l -> l));
	}

	/**
	 * 查询数据库中现存的逻辑实体
	 */
	private Map<Long, DynamicObject> loadDbBankLogNewMap(Object[] bankLogIdArr, int limit) {
		// 只查询必要字段
		DynamicObjectCollection bankLogNews = LogORM.create().query("bei_banklog_new",
				"id,username,opname,opdesc,opdate,sendinfo_tag,receiveinfo_tag,sendexceptioninfo_tag,receiveexceptioninfo_tag,bizexceptioninfo_tag",
				new QFilter[]{new QFilter("id", "in", Arrays.asList(bankLogIdArr))}, limit, 0);
		// Keyed by the Long id so lookups with the BankLog ID match; a duplicate id would make
		// toMap throw.
		return bankLogNews.stream().collect(Collectors.toMap(s -> s.getLong("id"), v -> v));
	}

	private void fillEntries(DynamicObject bankLogObj, BankLog bankLog, Map<Long, String> bankBillPayStateMap) {

		DynamicObjectCollection entryList = bankLogObj.getDynamicObjectCollection("entryentity");
		// Clearing first makes a re-sent or updated log replace its entry rows instead of
		// appending duplicates.
		entryList.clear();

		List<BankLogDetail> detailList = bankLog.getDetailList();
		// A null or empty detail list produces exactly one entry row built from the header fields.
		if (detailList == null || detailList.size() == 0) {

			fillEntryWithoutDetail(entryList, bankLog);

		} else {

			fillEntryWithDetail(entryList, detailList, bankLog, bankBillPayStateMap);

		}
	}

	private void fillEntryWithDetail(DynamicObjectCollection entryList, List<BankLogDetail> detailList, BankLog bankLog,
			Map<Long, String> bankBillPayStateMap) {
		// 有明细信息
		for (BankLogDetail logDetail : detailList) {
			DynamicObject entry = entryList.addNew();
			entry.set("e_billorg", logDetail.getBillOrgId());
			entry.set("e_billtype", logDetail.getBillType());
			entry.set("e_billid", logDetail.getBillId());
			entry.set("e_billnumber", logDetail.getBillNumber());
			entry.set("e_acctbank", logDetail.getAcctBankId());
			entry.set("e_paybilltype", logDetail.getPayBillType());
			entry.set("e_paybillid", logDetail.getPayBillId());
			// 明细有日志类型时优先使用明细的日志类型
			if (logDetail.getLogType() != null) {
				entry.set("e_banklogtype", logDetail.getLogType());
			} else {
				entry.set("e_banklogtype", bankLog.getBankLogType());
			}
			entry.set("e_payamt", logDetail.getPayAmt());

			// The bill lookup overrides the message only with a terminal state: e.g. a stored
			// success state replaces an in-progress state from the message, while null or a
			// non-terminal value keeps the message's own state.
			String latestPayState = null;
			if (bankBillPayStateMap != null) {
				latestPayState = bankBillPayStateMap.get(logDetail.getBillId());
			}

			if (isTerminalState(latestPayState)) {
				entry.set("e_bankpaystate", latestPayState);
				logger.info("保存日志时是从业务单机获取最新终态:{}", latestPayState);
			} else {
				entry.set("e_bankpaystate", logDetail.getPayState());
			}

		}
	}

	private void fillEntryWithoutDetail(DynamicObjectCollection entryList, BankLog bankLog) {
		// 没有明细信息
		DynamicObject entry = entryList.addNew();
		entry.set("e_billorg", bankLog.getCompanyId());
		entry.set("e_billtype", bankLog.getSourceBillType());
		entry.set("e_billid", bankLog.getSourceId());
		entry.set("e_billnumber", bankLog.getSourceBillNo());

		// 根据银行账号，通过编号，获取银行信息
		QFilter acctNumFilter = new QFilter("number", "=", bankLog.getAccountBankNo());
		// Resolves the bank account number to its bd_accountbanks id through a cached single-row
		// lookup; if nothing matches, e_acctbank stays unset.
		DynamicObject idObj = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id", new QFilter[]{acctNumFilter});
		if (idObj != null) {
			entry.set("e_acctbank", idObj.getPkValue());
		}

		entry.set("e_paybilltype", bankLog.getSourceBillType());
		entry.set("e_paybillid", bankLog.getSrcBizId());
		entry.set("e_banklogtype", bankLog.getBankLogType());
		entry.set("e_payamt", bankLog.getPayTotalAmt());
	}

	private static void fillBankLogNewFields(DynamicObject bankLogNewObj, BankLog bankLog, Date date) {
		// A null target is skipped instead of throwing.
		if (bankLogNewObj == null) {
			return;
		}
		bankLogNewObj.set("opname", bankLog.getBankLogType());
		bankLogNewObj.set("opdesc", bankLog.getSourceBillType());
		bankLogNewObj.set("opdate", date);
		bankLogNewObj.set("username", bankLog.getExecutor());
		bankLogNewObj.set("sendinfo_tag", bankLog.getSendInfo());
		bankLogNewObj.set("receiveinfo_tag", bankLog.getReceiveInfo());
		bankLogNewObj.set("sendexceptioninfo_tag", bankLog.getSendExceptionInfo());
		bankLogNewObj.set("receiveexceptioninfo_tag", bankLog.getReceiveExceptionInfo());
		bankLogNewObj.set("bizexceptioninfo_tag", bankLog.getBizexceptioninfo());
	}

	private static void fillBankLogFields(DynamicObject bankLogObj, BankLog bankLog, Date date) {
		if (bankLogObj == null) {
			return;
		}
		bankLogObj.set("banklogtype", bankLog.getBankLogType());
		bankLogObj.set("time", date);
		bankLogObj.set("accountbank", bankLog.getAccountBankNo());
		bankLogObj.set("sourcebilltype", bankLog.getSourceBillType());
		bankLogObj.set("sourcebillno", bankLog.getSourceBillNo());
		bankLogObj.set("executor", bankLog.getExecutor());
		bankLogObj.set("isexception", bankLog.getIsException());
		bankLogObj.set("exceptionmsg", bankLog.getExceptionMsg());
		bankLogObj.set("sourceid", bankLog.getSourceId());
		bankLogObj.set("srcbizid", bankLog.getSrcBizId());
		bankLogObj.set("company", bankLog.getCompanyId());
		bankLogObj.set("bankpaystate", bankLog.getBankPayState());
		bankLogObj.set("transtype", bankLog.getTransType());
		bankLogObj.set("paytotalamt", bankLog.getPayTotalAmt());
		bankLogObj.set("paycurrency", bankLog.getPayCurrencyId());
		// 交易唯一序列
		bankLogObj.set("requestid", bankLog.getRequestId());
	}

	/**
	 * Business objects go through SaveServiceHelper, while log-store rows are written through
	 * LogORM in separate insert and update calls, matching the split made in onMessage.
	 */
	private void saveAll(List<DynamicObject> logList, List<DynamicObject> logNewInsertList,
			List<DynamicObject> logNewUpdateList) {
		if (EmptyUtil.isNoEmpty(logList)) {
			SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
		}

		if (logNewInsertList.size() > 0) {
			LogORM.create().insert(logNewInsertList);
		}
		if (logNewUpdateList.size() > 0) {
			LogORM.create().update(logNewUpdateList);
		}
	}

	/**
	 * 批量查询单据状态索引
	 *
	 * @param bankLogList 日志列表
	 * @return <单据ID, 支付状态值>
	 */
	private Map<Long, String> queryBankBillPayStates(List<BankLog> bankLogList) {
		Map<Long, String> result = new HashMap<>();

		// 延迟阈值：30秒，如果日志时间离现在不足30秒，认为可能还没落库，跳过
		final long DELAY_THRESHOLD_MS = 30 * 1000L;
		// One timestamp is used for the whole batch, so every record is measured against the same
		// now.
		long now = System.currentTimeMillis();

		// 收集所有可能需要回查的单据（当前状态为非终态的）
		// entityType -> List<billId>
		Map<String, List<Long>> entityToIdsMap = new HashMap<>();

		for (BankLog bankLog : bankLogList) {
			// 1. 条件一：时效性检查
			if (now - bankLog.getTime() < DELAY_THRESHOLD_MS) {
				continue;
			}

			String entityName = bankLog.getSourceBillType();

			// 2. 条件二：实体类型过滤（仅处理 bei_bankpaybill）
			if (entityName == null || !"bei_bankpaybill".equals(entityName)) {
				continue;
			}

			List<BankLogDetail> detailList = bankLog.getDetailList();
			if (detailList == null || detailList.isEmpty()) {
				continue;
			}

			// 3. 条件三：当前状态非失败终态检查 (TF)
			for (BankLogDetail detail : detailList) {
				// Details already in the failed terminal state TF need no refresh.
				if (BeBillStatusEnum.TF.getValue().equals(detail.getPayState())) {
					continue;
				}

				// Details without a bill id cannot be looked up.
				if (EmptyUtil.isNoEmpty(detail.getBillId())) {
					entityToIdsMap.computeIfAbsent(entityName, k -> new ArrayList<>()).add(detail.getBillId());
				}
			}
		}

		// 分组查询
		for (Map.Entry<String, List<Long>> entry : entityToIdsMap.entrySet()) {
			String entityName = entry.getKey();
			List<Long> ids = entry.getValue();

			String payStateField = getPayStateField(entityName);

			// 每次必然查询数据库最新状态，确保获取到可能已更新的单据状态
			try {
				// Selects only id and the pay-state column, fetching all ids of one entity in a
				// single IN query.
				DynamicObjectCollection bills = QueryServiceHelper.query(entityName, String.join(",", "id", payStateField),
						new QFilter[]{new QFilter("id", "in", ids)});

				for (DynamicObject bill : bills) {
					result.put(bill.getLong("id"), bill.getString(payStateField));
				}
			} catch (Exception e) {
				// A failed query leaves those ids out of the result, so their entries fall back to
				// the message state instead of failing the batch.
				logger.warn("queryBankBillPayStates fail, entity:{}, ids:{}", entityName, ids, e);
			}
		}

		return result;

	}

	private String getPayStateField(String entityName) {
		// Any other entity name maps to paystate.
		if ("bei_bankpaybill".equals(entityName)) {
			return "bankpaystate";
		}
		return "paystate";
	}

	private boolean isTerminalState(String payState) {
		// No lookup result counts as non-terminal, so the message state is kept.
		if (payState == null) {
			return false;
		}
		// Terminal means success (TS) or failure (TF) as judged by BeBillStatusEnum.
		return BeBillStatusEnum.isTS(payState) || BeBillStatusEnum.isTF(payState);
	}
}
