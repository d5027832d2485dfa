/*
 * Stand-in for the platform's web-socket registry: the ids open now are the host setting
 * "webSocketIds" (a JSON array of strings; none when unset), at most ten.
 */
package kd.bos.pushservice;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.stub.Host;

public final class WebSocketIdReader {

	private WebSocketIdReader() {
	}

	public static List<String> getWebSocketIdsTen() {
		JSONArray ids = Host.settings().getJSONArray("webSocketIds");
		List<String> result = new ArrayList<>();
		if (ids != null) {
			for (int i = 0; i < ids.size() && i < 10; i++) {
				result.add(ids.getString(i));
			}
		}
		return result;
	}
}
