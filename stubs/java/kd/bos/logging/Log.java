/*
 * Stand-in for the platform's logger: warn and error write one line to stderr ("{}" filled from the
 * arguments, a trailing exception named, no stack trace); info is written only when the system
 * property stub.log.info is true, so runs stay quiet.
 */
package kd.bos.logging;

public final class Log {

	private static final boolean INFO = Boolean.getBoolean("stub.log.info");

	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String msg, Object... args) {
		if (INFO) {
			write("INFO", msg, args);
		}
	}

	public void warn(String msg, Object... args) {
		write("WARN", msg, args);
	}

	public void error(String msg, Object... args) {
		write("ERROR", msg, args);
	}

	public void error(Throwable e) {
		write("ERROR", String.valueOf(e), new Object[0]);
	}

	private void write(String level, String msg, Object[] args) {
		String text = String.valueOf(msg);
		StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
		int from = 0;
		int used = 0;
		int at;
		while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
			sb.append(text, from, at).append(args[used++]);
			from = at + 2;
		}
		sb.append(text.substring(from));
		if (used < args.length && args[args.length - 1] instanceof Throwable) {
			sb.append(" | ").append(args[args.length - 1]);
		}
		System.err.println(sb);
	}
}
