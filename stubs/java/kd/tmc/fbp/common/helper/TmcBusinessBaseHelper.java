/*
 * Stand-in for the treasury base library: small business helpers (comma lists of fields and ids,
 * whether a form is a standard one: here a form whose metadata the platform knows; a custom sign or
 * any other name without metadata is not).
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.stub.Meta;

public final class TmcBusinessBaseHelper {

	private TmcBusinessBaseHelper() {
	}

	/** The strings joined with commas, e.g. a select list. */
	public static String listToString(List<String> list) {
		return String.join(",", list);
	}

	/** The ids joined with commas, e.g. for "fid in (...)". */
	public static String idListToString(List<Long> ids) {
		return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	public static boolean checkFormISV(String formId) {
		return Meta.type(formId) != null;
	}
}
