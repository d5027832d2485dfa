/*
 * Checks scheduled batch operations in two ways. runTask drives ScheduleExecuteTask with an audit
 * on cas_paybill, filtered by org number. runBatch drives one
 * AbstractScheduleExecute.startExecOperation with a canned OperationResult, to see how ids split
 * into successes and failures. Outcomes are read from the summary log fcs_scheduleopernew_log,
 * from the per-bill log via details, and from the last exec info written to the cache outbox. The
 * BeforeEach seeds four ORG-A bills (three in status B, one in A) and one ORG-B bill, which gives
 * the 4/3/1 totals several cases expect.
 */
package kd.tmc.fcs.mservice.scheduletask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleExceOperInfo;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleProposalExecInfo;

class ScheduleExecuteTest {

	@BeforeEach
	void seed() {
		Host.load(JSON.parseObject("{\"traceId\": \"tr-1\"}"), new JSONObject());
		Store.clear();
		Store.seed("bos_org", JSON.parseArray("[{\"id\": 100, \"number\": \"ORG-A\"}, {\"id\": 200, \"number\": \"ORG-B\"}]"));
		// Bill 12 is in status A and cannot be audited; bill 14 belongs to ORG-B and is outside an
		// ORG-A filter.
		Store.seed("cas_paybill", JSON.parseArray("[{\"id\": 11, \"billstatus\": \"B\", \"org\": 100},"
				+ "{\"id\": 12, \"billstatus\": \"A\", \"org\": 100}, {\"id\": 112, \"billstatus\": \"B\", \"org\": 100},"
				+ "{\"id\": 13, \"billstatus\": \"B\", \"org\": 100}, {\"id\": 14, \"billstatus\": \"B\", \"org\": 200}]"));
	}

	private static void runTask(String orgNumber, int batchSize) {
		// Selects cas_paybill rows whose org.number equals orgNumber and audits them batchSize at
		// a time.
		JSONObject params = JSON.parseObject("{\"schemaid\": 9001, \"entity\": \"cas_paybill\", \"oper\": \"audit\", \"batchsize\": " + batchSize + ","
				+ "\"datafilter\": [{\"property\": \"org.number\", \"cp\": \"=\", \"value\": \"" + orgNumber + "\"}], \"targetorgs\": [100, 200]}");
		new ScheduleExecuteTask().execute(RequestContext.get(), params);
	}

	private static Map<Long, String> details() {
		// Keyed by Long, so ids sort numerically (13 before 112); a second row for the same bill
		// would replace the first.
		Map<Long, String> details = new TreeMap<>();
		for (Object row : Store.dump().getJSONArray("fcs_scheduledetailnew_log")) {
			JSONObject r = (JSONObject) row;
			// Value is status:count:execdetails; an empty execdetails leaves a trailing colon.
			details.put(r.getLong("billid"), r.getString("status") + ":" + r.getString("count") + ":" + r.getString("execdetails"));
		}
		return details;
	}

	/** The exec info as the run last wrote it to the cache. */
	private static JSONObject lastCachedExecInfo() {
		// Needs at least one cache write; the last one is the exec info as the run left it.
		List<Object> writes = Host.outboxes().get("cache");
		return JSON.parseObject(((JSONObject) writes.get(writes.size() - 1)).getString("value"));
	}

	@Test
	void taskOperatesTheSelectedBillsInBatchesAndLogsEachBill() {
		// Four ORG-A bills in batches of two, so two batches.
		runTask("ORG-A", 2);

		JSONObject bills = new JSONObject();
		Store.dump().getJSONArray("cas_paybill").forEach(b -> bills.put(((JSONObject) b).getString("id"), ((JSONObject) b).getString("billstatus")));
		// 11, 112 and 13 move from B to C; 12 stays A; 14 (ORG-B) is untouched.
		assertEquals("{\"11\":\"C\",\"12\":\"A\",\"112\":\"C\",\"13\":\"C\",\"14\":\"B\"}", bills.toJSONString());
		JSONObject sum = Store.dump().getJSONArray("fcs_scheduleopernew_log").getJSONObject(0);
		// 4 bills run, 3 succeeded, 1 failed.
		assertEquals("审核|2|4|3|1", String.join("|", sum.getString("opername"), sum.getString("status"), sum.getString("rtc"),
				sum.getString("rtsc"), sum.getString("rtfc")));
		// Audited bills log status 1 with an empty detail; bill 12 logs status 2 with the
		// operation's message.
		assertEquals("{11=1:1:, 12=2:1:bill 12 in status A cannot 审核, 13=1:1:, 112=1:1:}", details().toString());
	}

	@Test
	void emptySelectionLogsOneFailedRowWithCountZero() {
		// No org has number ORG-X, so nothing is selected.
		runTask("ORG-X", 2);

		// A single placeholder row with billid 0, status 2 and count 0 stands for the empty run.
		assertEquals("{0=2:0:}", details().toString());
		assertEquals("0", Store.dump().getJSONArray("fcs_scheduleopernew_log").getJSONObject(0).getString("rtc"));
	}

	/** An executor whose operation answers with the given result, to see how the ids are sorted. */
	private static ScheduleExecuteStatus runBatch(OperationResult result, Object... ids) {
		ScheduleExceOperInfo info = new ScheduleExceOperInfo();
		info.setSchemaId(9001L);
		info.setBussiness("cas_paybill");
		// doExecute does nothing and invokeOperation just returns the given result, so only
		// startExecOperation's sorting of ids runs.
		AbstractScheduleExecute execute = new AbstractScheduleExecute(new ScheduleExecuteContext(
				new ScheduleProposalExecInfo(info), 1L, new Date(), Collections.emptyList(), "tr-1")) {
			@Override
			protected void doExecute() {
			}

			@Override
			protected OperationResult invokeOperation(Object[] objs, OperateOption option) {
				return result;
			}
		};
		List<Long> batch = new ArrayList<>();
		for (Object id : ids) {
			// The cast means callers must pass Long values such as 5L; a plain int would fail
			// here.
			batch.add((Long) id);
		}
		return execute.startExecOperation(9001L, 0, new Date(), new StringBuffer(), batch, false);
	}

	@Test
	void batchSortsSuccessesAndFailuresByWholeIds() {
		OperationResult result = new OperationResult();
		// Id 5 is listed both as a success and, below, with errors.
		result.getSuccessPkIds().addAll(Arrays.asList(112L, 5L));
		result.addErrorInfo(new OperateErrorInfo(5L, "a"));
		result.addErrorInfo(new OperateErrorInfo(5L, "b"));
		// The error for 7 carries its pk as a String.
		result.addErrorInfo(new OperateErrorInfo("7", "c"));
		result.setMessage("failed");

		// Batch 112, 12, 5, 7: 5 fails with its two errors joined as "a;b", so errors win over the
		// success list. 7 fails with "c" despite the String pk. 12 is in neither list and takes
		// the result message "failed". 112 succeeds without marking 12.
		assertEquals(ScheduleExecuteStatus.FAIL, runBatch(result, 112L, 12L, 5L, 7L));
		assertEquals("{5=2:1:a;b, 7=2:1:c, 12=2:1:failed, 112=1:1:}", details().toString());
	}

	@Test
	void batchWithSomeSuccessesAndNoErrorsLeavesUnreportedIdsUncounted() {
		OperationResult result = new OperationResult();
		result.getSuccessPkIds().add(5L);

		// 6 is in neither list, but with no errors it is still logged with status 1.
		assertEquals(ScheduleExecuteStatus.SUCCESS, runBatch(result, 5L, 6L));
		assertEquals("{5=1:1:, 6=1:1:}", details().toString());
	}

	@Test
	void stopFlagInTheCacheSettingStopsTheRunAndIsLogged() {
		// Reloads the host with a stop flag for schema 9001 in the fcs_schedule cache.
		Host.load(JSON.parseObject("{\"traceId\": \"tr-1\"}"), JSON.parseObject("{\"cache\": {\"fcs_schedule\": {\"stop_9001\": \"true\"}}}"));

		runTask("ORG-A", 2);

		JSONObject sum = Store.dump().getJSONArray("fcs_scheduleopernew_log").getJSONObject(0);
		// The summary ends with status 3 and no bill counted.
		assertEquals("3|0", sum.getString("status") + "|" + sum.getString("rtc"));
		assertEquals(ScheduleExecuteStatus.STOP.name(), lastCachedExecInfo().getJSONObject("exceOperInfo").getString("executeStatus"));
	}

	@Test
	void aRunThatThrowsStillEndsItsSummaryAndProgress() {
		// Filters on a field cas_paybill lacks, with no batchsize or targetorgs.
		JSONObject params = JSON.parseObject("{\"schemaid\": 9001, \"entity\": \"cas_paybill\", \"oper\": \"audit\","
				+ "\"datafilter\": [{\"property\": \"nosuchfield\", \"cp\": \"=\", \"value\": \"x\"}]}");

		assertThrows(RuntimeException.class, () -> new ScheduleExecuteTask().execute(RequestContext.get(), params));

		// The summary is still written with status 2, and the cached exec info no longer shows
		// progress.
		assertEquals("2", Store.dump().getJSONArray("fcs_scheduleopernew_log").getJSONObject(0).getString("status"));
		assertFalse(lastCachedExecInfo().getBooleanValue("progress"));
	}

	@Test
	void batchSizeBelowOneTakesTheDefault() {
		// With -1 the default batch size applies, and the totals match the batch-of-two run.
		runTask("ORG-A", -1);

		JSONObject sum = Store.dump().getJSONArray("fcs_scheduleopernew_log").getJSONObject(0);
		assertEquals("2|4|3|1", String.join("|", sum.getString("status"), sum.getString("rtc"), sum.getString("rtsc"), sum.getString("rtfc")));
	}
}
