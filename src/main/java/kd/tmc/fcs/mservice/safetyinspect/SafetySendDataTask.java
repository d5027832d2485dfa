/*
 * Reports recent safety-inspection records to a data-collection channel and then marks them as
 * reported. The scheduler calls execute, which loads records whose bizdate falls within the last
 * two days and turns each one into a SafetyInspectBean string. postSafetyData wraps each string in
 * a DataCollect event. addBatchData cuts the list into chunks of 200 and groups each chunk by
 * project, and prepareAndSend cuts each group into chunks of 20. sendMessage builds one web-socket
 * action per small chunk and pushes it to a page session. The records are saved with isreport set
 * only after this sending path returns.
 */
package kd.tmc.fcs.mservice.safetyinspect;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.model.DataCollectSave;
import kd.bos.data.collect.service.ListUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.id.IDService;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.MsgSessionUtil;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.pushservice.WebSocketIdReader;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.common.model.SafetyInspectBean;
import kd.tmc.fcs.common.model.SafetyRepeatBean;
import kd.tmc.fcs.common.model.SafetySrcUsageConditionBean;
import kd.tmc.fcs.common.model.SafetyUsageConditionBean;

public class SafetySendDataTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(SafetySendDataTask.class);
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The cutoff is the date DateUtils.getLastDay gives for two days back, truncated to the
		// start of that day, so every record from that day onward is loaded.
		Date lastTwoDay = DateUtils.truncateDate(DateUtils.getLastDay(new Date(), 2));
		// Only these fields and entry columns are loaded, so any new bean field read below must
		// also be added to this list.
		String selectStr = "billno,customer,tenantname,version,bizdate,isfirststat,isreport,repeatcount,excesscount,suspectcount," +
				"flowingcount,logcount," +
				"useentry.billentity,repeatentry.srcbillentity,repeatentry.destbillentity,repeatentry.pushtype,repeatentry.count,"
				+ "useentry.covered,useentry.needcover," + "srcuseentry,srcuseentry.su_srcbillentity,srcuseentry.su_checkcount";
		DynamicObject[] safetyDatas = TmcDataServiceHelper.load("fcs_safetyinspect",selectStr,
				new QFilter[]{new QFilter("bizdate", ">=", lastTwoDay)});
		List<String> postData = new ArrayList<>(safetyDatas.length);
		for(DynamicObject data:safetyDatas){
			SafetyInspectBean safetyInspect = new SafetyInspectBean();
			safetyInspect.setCustomer(data.getString("customer"));
			safetyInspect.setBizDate(data.getDate("bizdate"));
			safetyInspect.setFirststat(data.getBoolean("isfirststat"));
			safetyInspect.setRepeatCount(data.getInt("repeatcount"));
			safetyInspect.setExcessCount(data.getInt("excesscount"));
			safetyInspect.setSuspectCount(data.getInt("suspectcount"));
			safetyInspect.setFlowingCount(data.getInt("flowingcount"));
			safetyInspect.setLogCount(data.getInt("logcount"));
			safetyInspect.setTenantname(data.getString("tenantname"));
			safetyInspect.setVersion(data.getString("version"));
			
			DynamicObjectCollection useEntry = data.getDynamicObjectCollection("useentry");
			List<SafetyUsageConditionBean> usageList = new ArrayList<>(useEntry.size());
			for( DynamicObject row :useEntry){
				SafetyUsageConditionBean useData = new SafetyUsageConditionBean();
				useData.setBillEntity(row.getString("billentity"));
				// Check count and rate are always zero here; per-source check counts travel in
				// srcUseEntry instead.
				useData.setCheckCount(0);
				useData.setCheckRate(0L);
				useData.setCovered(row.getInt("covered"));
				useData.setNeedCover(row.getInt("needcover"));
				usageList.add(useData);
			}
			safetyInspect.setUseEntry(usageList);
			
			DynamicObjectCollection repeatEntry = data.getDynamicObjectCollection("repeatentry");
			List<SafetyRepeatBean> repeatList = new ArrayList<>(repeatEntry.size());
			for(DynamicObject row:repeatEntry){
				SafetyRepeatBean repeatData = new SafetyRepeatBean();
				repeatData.setSrcbillentity(row.getString("srcbillentity"));
				repeatData.setDestbillentity(row.getString("destbillentity"));
				repeatData.setPushtype(row.getString("pushtype"));
				repeatData.setCount(row.getInt("count"));
				repeatList.add(repeatData);
			}
			safetyInspect.setRepeatEntry(repeatList);
			
			DynamicObjectCollection srcUseEntry = data.getDynamicObjectCollection("srcuseentry");
			List<SafetySrcUsageConditionBean> srcUseList = new ArrayList<>(srcUseEntry.size());
			for(DynamicObject row:srcUseEntry){
				SafetySrcUsageConditionBean srcUseData = new SafetySrcUsageConditionBean();
				srcUseData.setSrcBillEntity(row.getString("su_srcbillentity"));
				srcUseData.setCheckCount(row.getInt("su_checkcount"));
				srcUseList.add(srcUseData);
			}
			safetyInspect.setSrcUseEntry(srcUseList);
			// The bean's toString output becomes the checkresult payload of one collected event.
			postData.add(safetyInspect.toString());
			// The flag changes only in memory; it is written by the save at the end, after
			// sending.
			data.set("isreport",true);
			logger.info("上报的数据编码："+data.getString("billno"));
		}
		// postSafetyData is skipped when nothing was loaded, and exceptions inside the batching
		// loop are only logged, so records can still be saved as reported after a failed send.
		if (postData.size()>0) {
			postSafetyData(postData);
		}
		if (safetyDatas.length>0) {
			SaveServiceHelper.save(safetyDatas);
		}
	}
	
	/**
	 * Each event carries the same form, project, store and event names, so all of them end up in a
	 * single project group downstream.
	 */
	private void postSafetyData(List<String> postDatas) {
		
		List<DataCollect> dataList = new ArrayList<>(postDatas.size());
		for( String postData:postDatas){
			DataCollect data = new DataCollect();
			data.setFormId("bd_datachecktask");
			data.setProjectId("cosmic");
			data.setStoreId("server_beacon");
			data.setEventName("fi_datacheck");
			data.setCreatTime(new Date());
			// checkdatetime is the send time, not the record's bizdate.
			Map<String, String> cusMap = new HashMap<>(16);
			cusMap.put("datachecktaskno", "fcs_safetyinspect_check");
			cusMap.put("datachecktaskname", "SafetyInspectCheck");
			cusMap.put("checkresult", postData);
			cusMap.put("ispass", "1");
			cusMap.put("appid", "fcs");
			cusMap.put("checkdatetime", DateUtils.formatString(new Date(), "yyyy-MM-dd HH:mm:ss"));
			data.setCusData(cusMap);
			dataList.add(data);
		}
		addBatchData(dataList, null);
	}
	
	private static int BATCH_SIZE = 200;
	
	/**
	 * A null or empty list sends nothing. view is passed through to sendMessage and chooses the
	 * push target.
	 */
	public void addBatchData(List<DataCollect> dataTempList, IFormView view){
		if (dataTempList == null || dataTempList.isEmpty()) {
			return;
		}
		MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "data_c_service");
		// The JSON round trip copies each DataCollect into a DataCollectSave by matching property
		// names.
		List<DataCollectSave> dataList = copy(dataTempList, DataCollectSave.class);
		try {
			int i = 1;
			boolean isOk = true;
			int batchSize = BATCH_SIZE;
			while (isOk) {
				List<DataCollectSave> needList = null;
				// Worked example with 450 items: i=1 copies 0–199, i=2 copies 200–399, and i=3
				// finds 600 not below 450, so it copies the last 50 items from index 400 and
				// stops. With exactly 400 items, i=2 takes the else branch and the loop ends
				// without an empty third chunk.
				if (i * batchSize < dataList.size()) {
					needList = ListUtils.copyList(dataList, (i - 1) * batchSize, batchSize);
				} else {
					needList = ListUtils.copyList(dataList, (i - 1) * batchSize, dataList.size() - (i - 1) * batchSize);
					isOk = false;
				}
				
				// Grouping by projectId ensures each message holds one project, because
				// sendMessage takes project and store from the first item only.
				Map<String, List<DataCollectSave>> map = needList.stream().collect(Collectors.groupingBy(DataCollectSave::getProjectId));
				for (Map.Entry<String, List<DataCollectSave>> entry : map.entrySet()) {
					prepareAndSend(view, entry.getValue());
				}
				i++;
			}
		} catch (Exception e) {
			logger.error("数据发送失败", e);
		} finally {
			if (pub != null) {
				pub.close();
			}
		}
	}
	/**
	 * This uses the same slicing as addBatchData but with chunks of 20, so a 200-item group
	 * becomes 10 messages.
	 */
	private void prepareAndSend(IFormView view, List<DataCollectSave> dataList) {
		int i = 1;
		boolean isOk = true;
		int batchSize = 20;
		while (isOk) {
			List<DataCollectSave> needList = null;
			if (i * batchSize < dataList.size()) {
				needList = ListUtils.copyList(dataList, (i - 1) * batchSize, batchSize);
			} else {
				needList = ListUtils.copyList(dataList, (i - 1) * batchSize, dataList.size() - (i - 1) * batchSize);
				isOk = false;
			}
			// A null old group id makes every chunk get a newly generated group id.
			sendMessage(needList, view, null);
			i++;
		}
	}
	
	private void sendMessage(List<DataCollectSave> needList,  IFormView view,  Long oldGroupId) {
		if (CollectionUtils.isEmpty(needList)) {
			return;
		}
		Map<String, Object> parentMap = new HashMap<>();
		// A new id is always generated, and a non-null oldGroupId overrides it.
		Long groupId = IDService.get().genLongId();
		if (oldGroupId != null) {
			groupId = oldGroupId;
		}
		// Each record becomes one map of user, tenant, account, app and event fields. The list of
		// maps goes under "data" in the outer message.
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(needList.size());
		String storeId = null;
		String projectId = null;
		String instanceCode = null;
		Map<String, String> map = LicenseServiceHelper.getProductInfo();
		if (map != null && !map.isEmpty()) {
			// the instance number is taken from the first product entry
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (StringUtils.isEmpty(instanceCode)) {
					instanceCode = entry.getValue();
					break;
				}
			}
		}
		for (DataCollectSave dataCollect : needList) {
			Map<String, Object> config = new HashMap<String, Object>();
			// These values come from the RequestContext of the thread running the task, so every
			// record in the message shares them.
			config.put("uid", RequestContext.get().getCurrUserId());
			// Each record gets its own event id built from the cluster name plus a new long id.
			config.put("event_id", getEventId());
			config.put("dc_id", RequestContext.get().getAccountId());
			config.put("tenant_id", RequestContext.get().getTenantId());
			config.put("tenant_code", RequestContext.get().getTenantId());
			String appId = dataCollect.getAppId();
			// A failed app lookup is logged and only cloud_id is left out; the record is still
			// sent.
			try {
				if (appId != null) {
					AppInfo app = AppMetadataCache.getAppInfo(appId);
					config.put("cloud_id", app.getCloudNum());
				}
			} catch (Exception e) {
				logger.error("getAppInfo error", e);
			}
			config.put("app_id", appId);
			config.put("form_id", dataCollect.getFormId());
			config.put("bill_form_id", dataCollect.getBillformId());
			config.put("event_name", dataCollect.getEventName());
			config.put("var", dataCollect.getCusData());
			// The creation time is sent as epoch milliseconds, and creatTime must not be null.
			config.put("time", dataCollect.getCreatTime().getTime());
			config.put("instance_number", instanceCode);
			// project and store are taken from the first record, which matches the others because
			// of the grouping by projectId.
			if (StringUtils.isEmpty(projectId)) {
				projectId = dataCollect.getProjectId();
				storeId = dataCollect.getStoreId();
			}
			dataList.add(config);
		}
		parentMap.put("project", projectId);
		parentMap.put("store", storeId);
		parentMap.put("groupid", groupId);
		parentMap.put("data", dataList);
		String msg = MsgSessionUtil.buildWebSocketAction("sendKDBussinessData", parentMap);
		//发送
		if (view != null) {
			String pageId = view.getPageId();
			if (view.getMainView() != null) {
				pageId = view.getMainView().getPageId();
			}
			PushMessage pushMessage = new PushMessage(PushMessageRange.RootPage, pageId, msg);
			PushMessagePublisher.sendPushMessage(pushMessage);
		} else {
			//不一定能找到mainView, 另外使用随机方式取一个pageSession发消息
			String currentSockid = StringUtils.randomNumber(1);
			// The string from randomNumber(1) is parsed into an index when it is numeric, and the
			// index stays 0 otherwise.
			int sendIndex = 0;
			if (StringUtils.isNumericString(currentSockid)) {
				sendIndex = Integer.parseInt(currentSockid);
			}
			List<String> wsIds = WebSocketIdReader.getWebSocketIdsTen();
			String pageId = "";
			// If the list has no entry at the random index, the first web-socket id is used. With
			// no ids, pageId stays empty and the message is dropped without any error.
			if (wsIds != null && wsIds.size() > sendIndex) {
				pageId = wsIds.get(sendIndex);
			} else if (wsIds != null && wsIds.size() > 0) {
				pageId = wsIds.get(0);
			}
			if (StringUtils.isNotEmpty(pageId)) {
				List<String> webSocketList = new ArrayList<String>(8);
				webSocketList.add(pageId);
				PushMessage pushMessage = new PushMessage(PushMessageRange.RootPage, pageId, msg);
				// This overload sends to an explicit one-element list of web-socket ids.
				PushMessagePublisher.sendPushMessage(webSocketList, pushMessage);
			}
		}
	}
	private String getEventId() {
		// The cluster-name prefix keeps ids from different clusters apart.
		return Instance.getClusterName() + IDService.get().genLongId();
	}
	
	/**
	 * This uses raw types, so the caller's assignment decides the element type, and a property
	 * missing from the source is left at its default in the target class.
	 */
	public List copy(List list, Class clazz) {
		String json = JSON.toJSONString(list);
		return JSON.parseArray(json, clazz);
	}
}
