/*
 * Stand-in for the platform's data-center account helper: the tenants are the host setting
 * "tenants", {"<tenantId>": {"name": ..}}; an unknown tenant gives null.
 */
package kd.bos.dc.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Host;

public final class AccountUtils {

	private AccountUtils() {
	}

	public static Tenant getTenantByid(String tenantId) {
		JSONObject tenants = Host.settings().getJSONObject("tenants");
		JSONObject tenant = tenants == null ? null : tenants.getJSONObject(tenantId);
		return tenant == null ? null : new Tenant(tenant.getString("name"));
	}

	public static final class Tenant {

		private final String name;

		Tenant(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
