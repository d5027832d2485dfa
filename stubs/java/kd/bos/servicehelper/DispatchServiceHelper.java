/*
 * Stand-in for the platform's cross-app service call: the other apps' services answer from the host
 * setting "services", keyed "<appId>.<service>.<method>". When the call has arguments and the
 * answer is a JSON object, the answer is its value under the first argument, e.g.
 * "services": {"tda.tadSysParamService.getSysParamValue": {"istdalogenable": true}}; else the
 * answer is the value itself. A service with no answer there is not deployed: the call fails.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Host;

public final class DispatchServiceHelper {

	private DispatchServiceHelper() {
	}

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... params) {
		String key = appId + "." + serviceName + "." + methodName;
		JSONObject services = Host.settings().getJSONObject("services");
		if (services == null || !services.containsKey(key)) {
			throw new KDBizException("service not available: " + cloudId + "/" + key);
		}
		Object answer = services.get(key);
		if (params.length > 0 && answer instanceof JSONObject) {
			return ((JSONObject) answer).get(String.valueOf(params[0]));
		}
		return answer;
	}
}
