/*
 * Exercises PayAccessRepeatCtrlServiceImpl.checkRepeat against an in-memory store. Each case seeds
 * one source bill, two target bills, their link records and one control setting, then loads only
 * ZL-2 (id 3) and checks it on submit. Results are read back from three places: the saved link
 * records (isrepeatresult, isexcessresult, errormessage), the log table, which fills only after
 * MQHost.deliver, and the MQ outbox. host resets the context and clears the store, so a case that
 * seeds more than once calls it between runs. releaseLocks lets go of the mutex ids after every
 * case so locks from one case are not left for the next.
 */
package kd.tmc.fcs.mservice.repeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.MQHost;
import kd.bos.stub.Store;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

/**
 * Target bills ZL-1 (stored) and ZL-2 (checked) both pushed from entry 11 of SQ-1 (demo_payapply,
 * test metadata). ZL-2 has head amount x + 10 and entries 31 (x, linked) and 32 (5, not linked).
 */
class PayAccessRepeatCtrlServiceImplTest {

	/**
	 * Entity checked in most cases; the black-list case checks cas_paybill instead.
	 */
	private static final String TARGET = "demo_payorder";
	/**
	 * Source amount for a Head source rule is the head's amount plus fee, so SQ-1 gives 90 + 20 =
	 * 110.
	 */
	private static final String SUM_OF_HEAD = "[{\"F\":\"demo_payapply.amount\"},{\"F\":\"demo_payapply.fee\"}]";

	/**
	 * JUnit builds a new test instance for each method, so each case gets its own service.
	 */
	private final PayAccessRepeatCtrlServiceImpl service = new PayAccessRepeatCtrlServiceImpl();

	@BeforeEach
	void load() {
		// Every case starts with asynchronous validation off; the async case calls host(true) to
		// turn it on.
		host(false);
	}

	@AfterEach
	void releaseLocks() {
		// Covers both entities any case checks and both ids that get locked: 1 for SQ-1, and 7 for
		// the extra source in the lock case.
		for (String entity : Arrays.asList(TARGET, "cas_paybill")) {
			MutexServiceHelper.batchRelease(Arrays.asList("1", "7"), entity, "repeatctrl");
		}
	}

	private static void host(boolean asyncValid) {
		// traceId tr-1 is the owner the mutex sees for the check; the lock cases switch it to act
		// as another holder.
		Host.load(JSON.parseObject("{userId:10,userName:'tester',orgId:100,traceId:'tr-1'}"),
				JSON.parseObject("{appParameters:{isasyncvalid:" + asyncValid + "}}"));
		// Clearing after the load wipes every seeded table, so the amount-rule loop can seed
		// afresh for each x.
		Store.clear();
	}

	/** The bills and link records (entry or head mode) and a setting with one amount rule. */
	private static void seed(String target, int x, boolean entryMode, JSONObject setting, JSONObject rule) {
		// Source SQ-1: head amount 90 and fee 20 (110 for Head), entries 11 (60) and 12 (40),
		// which sum to 100 for EntrySum.
		seed("demo_payapply", "[{id:1,billno:'SQ-1',amount:90,fee:20,entry:[{id:11,e_amount:60},{id:12,e_amount:40}]}]");
		// ZL-1 already uses 30 of entry 11; ZL-2's head is x + 10 and its entries sum to x + 5,
		// with only entry 31 linked.
		seed(target, "[{id:2,billno:'ZL-1',sourcebillid:1,amount:30,entry:[{id:21,e_srcentryid:11,e_amount:30,e_usage:'pay'}]},"
				+ "{id:3,billno:'ZL-2',sourcebillid:1,amount:" + (x + 10) + ",entry:[{id:31,e_srcentryid:11,e_amount:" + x
				+ ",e_usage:'pay'},{id:32,e_amount:5,e_usage:'fee'}]}]");
		// Entry mode links entry 11 to a target entry; head mode links head 1 to a target head,
		// with no entry props.
		String link = "srcentity:'demo_payapply',srcbillpkid:'1',destentity:'" + target + "',"
				+ (entryMode ? "srcidprop:'entry',srcentryprop:'entry',srcbillid:'11',destidprop:'entry',destentryprop:'entry'"
						: "srcidprop:'head',srcbillid:'1',destidprop:'head'");
		// destbillid is the target entry id (21, 31) in entry mode or the bill id (2, 3) in head
		// mode. The fulllinkid '2,3' puts ZL-1 on ZL-2's link chain, which the black-list case
		// reads.
		seed("fcs_payaccess_record", "[{id:101," + link + ",destbillpkid:2,destbillid:" + (entryMode ? 21 : 2) + ",fulllinkid:'2'},"
				+ "{id:102," + link + ",destbillpkid:3,destbillid:" + (entryMode ? 31 : 3) + ",fulllinkid:'2,3'}]");
		// Defaults: repeat check off and amount control on, both for submit, so an empty override
		// runs only the amount rule.
		JSONObject set = JSON.parseObject("{id:500,number:'CC-1',enable:true,srcentity:'demo_payapply',isrepeat:false,"
				+ "repeatop:',submit',isbyrecord:true,srcbillidfield:'sourcebillid',repeatmessage:'重复推送',"
				+ "isctrlamt:true,ctrlamtop:',submit',ctrlmessage:'超出源单金额'}");
		set.put("ctrlentity", target);
		// Applied after the defaults, so the caller's keys win; entryentity is set afterwards and
		// always holds just the given rule.
		set.putAll(setting);
		set.put("entryentity", new JSONArray(Collections.singletonList(rule)));
		Store.seed("fcs_checkctrl", new JSONArray(Collections.singletonList(set)));
	}

	private static JSONObject rule(String srcRule, String targetRule) {
		JSONObject rule = new JSONObject();
		rule.put("srcrule", srcRule);
		// A Head source rule sums the head fields in SUM_OF_HEAD; any other source rule reads
		// e_amount of the source entry.
		rule.put(srcRule.equals("Head") ? "srcmulamt_tag" : "srcamtfield", srcRule.equals("Head") ? SUM_OF_HEAD : "e_amount");
		rule.put("targetrule", targetRule);
		rule.put("targetamtfield", targetRule.equals("Head") ? "amount" : "e_amount");
		return rule;
	}

	private static void seed(String entity, String rows) {
		Store.seed(entity, JSON.parseArray(rows));
	}

	private List<String> checkRepeat(String target) throws InterruptedException {
		// Only ZL-2 is checked; ZL-1 takes part solely through its link record and amounts.
		DynamicObject[] bills = BusinessDataServiceHelper.load(new Object[]{3L}, EntityMetadataCache.getDataEntityType(target));
		// "submit" matches both repeatop and ctrlamtop (',submit'), so both checks can run.
		return service.checkRepeat(bills, "submit", false);
	}

	private static JSONObject record(long id) {
		// Reads a fresh dump on each call, so it sees what the service saved; it returns null when
		// no record has the id.
		for (JSONObject r : Store.dump().getJSONArray("fcs_payaccess_record").toJavaList(JSONObject.class)) {
			if (r.getLongValue("id") == id) {
				return r;
			}
		}
		return null;
	}

	/** Delivers the logs and returns the checked bill's one, asserting that its check threw nothing. */
	private static JSONObject log() {
		MQHost.deliver();
		// Takes the first log row, relying on ZL-2 being the only bill checked.
		JSONObject log = Store.dump().getJSONArray("fcs_repeatctrlnew_log").getJSONObject(0);
		assertNull(log.get("exception"));
		return log;
	}

	/**
	 * Every pairing of record mode and link mode, each with the source id field that fits it:
	 * sourcebillid on the head, e_srcentryid on the entry.
	 */
	@ParameterizedTest
	@CsvSource({"true,false,sourcebillid", "true,true,e_srcentryid", "false,false,sourcebillid", "false,true,e_srcentryid"})
	void targetPushedTwiceIsRepeatAndLogged(boolean byRecord, boolean entryMode, String srcBillIdField) throws Exception {
		// Amount control is off here, so only the repeat check can flag ZL-2.
		JSONObject setting = JSON.parseObject("{isrepeat:true,isctrlamt:false}");
		setting.put("isbyrecord", byRecord);
		setting.put("srcbillidfield", srcBillIdField);
		seed(TARGET, 20, entryMode, setting, rule("Head", "Head"));

		// The answer holds "1", the same id as SQ-1.
		assertEquals(Collections.singletonList("1"), checkRepeat(TARGET));

		// ZL-2's record 102 is the second push from SQ-1 and gets flagged; ZL-1's record 101 stays
		// unflagged.
		assertTrue(record(102).getBooleanValue("isrepeatresult"));
		assertTrue(record(102).getString("errormessage").startsWith("重复推送"));
		assertFalse(record(101).getBooleanValue("isrepeatresult"));
		JSONObject log = log();
		assertEquals("repeat", log.getString("checkresult"));
		assertEquals(3L, log.getLongValue("destbillid"));
		assertEquals(500L, log.getLongValue("repeatset"));
	}

	@Test
	void asyncValidThrowsWithTheNumbersAndSavesTheFlags() throws Exception {
		host(true);
		// x = 71 is one past the Head-Head limit (30 + 81 = 111 > 110), and the repeat check is on
		// too, so both flags are set.
		seed(TARGET, 71, true, JSON.parseObject("{isrepeat:true}"), rule("Head", "Head"));

		// With isasyncvalid true the check throws instead of only returning.
		KDBizException e = assertThrows(KDBizException.class, () -> checkRepeat(TARGET));

		assertEquals("重复推送；超出源单金额：源单编号SQ-1，目标单编号ZL-2。", e.getMessage());
		assertEquals(e.getMessage(), record(102).getString("errormessage"));
		assertTrue(record(102).getBooleanValue("isrepeatresult") && record(102).getBooleanValue("isexcessresult"));
		// The MQ message names only record 102.
		assertEquals("[102]", ((JSONObject) JSON.toJSON(Host.outboxes().get("mq:tmc.fcs.checkrepeat").get(0))).getString("data"));
		// the lock was given up with the refusal
		Host.context().put("traceId", "tr-2");
		assertTrue(MutexServiceHelper.batchRequestWithLostTime(Arrays.asList("1"), TARGET, "repeatctrl").get("1"));
	}

	/**
	 * The largest amount x of the checked bill's linked entry that each rule lets pass; a link from
	 * the same source to a bill of another entity does not count.
	 */
	@ParameterizedTest
	@CsvSource({"Head,Head,70", "Head,EntrySingle,80", "Head,EntrySum,75", "EntrySingle,EntrySingle,30",
			"EntrySingle,EntrySum,25", "EntrySingle,Head,20", "EntrySum,Head,60", "EntrySum,EntrySum,65"})
	void amountRuleLetsTheSourceAmountPassButNotMore(String srcRule, String targetRule, int limit) throws Exception {
		// Runs each rule at its limit and one past it. The limit is where source amount ≥ 30 +
		// ZL-2's amount. For example, Head-Head gives 110 ≥ 30 + x + 10, so x ≤ 70;
		// EntrySingle-EntrySingle gives 60 ≥ 30 + x, so x ≤ 30; EntrySum-EntrySum gives 100 ≥ 30 +
		// x + 5, so x ≤ 65.
		for (int x : new int[]{limit, limit + 1}) {
			// Resets the store so the second x does not see the first run's flags or logs.
			host(false);
			seed(TARGET, x, true, new JSONObject(), rule(srcRule, targetRule));
			seed("cas_agentpaybill", "[{id:9,billno:'DF-1'}]");
			// Adds link record 104 from the same entry 11 to DF-1, a cas_agentpaybill bill;
			// records 101 and 102 are still needed beside it.
			seed("fcs_payaccess_record", "[{id:104,srcentity:'demo_payapply',srcbillpkid:'1',srcidprop:'entry',srcentryprop:'entry',"
					+ "srcbillid:'11',destentity:'cas_agentpaybill',destbillpkid:9,destbillid:9,destidprop:'head'}]");

			checkRepeat(TARGET);

			assertEquals(x > limit, record(102).getBooleanValue("isexcessresult"), srcRule + "-" + targetRule + " x=" + x);
			// At the limit no excess is logged, so checkresult is null.
			assertEquals(x > limit ? "excess" : null, log().getString("checkresult"));
		}
	}

	@Test
	void targetConditionNarrowsTheEntriesOrSkipsTheRule() throws Exception {
		// Head source (110) against the sum of ZL-2's entries, narrowed by the condition below.
		JSONObject rule = rule("Head", "EntrySum");
		rule.put("targetcondition_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"e_usage\",\"compareType\":\"=\","
				+ "\"value\":[{\"value\":\"pay\"}]}]}}");
		// only entry 31 counts: 30 + 80 = 110 passes (with entry 32 it would be 115)
		seed(TARGET, 80, true, new JSONObject(), rule);
		checkRepeat(TARGET);
		assertFalse(record(102).getBooleanValue("isexcessresult"));
		assertNull(log().getString("checkresult"));

		// Clears the first run's results before re-seeding.
		host(false);
		// No entry has e_usage "none", so the rule is skipped. Even x = 500 (30 + 505 against 110)
		// is not flagged.
		rule.put("targetcondition_tag", rule.getString("targetcondition_tag").replace("pay", "none"));
		seed(TARGET, 500, true, new JSONObject(), rule);
		checkRepeat(TARGET);
		assertFalse(record(102).getBooleanValue("isexcessresult"));
		assertNull(log().getString("checkresult"));
	}

	@Test
	void lockHeldElsewhereIsRefusedAndNothingStaysHeld() throws Exception {
		// Head mode, so link record 102 ties source 1 to ZL-2.
		seed(TARGET, 20, false, new JSONObject(), rule("Head", "Head"));
		// Record 103 also ties source 7 to ZL-2, so checking ZL-2 needs locks on both 1 and 7.
		seed("fcs_payaccess_record", "[{id:103,srcentity:'demo_payapply',srcbillpkid:'7',srcbillid:'7',srcidprop:'head',"
				+ "destentity:'demo_payorder',destbillpkid:3,destbillid:3,destidprop:'head'}]");
		// A second trace takes lock 1 first and holds it.
		Host.context().put("traceId", "tr-2");
		MutexServiceHelper.batchRequestWithLostTime(Arrays.asList("1"), TARGET, "repeatctrl");
		Host.context().put("traceId", "tr-1");

		KDBizException e = assertThrows(KDBizException.class, () -> checkRepeat(TARGET));

		// The message lists only the id that could not be had.
		assertEquals("获取不到防重互斥锁，请稍后处理，锁ID：“[\"1\"]”。", e.getMessage());
		Host.context().put("traceId", "tr-3");
		// Lock 1 is still held by tr-2, but 7 is free, so the refused check did not keep 7.
		assertEquals("{1=false, 7=true}",
				MutexServiceHelper.batchRequestWithLostTime(Arrays.asList("1", "7"), TARGET, "repeatctrl").toString());
	}

	@Test
	void blackListedTargetSavesThenThrowsTheFullLinkMessages() throws Exception {
		// cas_paybill target in head mode, repeat check on and amount control off.
		seed("cas_paybill", 20, false, JSON.parseObject("{isrepeat:true,isctrlamt:false}"), rule("Head", "Head"));
		// Marks ZL-1's record as already intercepted before ZL-2 is checked.
		JSONObject earlier = record(101);
		earlier.put("isrepeatresult", true);
		earlier.put("errormessage", "ZL-1 已被拦截");
		Store.seed("fcs_payaccess_record", new JSONArray(Collections.singletonList(earlier)));

		// For cas_paybill the check throws even with isasyncvalid false, unlike demo_payorder in
		// the first case.
		KDBizException e = assertThrows(KDBizException.class, () -> checkRepeat("cas_paybill"));

		// Record 101's message comes first, because bill 2 is on ZL-2's full link '2,3'; ZL-2's
		// new repeat message follows after a newline.
		assertEquals("ZL-1 已被拦截\n重复推送：源单编号SQ-1，目标单编号ZL-2。", e.getMessage());
		assertTrue(record(102).getBooleanValue("isrepeatresult"));
		// Both records on the link chain go into one MQ message.
		assertEquals("[101,102]", ((JSONObject) JSON.toJSON(Host.outboxes().get("mq:tmc.fcs.checkrepeat").get(0))).getString("data"));
	}
}
