/*
 * The example host: does the platform's part for one host-state file. It loads the state (each
 * "%d-N" in it becomes the date N days before the run's day, keys keep their order), seeds the
 * store, calls the project's own start for call.job, delivers the published log messages to the
 * registered consumer and prints the call's result or error, the outboxes and the store's rows.
 * It holds no logic of the jobs.
 */
package kd.tmc.fcs.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.MQHost;
import kd.bos.stub.Store;
import kd.tmc.fbp.common.bean.TdaLog;
import kd.tmc.fcs.mservice.paymonitor.RelationShipService;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlServiceImpl;
import kd.tmc.fcs.mservice.safetyinspect.SafetyInspectTask;
import kd.tmc.fcs.mservice.scheduletask.ScheduleExecuteTask;
import kd.tmc.fcs.mservice.safetyinspect.SafetySendDataTask;
import kd.tmc.fcs.mservice.similarity.BusinessDiagnosisService;
import kd.tmc.fcs.mservice.suspect.SuspectRepeatService;

public class HostExample {

	public static void main(String[] args) throws Exception {
		// Sets fastjson's global date pattern first, so the WriteDateUseDateFormat feature below
		// prints every date in the output as "yyyy-MM-dd HH:mm:ss".
		JSON.DEFFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
		// args[0] is the state file's path. DisableCircularReferenceDetect writes objects that
		// appear more than once in full each time, not as "$ref" pointers.
		System.out.println(JSON.toJSONString(run(load(args[0])), SerializerFeature.PrettyFormat,
				SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
	}

	/** Reads a host-state file, with each "%d-N" turned into the date N days before today. */
	public static JSONObject load(String path) throws Exception {
		// Reads the whole file as UTF-8 and matches "%d-" followed by one or more digits.
		Matcher m = Pattern.compile("%d-(\\d+)").matcher(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		// Matcher.appendReplacement writes into this StringBuffer.
		StringBuffer text = new StringBuffer();
		while (m.find()) {
			// Replaces each match with an ISO yyyy-MM-dd date; for example, "%d-3" becomes the
			// date three days before today. The produced text holds no "$" or "\", so
			// appendReplacement copies it literally. Too many digits make parseInt throw
			// NumberFormatException.
			m.appendReplacement(text, LocalDate.now().minusDays(Integer.parseInt(m.group(1))).toString());
		}
		// appendTail adds the text after the last match. OrderedField keeps key order, so the
		// loops over metadata, data and confirmBills follow the file's order.
		return JSON.parseObject(m.appendTail(text).toString(), Feature.OrderedField);
	}

	/** Runs one host-state document and returns the output document. */
	public static JSONObject run(JSONObject state) {
		// Loads context and settings before anything else reads RequestContext or app settings.
		Host.load(state.getJSONObject("context"), state.getJSONObject("settings"));
		// Empties the store so rows from an earlier run in the same process do not mix with this
		// file's rows.
		Store.clear();
		JSONObject metadata = state.getJSONObject("metadata");
		// The metadata and data sections are optional; entities are registered, then seeded, in
		// file order.
		if (metadata != null) {
			for (String number : metadata.keySet()) {
				EntityMetadataCache.register(number, metadata.getJSONObject(number));
			}
		}
		JSONObject data = state.getJSONObject("data");
		if (data != null) {
			for (String entity : data.keySet()) {
				Store.seed(entity, data.getJSONArray(entity));
			}
		}
		// An ordered object, so the output keys appear as result or error, then outboxes, then
		// store.
		JSONObject out = new JSONObject(true);
		try {
			out.put("result", call(state.getJSONObject("call")));
		} catch (Exception e) {
			// Any exception from the job becomes one text, such as "IllegalArgumentException:
			// unknown job: x". The run still goes on to deliver messages and dump the outboxes and
			// store.
			out.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
		}
		// Runs after the job so that messages it published reach the consumer before outboxes and
		// store rows are captured.
		MQHost.deliver();
		out.put("outboxes", Host.outboxes());
		out.put("store", Store.dump());
		return out;
	}

	private static Object call(JSONObject call) throws Exception {
		String job = call.getString("job");
		// billIds is null when the call omits it. A job that needs it then fails, and run reports
		// that as the error.
		List<Long> billIds = call.containsKey("billIds") ? call.getJSONArray("billIds").toJavaList(Long.class) : null;
		switch (job) {
			case "message":
				publishLog(call.getJSONObject("message"));
				return MQHost.deliver();
			case "suspectRepeatGen":
				new SuspectRepeatService().suspectRepeatGen(call.getString("targetEntity"), billIds,
						call.getString("operationKey"), call.getString("checkEntity"));
				return null;
			case "updateSuspectRepeatInfo":
				// Keeps the entities in file order; each entity's ids go into a set, so duplicates
				// collapse.
				Map<String, Set<Long>> confirmBills = new LinkedHashMap<>();
				JSONObject confirm = call.getJSONObject("confirmBills");
				for (String entity : confirm.keySet()) {
					confirmBills.put(entity, new HashSet<>(confirm.getJSONArray(entity).toJavaList(Long.class)));
				}
				new SuspectRepeatService().updateSuspectRepeatInfo(billIds, confirmBills, call.getString("confirmStatus"));
				return null;
			case "checkRepeat":
				DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
						EntityMetadataCache.getDataEntityType(call.getString("entity")));
				return new PayAccessRepeatCtrlServiceImpl().checkRepeat(bills, call.getString("opKey"),
						call.getBooleanValue("isWorkFlow"));
			case "diagnosisSelf":
				return new RelationShipService().diagnosisSelf(billIds, itemConfig(call));
			case "diagnosisRelation":
				return new RelationShipService().diagnosisRelation(billIds, itemConfig(call));
			case "diagnosis":
				return new BusinessDiagnosisService().diagnosis(billIds, itemConfig(call));
			case "safetyInspect":
				// The task jobs run under the context Host.load set up.
				new SafetyInspectTask().execute(RequestContext.get(), params(call));
				return null;
			case "safetySendData":
				new SafetySendDataTask().execute(RequestContext.get(), params(call));
				return null;
			case "schedule":
				new ScheduleExecuteTask().execute(RequestContext.get(), params(call));
				return null;
			default:
				throw new IllegalArgumentException("unknown job: " + job);
		}
	}

	/** Publishes a log message as its sender does: data entries are JSON texts, tda logs are beans. */
	private static void publishLog(JSONObject message) {
		// Copies every key of the message; only "data" is replaced below.
		Map<String, Object> msg = new LinkedHashMap<>(message);
		List<Object> entries = new ArrayList<>();
		for (Object entry : message.getJSONArray("data")) {
			// For a "tdalog" message, object entries become TdaLog beans. For any other type,
			// non-text entries are serialized, so {"a":1} is sent as the text "{\"a\":1}". Text
			// entries are sent unchanged in both cases.
			if ("tdalog".equals(message.getString("type"))) {
				entries.add(entry instanceof JSONObject ? ((JSONObject) entry).toJavaObject(TdaLog.class) : entry);
			} else {
				entries.add(entry instanceof String ? entry : JSON.toJSONString(entry));
			}
		}
		msg.put("data", entries);
		// A new publisher is created for each message and closed right after its single publish.
		MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "fcs.paylog");
		pub.publish(msg);
		pub.close();
	}

	private static DynamicObject itemConfig(JSONObject call) {
		// The item config is loaded by the id in the call's "itemConfig", from the entity named
		// below.
		return BusinessDataServiceHelper.loadSingle(call.getLong("itemConfig"), ITEM_CONFIG_ENTITY);
	}

	private static Map<String, Object> params(JSONObject call) {
		JSONObject params = call.getJSONObject("params");
		// Passes the file's params object itself, since JSONObject is a Map; a call without params
		// gets an empty map.
		return params == null ? new LinkedHashMap<>() : params;
	}

	private static final String ITEM_CONFIG_ENTITY = "fcs_riskitemconfig";
}
