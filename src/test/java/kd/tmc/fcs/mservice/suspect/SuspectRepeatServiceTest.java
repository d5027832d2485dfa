/*
 * Drives SuspectRepeatService against seeded demo_paybill and demo_recbill bills. suspectRepeatGen
 * pairs target bills with compared bills of equal amount and payee (payer on demo_recbill) under a
 * suspect setting. updateSuspectRepeatInfo confirms or reopens records. Results are read from four
 * places: fcs_suspectbill records, whose suspectentry rows list the paired bills; the flag and
 * message fields written on the bills; fcs_suspectconfirmbill; and fcs_suspectlog, which fills
 * only after MQHost.deliver. The BeforeEach seeds bills P1 to P6 and R1 and two settings, 901
 * comparing demo_paybill with itself and 902 comparing it with demo_recbill, both run on save and
 * submit.
 */
package kd.tmc.fcs.mservice.suspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;
import kd.bos.stub.MQHost;
import kd.bos.stub.Store;

/** Suspected duplicates on demo_paybill (test metadata): compared with itself and with demo_recbill. */
class SuspectRepeatServiceTest {

	/**
	 * The first %s is the compared bill's amount key and the second its payee key, "payee" or
	 * "payer".
	 */
	private static final String MATCH = "[{\"destkey\":\"amount\",\"checkkey\":\"%s\",\"destname\":\"金额\",\"checkname\":\"金额\"},"
			+ "{\"destkey\":\"payee\",\"checkkey\":\"%s\",\"destname\":\"收款人\",\"checkname\":\"收款人\"}]";
	/**
	 * Only B or C bills are targets, so P6 (status A) can be compared but is never a target.
	 */
	private static final String TARGET_FILTER = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billstatus\","
			+ "\"compareType\":\"in\",\"value\":[{\"value\":\"B\"},{\"value\":\"C\"}]}]},\"expression\":\"\"}";
	/**
	 * Compared bills need a bizdate on or after 2024-01-01, which leaves out P5.
	 */
	private static final String CHECK_FILTER = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"bizdate\","
			+ "\"compareType\":\">=\",\"value\":[{\"value\":\"2024-01-01 00:00:00\"}]}]},\"expression\":\"\"}";

	private final SuspectRepeatService service = new SuspectRepeatService();

	@BeforeEach
	void seed() {
		// User 10 shows up later as creator and confirmer; issuspectlogenable turns on the suspect
		// log.
		Host.load(JSON.parseObject("{\"userId\":10,\"userName\":\"tester\",\"orgId\":100,\"traceId\":\"tr-1\"}"),
				JSON.parseObject("{\"appParameters\":{\"issuspectlogenable\":true}}"));
		Store.clear();
		// P1 and P2 share 100/A, and P4 and P6 share 200/A; P3 has payee B, and P5 is 100/A but
		// dated 2023.
		seed("demo_paybill", "[{id:1,billno:'P1',billstatus:'B',amount:100,payee:'A',bizdate:'2024-03-01 10:00:00'},"
				+ "{id:2,billno:'P2',billstatus:'C',amount:100,payee:'A',bizdate:'2024-03-02 09:00:00'},"
				+ "{id:3,billno:'P3',billstatus:'C',amount:100,payee:'B',bizdate:'2024-03-03 09:00:00'},"
				+ "{id:4,billno:'P4',billstatus:'C',amount:200,payee:'A',bizdate:'2024-03-04 09:00:00'},"
				+ "{id:5,billno:'P5',billstatus:'C',amount:100,payee:'A',bizdate:'2023-12-31 09:00:00'},"
				+ "{id:6,billno:'P6',billstatus:'A',amount:200,payee:'A',bizdate:'2024-03-05 09:00:00'}]");
		// R1 matches P1 on amount 100 and payer A.
		seed("demo_recbill", "[{id:31,billno:'R1',amount:100,payer:'A',bizdate:'2024-03-06 09:00:00'}]");
		seed("fcs_suspectset", "[" + setting(901, "demo_paybill", "payee", false) + ","
				+ setting(902, "demo_recbill", "payer", false) + "]");
	}

	private static String setting(long id, String checkEntity, String payeeKey, boolean fullLink) {
		JSONObject rule = new JSONObject();
		rule.put("matchrecord_tag", String.format(MATCH, "amount", payeeKey));
		rule.put("destfilterrecord_tag", TARGET_FILTER);
		rule.put("checkfilterrecord_tag", CHECK_FILTER);
		// Writes flag suspectflag and message suspectmsg on flagged bills, with control type
		// "control".
		JSONObject set = JSON.parseObject("{number:'S" + id + "',status:'C',destentity:'demo_paybill',checkop:',save,submit',"
				+ "checksignfield:'suspectflag',messagefield:'suspectmsg',failmessage:'疑似重复付款',ctrltype:'control'}");
		set.put("id", id);
		set.put("checkentity", checkEntity);
		set.put("isfulllink", fullLink);
		set.put("matchentity", Collections.singletonList(rule));
		return set.toJSONString();
	}

	private static void seed(String entity, String rows) {
		Store.seed(entity, JSON.parseArray(rows));
	}

	private static JSONArray rows(String entity) {
		JSONArray rows = Store.dump().getJSONArray(entity);
		// Gives an empty array when the table was never written, so callers can loop without a
		// null check.
		return rows == null ? new JSONArray() : rows;
	}

	/** Each record of a setting as "billid -> entry bill ids". */
	private static Map<Long, String> pairs(long setting) {
		Map<Long, String> pairs = new TreeMap<>();
		for (JSONObject r : rows("fcs_suspectbill").toJavaList(JSONObject.class)) {
			if (r.getLongValue("suspectset") == setting) {
				StringBuilder ids = new StringBuilder();
				for (JSONObject e : r.getJSONArray("suspectentry").toJavaList(JSONObject.class)) {
					// Ids are joined with spaces, and the trailing space is trimmed below.
					ids.append(e.getLong("suspectbillid")).append(' ');
				}
				pairs.put(r.getLong("billid"), ids.toString().trim());
			}
		}
		return pairs;
	}

	private static JSONObject bill(String entity, long id) {
		for (JSONObject r : rows(entity).toJavaList(JSONObject.class)) {
			if (r.getLongValue("id") == id) {
				return r;
			}
		}
		return null;
	}

	@Test
	void oneBillGetsRecordMirrorWriteBackAndLog() {
		// Bill 1 already has an open record 7001 and a confirmed record 7002 under setting 901,
		// plus an open confirm bill 8001.
		seed("fcs_suspectbill", "[{id:7001,billid:1,suspectset:901,confirm:false},{id:7002,billid:1,suspectset:901,confirm:true}]");
		seed("fcs_suspectconfirmbill", "[{id:8001,billno:'C1',billstatus:'A',bizbillid:1}]");

		// The last argument names demo_paybill as the compared entity, so setting 901 applies.
		service.suspectRepeatGen("demo_paybill", Arrays.asList(1L), "submit", "demo_paybill");
		// Delivers the queued log message so fcs_suspectlog fills.
		MQHost.deliver();

		// P2 pairs with P1; P1 itself, P3 (other payee) and P5 (before the compare filter's date) do not
		JSONObject record = null;
		for (JSONObject r : rows("fcs_suspectbill").toJavaList(JSONObject.class)) {
			// Skips 7002, the confirmed record for the same bill, and picks the new open one.
			if (r.getLongValue("billid") == 1 && !r.getBooleanValue("confirm")) {
				record = r;
			}
		}
		assertNotNull(record);
		JSONObject entry = record.getJSONArray("suspectentry").getJSONObject(0);
		assertEquals(1, record.getJSONArray("suspectentry").size());
		assertEquals(2L, entry.getLongValue("suspectbillid"));
		assertEquals("P2", entry.getString("suspectbillno"));
		assertEquals("2024-03-02 09:00:00", entry.getString("suspectdate"));
		assertTrue(entry.getString("suspectdescribe").contains("收款人：A;"));
		assertEquals("control", record.getString("ctrltype"));
		assertEquals(10L, record.getLongValue("creator"));
		// the compared bill gets the mirrored record; the old unconfirmed one is gone, the confirmed one stays
		assertEquals("1", pairs(901).get(2L));
		assertNull(bill("fcs_suspectbill", 7001));
		assertNotNull(bill("fcs_suspectbill", 7002));
		assertEquals("D", bill("fcs_suspectconfirmbill", 8001).getString("billstatus"));
		assertEquals("当前数据已发生变化。", bill("fcs_suspectconfirmbill", 8001).getString("invalidreason"));
		// The target bill gets flag "0" and the setting's fail message.
		assertEquals("0", bill("demo_paybill", 1).getString("suspectflag"));
		assertEquals("疑似重复付款", bill("demo_paybill", 1).getString("suspectmsg"));
		// Bill 2 was only compared, not a target, so its flag is not written.
		assertEquals("", bill("demo_paybill", 2).getString("suspectflag"));
		JSONObject log = rows("fcs_suspectlog").getJSONObject(0);
		assertEquals(901L, log.getLongValue("repeatset"));
		assertEquals(1L, log.getJSONArray("entry").getJSONObject(0).getLongValue("destbillid"));
	}

	@Test
	void manyBillsJoinGivesThePairsAndMirrorsComparedNonTargets() {
		// Targets 1, 2 and 4 pair as 1↔2 and 4↔6; P6, though status A, is compared, and it gets a
		// mirrored record.
		service.suspectRepeatGen("demo_paybill", Arrays.asList(1L, 2L, 4L), "save", "demo_paybill");

		Map<Long, String> expected = new TreeMap<>();
		expected.put(1L, "2");
		expected.put(2L, "1");
		expected.put(4L, "6");
		expected.put(6L, "4");
		assertEquals(expected, pairs(901));
		// Only targets get the flag; P6 stays unwritten.
		assertEquals("0", bill("demo_paybill", 4).getString("suspectflag"));
		assertEquals("", bill("demo_paybill", 6).getString("suspectflag"));
	}

	@Test
	void aLaterGroupOfTargetsWithNoComparedRowKeepsTheFirstGroupsPairs() {
		// 501 targets give groups of 500 and 1; under the expression only the first has compared rows
		JSONObject set = JSON.parseObject(setting(901, "demo_paybill", "payee", false));
		set.getJSONArray("matchentity").getJSONObject(0).put("checkfilterrecord_tag",
				CHECK_FILTER.replace("\"expression\":\"\"", "\"expression\":\"amount < 1000\""));
		seed("fcs_suspectset", "[" + set.toJSONString() + "]");
		JSONArray fillers = new JSONArray();
		List<Long> ids = new ArrayList<>(Arrays.asList(1L, 2L));
		// Ids 1001 to 1499 give 499 fillers, 501 targets with 1 and 2. Each filler's amount equals
		// its id (at least 1001), so the amount < 1000 expression keeps fillers out of the
		// compared rows, and payee F matches no one.
		for (long id = 1001; id < 1500; id++) {
			fillers.add(JSON.parseObject("{billno:'F" + id + "',billstatus:'C',payee:'F',bizdate:'2024-03-01 10:00:00'}")
					.fluentPut("id", id).fluentPut("amount", id));
			ids.add(id);
		}
		// Added beside P1 to P6, which must stay for 1 and 2 to pair.
		Store.seed("demo_paybill", fillers);

		service.suspectRepeatGen("demo_paybill", ids, "save", "demo_paybill");

		Map<Long, String> expected = new TreeMap<>();
		expected.put(1L, "2");
		expected.put(2L, "1");
		assertEquals(expected, pairs(901));
	}

	@Test
	void operationOutsideCheckopDoesNothing() {
		seed("fcs_suspectbill", "[{id:7001,billid:1,suspectset:901,confirm:false}]");

		// "audit" is not in ',save,submit', so the existing record and the flag stay as they were.
		service.suspectRepeatGen("demo_paybill", Arrays.asList(1L), "audit", null);

		assertEquals(1, rows("fcs_suspectbill").size());
		assertEquals("", bill("demo_paybill", 1).getString("suspectflag"));
	}

	@Test
	void landingConfirmedSourcePreConfirmsUnlessFullLink() {
		// Link record 61 makes source 500 the upstream of bill 1, and source 500's landing record
		// is confirmed.
		seed("fcs_payaccess_record", "[{id:61,srcbillpkid:'500',destbillpkid:1}]");
		seed("fcs_suspectbill", "[{id:7100,billid:500,ctrltype:'landing',confirm:true}]");

		// Comparing with demo_recbill selects setting 902, where P1 pairs with R1 (100, A).
		service.suspectRepeatGen("demo_paybill", Arrays.asList(1L), "save", "demo_recbill");

		// compared with another entity: P1 pairs with R1, and both records come pre-confirmed
		assertEquals("31", pairs(902).get(1L));
		assertEquals("1", pairs(902).get(31L));
		for (JSONObject r : rows("fcs_suspectbill").toJavaList(JSONObject.class)) {
			if (r.getLongValue("suspectset") == 902) {
				assertTrue(r.getBooleanValue("confirm") && r.getBooleanValue("uprecordconfirm"));
				assertEquals(r.getLongValue("billid") == 1 ? "demo_recbill" : "demo_paybill",
						r.getJSONArray("suspectentry").getJSONObject(0).getString("suspectbillentity"));
			}
		}

		// Turns on full link for 902 and runs again.
		seed("fcs_suspectset", "[" + setting(902, "demo_recbill", "payer", true) + "]");
		service.suspectRepeatGen("demo_paybill", Arrays.asList(1L), "save", "demo_recbill");

		int open = 0;
		for (JSONObject r : rows("fcs_suspectbill").toJavaList(JSONObject.class)) {
			if (r.getLongValue("suspectset") == 902 && r.getLongValue("billid") == 1 && !r.getBooleanValue("confirm")) {
				open++;
			}
		}
		// With full link the new record for bill 1 is not pre-confirmed, so exactly one open
		// record exists; the confirmed ones from the first run remain.
		assertEquals(1, open);
	}

	@Test
	void confirmSetsConfirmerAndRewritesTheBillsThenClears() {
		seed("fcs_suspectbill", "[{id:7001,billid:1,suspectset:901,confirm:false}]");
		Map<String, Set<Long>> bills = Collections.singletonMap("demo_paybill", new HashSet<>(Arrays.asList(1L)));

		// "1" confirms record 7001 and writes flag "1" and the landing message on bill 1.
		service.updateSuspectRepeatInfo(Arrays.asList(7001L), bills, "1");

		JSONObject record = bill("fcs_suspectbill", 7001);
		assertTrue(record.getBooleanValue("confirm"));
		assertEquals(10L, record.getLongValue("confirmer"));
		assertNotNull(record.getDate("confirmdate"));
		assertEquals("1", bill("demo_paybill", 1).getString("suspectflag"));
		assertEquals("已落地确认，非重复业务。", bill("demo_paybill", 1).getString("suspectmsg"));

		// "0" reopens it: the confirmer and date are cleared, the flag goes back to "0", and the
		// message is removed.
		service.updateSuspectRepeatInfo(Arrays.asList(7001L), bills, "0");

		record = bill("fcs_suspectbill", 7001);
		assertFalse(record.getBooleanValue("confirm"));
		assertEquals(0L, record.getLongValue("confirmer"));
		assertNull(record.get("confirmdate"));
		assertEquals("0", bill("demo_paybill", 1).getString("suspectflag"));
		assertNull(bill("demo_paybill", 1).get("suspectmsg"));
	}
}
