/*
 * Stand-in for the treasury base library: organisation helpers. The root org is the bos_org row
 * without a parent (the lowest id if several); the org view type is not modelled here.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TmcOrgDataHelper {

	private TmcOrgDataHelper() {
	}

	public static Long getOrgRootId(Long viewType) {
		return QueryServiceHelper.query("bos_org", "id,parent", new QFilter[0]).stream()
				.filter(o -> o.getLong("parent") == 0L)
				.map(o -> o.getLong("id"))
				.min(Long::compare)
				.orElse(null);
	}
}
