/*
 * Stand-in for the platform's string helpers (data-entity flavour): the blank and empty tests the
 * code calls.
 */
package kd.bos.dataentity.utils;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return s != null && !s.trim().isEmpty();
	}
}
