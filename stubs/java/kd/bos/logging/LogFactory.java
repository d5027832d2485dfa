/*
 * Stand-in for the platform's log factory: hands out loggers that write one short line to stderr.
 */
package kd.bos.logging;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> type) {
		return new Log(type.getSimpleName());
	}

	public static Log getLog(String name) {
		return new Log(name.substring(name.lastIndexOf('.') + 1));
	}
}
