/*
 * Stand-in for the platform's request context: answers the current user, org, tenant, account and
 * trace id from the host state's "context" (kd.bos.stub.Host).
 */
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Host;

public final class RequestContext {

	private final JSONObject ctx;

	private RequestContext(JSONObject ctx) {
		this.ctx = ctx;
	}

	public static RequestContext get() {
		return new RequestContext(Host.context());
	}

	public long getCurrUserId() {
		return ctx.getLongValue("userId");
	}

	public String getUserName() {
		return ctx.getString("userName");
	}

	public long getOrgId() {
		return ctx.getLongValue("orgId");
	}

	public String getTenantId() {
		return ctx.getString("tenantId");
	}

	public String getAccountId() {
		return ctx.getString("accountId");
	}

	public String getTraceId() {
		return ctx.getString("traceId");
	}
}
