/*
 * Stand-in for the platform's list helper: a copy of a slice of a list.
 */
package kd.bos.data.collect.service;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

	private ListUtils() {
	}

	/** A new list of the length elements starting at start. */
	public static <T> List<T> copyList(List<T> list, int start, int length) {
		return new ArrayList<>(list.subList(start, start + length));
	}
}
