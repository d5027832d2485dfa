/*
 * Stand-in for the platform's system parameter service: an app parameter's value is read from the
 * host settings, which hold the parameters of the one app loaded here (so the app id picks nothing). "appParameters" holds the parameters by key, e.g. {"issuspectlogenable": true}; a
 * key may also be given for one org under "appParameters" -> "<orgId>" -> key, which then wins.
 */
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Host;

public final class SystemParamServiceHelper {

	private SystemParamServiceHelper() {
	}

	public static Object getAppParameter(String appId, Long orgId, String paramKey) {
		JSONObject params = Host.settings().getJSONObject("appParameters");
		if (params == null) {
			return null;
		}
		JSONObject orgParams = params.getJSONObject(String.valueOf(orgId));
		if (orgParams != null && orgParams.containsKey(paramKey)) {
			return orgParams.get(paramKey);
		}
		return params.get(paramKey);
	}
}
