/*
 * Stand-in for the platform's collection helper: the emptiness test.
 */
package kd.bos.orm.util;

import java.util.Collection;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
