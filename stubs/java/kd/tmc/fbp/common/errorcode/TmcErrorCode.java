/*
 * Stand-in for the treasury base library: its error codes. COMMON carries the message it is thrown
 * with as is.
 */
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

public final class TmcErrorCode {

	public static final ErrorCode COMMON = new ErrorCode("TMC-COMMON", "%s");

	private TmcErrorCode() {
	}
}
