/*
 * Stand-in for the platform's licence service, for the product information only: the host setting
 * "productInfo", a JSON object of text values in its order (empty when unset).
 */
package kd.bos.servicehelper.license;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Host;

public final class LicenseServiceHelper {

	private LicenseServiceHelper() {
	}

	public static Map<String, String> getProductInfo() {
		Map<String, String> result = new LinkedHashMap<>();
		JSONObject info = Host.settings().getJSONObject("productInfo");
		if (info != null) {
			for (String key : info.keySet()) {
				result.put(key, info.getString(key));
			}
		}
		return result;
	}
}
