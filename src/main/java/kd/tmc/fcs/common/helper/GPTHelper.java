package kd.tmc.fcs.common.helper;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ai.PromptServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.model.ai.gpt.GPTDataBase;
import kd.tmc.fcs.common.model.ai.gpt.GPTResult;
import kd.tmc.fcs.common.model.ai.gpt.MarkdownToJavaObject;

/**
 * Calls the platform's AI prompt service for a screening item.
 */
public final class GPTHelper {

	private static final Log logger = LogFactory.getLog(GPTHelper.class);

	private GPTHelper() {
	}

	/**
	 * Calls the prompt synchronously with the parameters. A reply expected as JSON whose JSON lacks
	 * key is asked for once more when compensate is on; the later reply is returned as it is. A
	 * failed call gives a failed status with the service's message, a blank reply no data.
	 */
	public static GPTResult<GPTDataBase> compensationSyncCall4Json(Long promptId, String screenItem, Map<String, String> params, String key, boolean compensate) {
		GPTResult<GPTDataBase> result = syncCall(promptId, screenItem, params);
		if (compensate && result.getData() != null && !hasKey(result.getData().getLlmValue(), key)) {
			logger.info("GPTHelper-compensation>>promptId:{},key:{}", promptId, key);
			result = syncCall(promptId, screenItem, params);
		}
		return result;
	}

	private static GPTResult<GPTDataBase> syncCall(Long promptId, String screenItem, Map<String, String> params) {
		Map<String, Object> reply = PromptServiceHelper.syncCall(promptId, screenItem, params);
		if (!Boolean.TRUE.equals(reply.get("status"))) {
			return GPTResult.fail((String) reply.get("errMsg"));
		}
		String llmValue = (String) reply.get("llmValue");
		return GPTResult.success(EmptyUtil.isBlank(llmValue) ? null : new GPTDataBase(llmValue));
	}

	private static boolean hasKey(String llmValue, String key) {
		JSONObject json = MarkdownToJavaObject.toJson(llmValue);
		return json != null && json.containsKey(key);
	}
}
