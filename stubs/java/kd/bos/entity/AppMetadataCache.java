/*
 * Stand-in for the platform's app metadata cache: the apps are the host setting "apps",
 * {"<appId>": {"cloudNum": ..}}; an unknown app gives null.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Host;

public final class AppMetadataCache {

	private AppMetadataCache() {
	}

	public static AppInfo getAppInfo(String appId) {
		JSONObject apps = Host.settings().getJSONObject("apps");
		JSONObject app = apps == null ? null : apps.getJSONObject(appId);
		return app == null ? null : new AppInfo(app.getString("cloudNum"));
	}
}
