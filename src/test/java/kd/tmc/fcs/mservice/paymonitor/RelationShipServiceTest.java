/*
 * Tests RelationShipService's related-party checks on payment bills, using rows loaded from
 * /relation/data.json and a risk item config picked by id. diagnosisSelf finds linked parties and
 * reports misses to the IRelationShipJob extension, which RecordingJob captures into an outbox.
 * diagnosisRelation lists linked counterparties, asks a model for a verdict using the scripted
 * replies in settings, saves that verdict on the risk company's relation link and reuses a stored
 * unusual verdict. A failed model call throws and saves nothing.
 */
package kd.tmc.fcs.mservice.paymonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.sdk.tmc.fcs.extpoint.paymonitor.IRelationShipJob;
import kd.tmc.fbp.common.risk.RiskItemResult;

class RelationShipServiceTest {

	/** Registered in META-INF/services: records the misses handed to the extension point. */
	public static class RecordingJob implements IRelationShipJob {
		@Override
		public void doExt(String srcObj, String destObj, String flag) {
			// Each call is recorded as "src|dest|flag" under a test key, so a test can compare the
			// exact misses.
			Host.record("test.relationshipjob", srcObj + "|" + destObj + "|" + flag);
		}
	}

	private static DynamicObject load(long configId, JSONObject settings) throws IOException {
		// Settings are loaded before the store is seeded, so the model replies in them are in
		// place before the service runs.
		Host.load(new JSONObject(), settings);
		Store.clear();
		try (InputStream in = RelationShipServiceTest.class.getResourceAsStream("/relation/data.json")) {
			JSONObject rows = JSON.parseObject(in, JSONObject.class);
			rows.keySet().forEach(entity -> Store.seed(entity, rows.getJSONArray(entity)));
		}
		// The three configs used by the tests (ids 1, 2 and 3) come from the same data file.
		return BusinessDataServiceHelper.loadSingle(configId, "fcs_riskitemconfig");
	}

	private static JSONObject replies() {
		// Replies for model 900 are keyed by company name. The reply for 乙公司 is wrapped in a json
		// code fence and says result true; the reply for 丙公司 has no result field.
		return JSON.parseObject("{\"aiReplies\": {\"900\": {"
				+ "\"乙公司\": \"```json\\n{\\\"result\\\": \\\"true\\\", \\\"resultsummary\\\": \\\"关联异常\\\", \\\"resultdetail\\\": \\\"间接控股\\\"}\\n```\","
				+ "\"丙公司\": \"{\\\"resultsummary\\\": \\\"正常\\\", \\\"resultdetail\\\": \\\"任职关系\\\"}\"}}}");
	}

	/**
	 * Reads isquality from the first relation link row of a risk company, where the verdict is
	 * saved.
	 */
	private static String quality(long riskCompanyId) {
		return BusinessDataServiceHelper.loadSingle(riskCompanyId, "fcs_riskcompany")
				.getDynamicObjectCollection("relationlink").get(0).getString("isquality");
	}

	@Test
	void selfFlagsLinkedPartiesSkipsGroupAccountsAndReportsMisses() throws IOException {
		DynamicObject config = load(1L, new JSONObject());
		List<RiskItemResult> results = new RelationShipService().diagnosisSelf(Arrays.asList(31L, 32L, 33L), config);

		assertEquals(1, results.size());
		assertEquals("FK-31", results.get(0).getBillNo());
		assertTrue(results.get(0).getErrorDescDetail().contains("子公司->华东公司"));
		// One miss is passed to the extension with the flag NotLink.
		assertEquals(Collections.singletonList("丑公司|华东公司|NotLink"), Host.outboxes().get("test.relationshipjob"));
	}

	@Test
	void relationListsLinkedCounterpartiesOfTheSameOrgInScope() throws IOException {
		DynamicObject config = load(2L, new JSONObject());
		List<RiskItemResult> results = new RelationShipService().diagnosisRelation(Arrays.asList(1L, 2L, 3L), config);

		assertEquals(1, results.size());
		String detail = results.get(0).getErrorDescDetail();
		assertEquals(Long.valueOf(1L), results.get(0).getBillId());
		assertTrue(detail.contains("乙公司") && detail.contains("丙公司"));
		// 丁 is of another org, 辛 out of scope, 壬 a group account, 庚 only like-matched
		assertTrue(!detail.contains("丁公司") && !detail.contains("辛公司") && !detail.contains("壬公司") && !detail.contains("庚公司"));
	}

	@Test
	void modelVerdictsAreSavedAndFlagOnlyUnusualChains() throws IOException {
		DynamicObject config = load(3L, replies());
		List<RiskItemResult> results = new RelationShipService().diagnosisRelation(Collections.singletonList(1L), config);

		// A null errorDesc becomes the key "null". toMap throws on duplicate keys, so the three
		// results must have distinct descriptions.
		Map<String, String> byDesc = results.stream().collect(Collectors.toMap(r -> String.valueOf(r.getErrorDesc()), RiskItemResult::getErrorDescDetail));
		assertEquals(3, results.size());
		assertEquals("间接控股", byDesc.get("关联异常"));
		assertTrue(byDesc.get("null").contains("庚公司"));
		// A chain longer than five levels is reported with the length-limit message, and its
		// detail names 6.
		assertTrue(byDesc.get("保存失败。数据超长，关系最多支持5层关系链路。").contains("6"));
		// The two verdicts are saved as different isquality values on companies 41 and 42.
		assertEquals("2", quality(41L));
		assertEquals("1", quality(42L));
		// the reply without "result" is asked for once more
		assertEquals(3, Host.outboxes().get("ai.prompt").size());
	}

	@Test
	void aStoredUnusualVerdictIsReusedWithoutAModelCall() throws IOException {
		DynamicObject config = load(3L, replies());
		// Bill 4's counterparty already has an unusual verdict stored, which is returned as 历史异常
		// without any prompt being sent.
		List<RiskItemResult> results = new RelationShipService().diagnosisRelation(Collections.singletonList(4L), config);

		assertEquals(1, results.size());
		assertEquals("历史异常", results.get(0).getErrorDesc());
		assertTrue(!Host.outboxes().containsKey("ai.prompt"));
	}

	@Test
	void aFailedModelCallSurfacesItsMessageAndSavesNothing() throws IOException {
		// No replies are configured, so the model call fails.
		DynamicObject config = load(3L, new JSONObject());
		KDBizException e = assertThrows(KDBizException.class,
				() -> new RelationShipService().diagnosisRelation(Collections.singletonList(1L), config));

		// The exception carries the errMsg recorded for the first prompt.
		assertEquals(((Map<?, ?>) Host.outboxes().get("ai.prompt").get(0)).get("errMsg"), e.getMessage());
		// Both relation links keep isquality "0", so nothing was saved before the failure.
		assertEquals("0", quality(41L));
		assertEquals("0", quality(42L));
	}
}
