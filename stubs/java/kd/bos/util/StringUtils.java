/*
 * Stand-in for the platform's string helpers (util flavour): empty and null tests, a random digit
 * string and a digits-only test.
 */
package kd.bos.util;

import java.util.concurrent.ThreadLocalRandom;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** True for null and for text that is blank. */
	public static boolean isNull(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** A string of the given number of random digits. */
	public static String randomNumber(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(ThreadLocalRandom.current().nextInt(10));
		}
		return sb.toString();
	}

	public static boolean isNumericString(String s) {
		return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
	}
}
