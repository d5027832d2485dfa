/*
 * This app's (fcs) parameters, read through the platform's parameter service for an org.
 */
package kd.tmc.fcs.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FcsParameterHelper {

	private static final String APP_ID = "fcs";

	/** The parameter as a boolean; a parameter that is not set counts as false. */
	public static boolean getAppBoolParameter(Long orgId, String key) {
		Object value = SystemParamServiceHelper.getAppParameter(APP_ID, orgId, key);
		return Boolean.parseBoolean(String.valueOf(value));
	}
}
