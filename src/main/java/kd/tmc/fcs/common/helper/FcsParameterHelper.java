/*
 * This app's (fcs) parameters, read through the platform's parameter service for an org.
 */
package kd.tmc.fcs.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FcsParameterHelper {

	private static final String APP_ID = "fcs";

	/** App parameters are kept per org under the org view type 15. */
	private static final Long ORG_VIEW_TYPE = 15L;

	/** The parameter as a boolean; a parameter that is not set counts as false. */
	public static boolean getAppBoolParameter(Long orgId, String key) {
		Object value = SystemParamServiceHelper.getAppParameter(APP_ID, ORG_VIEW_TYPE, orgId, key);
		return Boolean.parseBoolean(String.valueOf(value));
	}
}
