/*
 * Runs the safety-inspection and send-data jobs end to end through HostExample. state loads a JSON
 * input from the example resources, and a case may edit that input; run then feeds it to the
 * example host and fails on any error key. The assertions read the returned state: the saved
 * fcs_safetyinspect rows, the metrics outbox and the push outbox. rows and reported flatten entry
 * rows and flags into one string each, so a whole table is compared in a single assertion.
 */
package kd.tmc.fcs.mservice.safetyinspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fcs.example.HostExample;

/** Jobs 13 to 15 through the example host, on dates counted back from today ("%d-N" in the example inputs). */
class SafetyInspectTaskTest {

	/**
	 * Read once when the class loads; the expected bizdate and inspectDate are the day before it.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	@Test
	void inspectionCountsYesterdayAndReplacesTheDaysRecord() {
		JSONArray records = run(state("safetyInspect.json")).getJSONObject("store").getJSONArray("fcs_safetyinspect");
		// The earlier record SI-PREV stays first, and the day's record is the second of two.
		assertEquals(2, records.size());
		assertEquals("SI-PREV", records.getJSONObject(0).getString("billno"));
		JSONObject r = records.getJSONObject(1);
		// bizdate is yesterday at midnight.
		assertEquals(TODAY.minusDays(1) + " 00:00:00", r.getString("bizdate"));
		// Order: customer, tenant, version, then the repeat, excess, suspect, flowing and log
		// counts.
		assertEquals("Root Co|Tenant One|V5.0.1|3|1|1|2|1", String.join("|", r.getString("customer"), r.getString("tenantname"),
				r.getString("version"), r.getString("repeatcount"), r.getString("excesscount"), r.getString("suspectcount"),
				r.getString("flowingcount"), r.getString("logcount")));
		// Each entry row is flattened as its listed fields joined by ':'.
		assertEquals("[8001:7001:CK-1]", rows(r, "detailentry", "billid", "detailid", "checkflag"));
		assertEquals("[cas_agentpaybill:1:1, cas_paybill:2:3]", rows(r, "useentry", "billentity", "covered", "needcover"));
		// Three "double" rows from different sources, plus one "over" and one "bizcheck" row, all
		// against cas_paybill.
		assertEquals("[ap_payapply:cas_paybill:double:1, MYSIGN:cas_paybill:double:1, ap_finapbill:cas_paybill:double:1, "
				+ "ap_payapply:cas_paybill:over:1, ap_payapply:cas_paybill:bizcheck:1]",
				rows(r, "repeatentry", "srcbillentity", "destbillentity", "pushtype", "count"));
		assertEquals("[customsign:1, ap_payapply:3, ap_finapbill:1]", rows(r, "srcuseentry", "su_srcbillentity", "su_checkcount"));
	}

	@Test
	void inspectionMetricsAreCollected() {
		JSONArray metrics = run(state("safetyInspect.json")).getJSONObject("outboxes").getJSONArray("metrics");
		assertEquals(1, metrics.size());
		JSONObject m = metrics.getJSONObject(0);
		assertTrue(m.getBooleanValue("success"));
		JSONObject map = m.getJSONObject("metricsMap");
		// The metric map carries nine keys, two of which are checked here.
		assertEquals(9, map.size());
		assertEquals(TODAY.minusDays(1).toString(), map.getString("inspectDate"));
		assertEquals("3", map.getString("repeatCount"));
		JSONArray details = m.getJSONArray("detailMetrics");
		assertEquals(10, details.size());
		List<String> tags = new ArrayList<>();
		for (int i = 0; i < details.size(); i++) {
			// Only detail metrics that carry a pushtag are listed, 5 of the 10.
			if (details.getJSONObject(i).containsKey("pushtag")) {
				tags.add(details.getJSONObject(i).getString("srcbillentity") + ":" + details.getJSONObject(i).getString("pushtag"));
			}
		}
		assertEquals("[ap_payapply:std, MYSIGN:ext, ap_finapbill:ext, ap_payapply:std, ap_payapply:std]", tags.toString());
	}

	@Test
	void dayWithoutLogsSavesZeroCounts() {
		JSONObject state = state("safetyInspect.json");
		JSONObject data = state.getJSONObject("data");
		// Drops both log inputs from the example data before the run.
		data.remove("fcs_repeatctrlnew_log");
		data.remove("fcs_suspectbill");
		JSONObject r = run(state).getJSONObject("store").getJSONArray("fcs_safetyinspect").getJSONObject(1);
		// All five counts are 0, and the last value sums the sizes of the use, repeat and
		// source-use entries, which must also be 0.
		assertEquals("0|0|0|0|0|0", String.join("|", r.getString("repeatcount"), r.getString("excesscount"),
				r.getString("suspectcount"), r.getString("flowingcount"), r.getString("logcount"),
				String.valueOf(r.getJSONArray("useentry").size() + r.getJSONArray("repeatentry").size() + r.getJSONArray("srcuseentry").size())));
	}

	@Test
	void sendDataPushesTheLastTwoDaysAndMarksThem() {
		JSONObject out = run(state("safetySendData.json"));
		JSONArray pushed = out.getJSONObject("outboxes").getJSONArray("push");
		assertEquals(1, pushed.size());
		assertEquals("ws-1", pushed.getJSONObject(0).getJSONArray("webSocketIds").getString(0));
		// content is a JSON string whose params.data holds one item per day sent.
		JSONArray data = JSON.parseObject(pushed.getJSONObject(0).getString("content")).getJSONObject("params").getJSONArray("data");
		assertEquals(2, data.size());
		JSONObject first = data.getJSONObject(0);
		assertEquals("inst-9", first.getString("instance_number"));
		// checkresult is itself a JSON string nested inside var.
		JSONObject bean = JSON.parseObject(first.getJSONObject("var").getString("checkresult"));
		assertEquals(2, bean.getIntValue("repeatCount"));
		assertEquals("cas_paybill", bean.getJSONArray("useEntry").getJSONObject(0).getString("billEntity"));
		// Of the three records, the two sent are marked isreport and the third is not.
		assertEquals("[true, true, false]", reported(out));
	}

	@Test
	void sendDataWithoutWebSocketStillMarks() {
		JSONObject state = state("safetySendData.json");
		// With no websocket targets, no push is made.
		state.getJSONObject("settings").remove("webSocketIds");
		JSONObject out = run(state);
		assertFalse(out.getJSONObject("outboxes").containsKey("push"));
		assertEquals("[true, true, false]", reported(out));
	}

	private static JSONObject run(JSONObject state) {
		JSONObject out = HostExample.run(state);
		// The assertion message is the host's error text.
		assertFalse(out.containsKey("error"), out.getString("error"));
		return out;
	}

	private static String reported(JSONObject out) {
		List<Boolean> flags = new ArrayList<>();
		for (Object r : out.getJSONObject("store").getJSONArray("fcs_safetyinspect")) {
			flags.add(((JSONObject) r).getBoolean("isreport"));
		}
		return flags.toString();
	}

	/**
	 * Joins the named fields of each row with ':' and returns the rows in list form, e.g.
	 * "[8001:7001:CK-1]".
	 */
	private static String rows(JSONObject record, String entry, String... fields) {
		List<String> rows = new ArrayList<>();
		for (Object row : record.getJSONArray(entry)) {
			List<String> values = new ArrayList<>();
			for (String f : fields) {
				values.add(((JSONObject) row).getString(f));
			}
			rows.add(String.join(":", values));
		}
		return rows.toString();
	}

	/** The example input, read by the example host with the run's dates. */
	private static JSONObject state(String name) {
		try {
			return HostExample.load("example/" + name);
		} catch (Exception e) {
			// Wraps any failure to read the resource so callers need no checked exception.
			throw new IllegalStateException(e);
		}
	}
}
