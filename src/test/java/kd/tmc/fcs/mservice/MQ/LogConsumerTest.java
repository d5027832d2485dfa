/*
 * Tests the consumer of the tmc fcs.paylog queue end to end. Each test loads a user context and
 * settings, seeds the store, publishes a {type, data} message (or lets PayLogger publish one),
 * delivers it, and reads back whether it was acked or denied and which rows were stored. The tests
 * cover bank logs (insert and update), pay trace, repeat control, suspect, task execution and TDA
 * logs. They show that a repeated message adds no duplicate rows, that logs gated by parameters
 * are acked without being stored, and that one bad entry, or a failure after saving, denies the
 * whole batch and leaves no rows behind.
 */
package kd.tmc.fcs.mservice.MQ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MQFactory;
import kd.bos.stub.Host;
import kd.bos.stub.MQHost;
import kd.bos.stub.Store;
import kd.tmc.fbp.common.bean.TdaLog;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;
import kd.tmc.fbp.common.log.bean.SuspectRepeatDetail;
import kd.tmc.fbp.common.log.bean.SuspectRepeatLog;

/** The log queue's messages, delivered by the MQ stand-in to the registered dispatcher. */
class LogConsumerTest {

	/**
	 * Turns on the suspect and task flow application parameters, and makes the TDA system
	 * parameter service answer true, so every gated log type is stored.
	 */
	private static final String ALL_ON = "{appParameters:{issuspectlogenable:true,istaskflowlogenable:true},"
			+ "services:{'tda.tadSysParamService.getSysParamValue':{istdalogenable:true}}}";
	/**
	 * Only the TDA parameter is given, and it answers false. The suspect and task flow parameters
	 * are absent.
	 */
	private static final String ALL_OFF = "{services:{'tda.tadSysParamService.getSysParamValue':{istdalogenable:false}}}";

	private static void host(String settings, String data) {
		// User 10 named tester in org 100 is the context; tests check that stored rows take their
		// creator and username from it.
		Host.load(JSON.parseObject("{userId:10,userName:'tester',orgId:100,traceId:'tr-1'}"), JSON.parseObject(settings));
		Store.clear();
		// Each top-level key is an entity name, and its array becomes that entity's rows.
		JSONObject rows = JSON.parseObject(data);
		for (String entity : rows.keySet()) {
			Store.seed(entity, rows.getJSONArray(entity));
		}
	}

	/** Publishes {type, data} to the log queue, delivers it, and answers "ack" or "deny". */
	private static String send(String type, Object... data) {
		Map<String, Object> message = new HashMap<>();
		message.put("type", type);
		// data is always a list, even for a single log, because the consumer handles batches.
		message.put("data", Arrays.asList(data));
		MQFactory.get().createSimplePublisher("tmc", "fcs.paylog").publish(message);
		return deliverLast();
	}

	/**
	 * The id of the last published message is the queue name plus the count of messages published
	 * so far. For example, a test's second publish gives "tmc.fcs.paylog:2". "none" means the
	 * message was neither acked nor denied.
	 */
	private static String deliverLast() {
		MQHost.deliver();
		Map<String, List<Object>> out = Host.outboxes();
		String id = "tmc.fcs.paylog:" + out.get("mq:tmc.fcs.paylog").size();
		return out.getOrDefault("mq.ack", Collections.emptyList()).contains(id) ? "ack"
				: out.getOrDefault("mq.deny", Collections.emptyList()).contains(id) ? "deny" : "none";
	}

	/** A log as its sender puts it in "data": JSON text. */
	private static String log(String json) {
		// Parsing and then re-serializing turns the relaxed literals (unquoted keys, single
		// quotes) into the plain JSON text a sender would publish.
		return JSON.toJSONString(JSON.parseObject(json));
	}

	private static JSONArray rows(String entity) {
		JSONArray rows = Store.dump().getJSONArray(entity);
		// An entity with no rows yields an empty array, so size checks need no null test.
		return rows == null ? new JSONArray() : rows;
	}

	@Test
	void bankLogTakesTerminalStateOfPayBillLoggedOver30sAgo() {
		host("{}", "{bei_bankpaybill:[{id:501,billno:'BP-1',bankpaystate:'TS'},{id:502,billno:'BP-2',bankpaystate:'TS'}]}");
		// Sixty seconds back, well past the 30 seconds the test name refers to; the young log is
		// stamped now.
		long old = System.currentTimeMillis() - 60_000L;
		String oldLog = log("{id:1,initSave:true,bankLogType:'pay',sourceBillType:'bei_bankpaybill',executor:'tester',time:" + old
				+ ",detailList:[{billId:501,billNumber:'BP-1',payState:'TP',payAmt:10}]}");
		String youngLog = log("{id:2,initSave:true,bankLogType:'pay',sourceBillType:'bei_bankpaybill',time:" + System.currentTimeMillis()
				+ ",detailList:[{billId:502,billNumber:'BP-2',payState:'TP',payAmt:20}]}");

		assertEquals("ack", send("banklog", oldLog, youngLog));
		// Sending the same two logs again is still acked and adds no rows, as the size check below
		// shows.
		assertEquals("ack", send("banklog", oldLog, youngLog));

		JSONArray logs = rows("bei_banklog");
		assertEquals(2, logs.size());
		// The old log's entry takes the bill's stored state TS. The young one keeps TP from the
		// log.
		assertEquals("TS", logs.getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).getString("e_bankpaystate"));
		assertEquals("TP", logs.getJSONObject(1).getJSONArray("entryentity").getJSONObject(0).getString("e_bankpaystate"));
		assertEquals(2, rows("bei_banklog_new").size());
		// The username comes from the old log's executor field.
		assertEquals("tester", rows("bei_banklog_new").getJSONObject(0).getString("username"));
	}

	@Test
	void bankLogUpdateRewritesEntriesAndLogStoreRow() {
		// Bank log 3 already has two entries. Account bank 900 has number 6222, which the update
		// must resolve.
		host("{}", "{bei_banklog:[{id:3,banklogtype:'pay',entryentity:[{id:31,e_billid:7},{id:32,e_billid:8}]}],"
				+ "bei_banklog_new:[{id:3,opname:'pay'}],bd_accountbanks:[{id:900,number:'6222'}]}");

		// initSave false makes this an update of log 3, not an insert.
		assertEquals("ack", send("banklog", log("{id:3,initSave:false,bankLogType:'query',sourceBillType:'cas_paybill',sourceId:9,"
				+ "accountBankNo:'6222',receiveInfo:'ok',time:" + System.currentTimeMillis() + "}")));

		JSONObject bankLog = rows("bei_banklog").getJSONObject(0);
		assertEquals("query", bankLog.getString("banklogtype"));
		JSONArray entries = bankLog.getJSONArray("entryentity");
		// Both old entries are replaced by one built from sourceId 9 and the bank id found for
		// number 6222.
		assertEquals(1, entries.size());
		assertEquals(9L, entries.getJSONObject(0).getLongValue("e_billid"));
		assertEquals(900L, entries.getJSONObject(0).getLongValue("e_acctbank"));
		JSONObject logStore = rows("bei_banklog_new").getJSONObject(0);
		assertEquals("query", logStore.getString("opname"));
		// receiveInfo is saved into the _tag field of the log store row.
		assertEquals("ok", logStore.getString("receiveinfo_tag"));
	}

	@Test
	void bankLogBatchWithUpdateOfUnstoredRowIsDenied() {
		host("{}", "{}");
		long now = System.currentTimeMillis();
		// Log 5 is an update of a row that was never stored. The whole batch is denied, so the
		// insert of log 4 is not kept either.
		assertEquals("deny", send("banklog", log("{id:4,initSave:true,bankLogType:'pay',time:" + now + "}"),
				log("{id:5,initSave:false,bankLogType:'pay',time:" + now + "}")));
		assertEquals(0, rows("bei_banklog").size());
		assertEquals(0, rows("bei_banklog_new").size());
	}

	@Test
	void payTraceLogIsStoredOnceWithInfoCutTo255() {
		host("{}", "{}");
		// Three hundred characters, longer than the 255 the short field keeps.
		char[] info = new char[300];
		Arrays.fill(info, 'x');
		String trace = log("{id:11,entityType:'cas_paybill',billId:1,billNumber:'FK-1',step:'commit',line:42,time:"
				+ System.currentTimeMillis() + ",info:'" + new String(info) + "'}");
		assertEquals("ack", send("paytracelog", trace));
		assertEquals("ack", send("paytracelog", trace));
		JSONArray traces = rows("fcs_paytracelog");
		assertEquals(1, traces.size());
		assertEquals(255, traces.getJSONObject(0).getString("detailinfo").length());
		// The _TAG field keeps the full 300 characters.
		assertEquals(300, traces.getJSONObject(0).getString("detailinfo_TAG").length());
	}

	@Test
	void repeatCtrlLogsOfPayLoggerAreStored() {
		host("{}", "{}");
		RepeatCtrlLog log = new RepeatCtrlLog();
		log.setLogType("repeatctrl");
		log.setRepeatset(801L);
		log.setDestBillType("cas_paybill");
		log.setDestBillId(1L);
		log.setSourceBillId("77");
		log.setCheckresult("repeat");
		log.setTime(System.currentTimeMillis());
		// PayLogger publishes the message itself, so deliverLast is used instead of send.
		PayLogger.create(getClass()).logBatch(Collections.singletonList(log));

		assertEquals("ack", deliverLast());
		JSONObject row = rows("fcs_repeatctrlnew_log").getJSONObject(0);
		assertEquals("repeat", row.getString("checkresult"));
		assertEquals("77", row.getString("sourcebillid"));
		// No executor is set on the log, so the username comes from the host user.
		assertEquals("tester", row.getString("username"));
	}

	@Test
	void suspectLogsOfPayLoggerAreStoredWithEntries() {
		host(ALL_ON, "{}");
		SuspectRepeatLog log = new SuspectRepeatLog();
		log.setLogType("suspect");
		log.setRepeatSet(901L);
		log.setTime(System.currentTimeMillis());
		SuspectRepeatDetail detail = new SuspectRepeatDetail();
		detail.setDestBillType("cas_paybill");
		detail.setDestBillId(1L);
		detail.setDestNumber("FK-1");
		// The same detail is added twice and gives two entry rows, so entries are not
		// deduplicated.
		log.setDetailList(Arrays.asList(detail, detail));
		PayLogger.create(getClass()).logBatch(Collections.singletonList(log));

		assertEquals("ack", deliverLast());
		JSONObject row = rows("fcs_suspectlog").getJSONObject(0);
		assertEquals(901L, row.getLongValue("repeatset"));
		// creator is the host's userId 10.
		assertEquals(10L, row.getLongValue("creator"));
		assertEquals(2, row.getJSONArray("entry").size());
		assertEquals("FK-1", row.getJSONArray("entry").getJSONObject(0).getString("destnumber"));
	}

	@Test
	void failedTaskDetailWarnsAndSuccessSummaryWithStoredFailIsSavedAsFail() {
		// A failed detail is already stored under summary 70, which makes 70's incoming success
		// summary be saved as fail.
		host(ALL_ON, "{fcs_taskexedetail_log:[{id:1,sumlogid:70,bizbillid:5,operatekey:'audit',result:'fail'}]}");
		long now = System.currentTimeMillis();
		String detail = log("{sumLog:false,sumLogId:71,mainEntity:'cas_paybill',bizBillId:6,bizBillno:'FK-6',operatekey:'pay',"
				+ "operateName:'付款',result:'fail',exception:'余额不足',exceptionReceiver:10,time:" + now + "}");
		String summary = log("{sumLog:true,sumLogId:70,taskNumber:'TF-1',exestatus:'success',time:" + now + ",endTime:" + now + "}");

		// The failed detail under summary 71 also produces one warning message to receiver 10,
		// naming the operation, bill number and exception.
		assertEquals("ack", send("taskexecute", detail, summary));

		// One seeded row plus the new detail.
		assertEquals(2, rows("fcs_taskexedetail_log").size());
		assertEquals("fail", rows("fcs_taskexesum_log").getJSONObject(0).getString("exestatus"));
		List<Object> messages = Host.outboxes().get("messages");
		assertEquals(1, messages.size());
		String content = String.valueOf(((Map<?, ?>) messages.get(0)).get("content"));
		assertTrue(content.contains("付款处理") && content.contains("FK-6") && content.contains("付款") && content.contains("余额不足"), content);
	}

	@Test
	void tdaLogIsStoredOnceAndOneWithoutOrgViewIsSkipped() {
		host(ALL_ON, "{}");
		TdaLog tda = new TdaLog();
		tda.setOrg(100L);
		tda.setOrgView(1L);
		tda.setReport(3L);
		tda.setTraceid("t-1");
		tda.setType("report");
		TdaLog noView = new TdaLog();
		// This log has no org view, so it is skipped while the rest of the batch is still acked.
		noView.setTraceid("t-2");

		assertEquals("ack", send("tdalog", tda, noView));
		// Resending the stored log adds no second row.
		assertEquals("ack", send("tdalog", tda));

		JSONArray logs = rows("fcs_tdalog");
		assertEquals(1, logs.size());
		assertEquals("A", logs.getJSONObject(0).getString("billstatus"));
	}

	@Test
	void gatedTypesWithParameterOffAreAckedAndNotStored() {
		host(ALL_OFF, "{}");
		long now = System.currentTimeMillis();
		// Each gated type is acked even though its parameter is off, so the queue does not
		// redeliver it.
		assertEquals("ack", send("suspect", log("{id:21,repeatSet:901,time:" + now + "}")));
		assertEquals("ack", send("taskexecute", log("{sumLog:true,sumLogId:72,exestatus:'fail',time:" + now + "}")));
		TdaLog tda = new TdaLog();
		tda.setOrgView(1L);
		assertEquals("ack", send("tdalog", tda));
		assertEquals(0, rows("fcs_suspectlog").size() + rows("fcs_taskexesum_log").size() + rows("fcs_tdalog").size());
	}

	@Test
	void failureAfterSaveRollsBatchBackAndDeniesIt() {
		host(ALL_ON, "{}");
		// the failed detail names an entity without metadata: the warning fails after the rows were saved
		assertEquals("deny", send("taskexecute", log("{sumLog:false,sumLogId:73,mainEntity:'no_such_entity',bizBillId:1,"
				+ "operatekey:'pay',result:'fail',exceptionReceiver:10,time:" + System.currentTimeMillis() + "}")));
		// The detail row written before the warning failed is rolled back with the batch.
		assertEquals(0, rows("fcs_taskexedetail_log").size());
	}

	@Test
	void malformedEntryDeniesTheBatch() {
		host(ALL_ON, "{}");
		// The raw "{not json" entry is not passed through log(), so it stays unparsable and the
		// valid repeat control log ahead of it is not stored.
		assertEquals("deny", send("repeatctrl", log("{id:31,logType:'repeatctrl',destBillId:1}"), "{not json"));
		assertEquals(0, rows("fcs_repeatctrlnew_log").size());
		TdaLog tda = new TdaLog();
		tda.setOrgView(1L);
		// The same all-or-nothing rule holds for TDA logs.
		assertEquals("deny", send("tdalog", tda, "{not a tda log"));
		assertEquals(0, rows("fcs_tdalog").size());
	}
}
