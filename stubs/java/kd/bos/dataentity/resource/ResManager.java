/*
 * Stand-in for the platform's resource manager: no translations here, so a text is returned as
 * written, formatted with its arguments when some are given.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

	private ResManager() {
	}

	public static String loadKDString(String text, String key, String project, Object... args) {
		return args.length == 0 ? text : String.format(text, args);
	}
}
