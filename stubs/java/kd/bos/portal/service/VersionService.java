/*
 * Stand-in for the platform's version service: the installed products are the host setting
 * "versions", a JSON array of {"productNumber": .., "version": ..} (none when unset).
 */
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.portal.service.bo.Version;
import kd.bos.stub.Host;

public final class VersionService {

	private VersionService() {
	}

	public static List<Version> getVersionInfos() {
		List<Version> result = new ArrayList<>();
		JSONArray versions = Host.settings().getJSONArray("versions");
		if (versions != null) {
			for (int i = 0; i < versions.size(); i++) {
				JSONObject v = versions.getJSONObject(i);
				result.add(new Version(v.getString("productNumber"), v.getString("version")));
			}
		}
		return result;
	}
}
