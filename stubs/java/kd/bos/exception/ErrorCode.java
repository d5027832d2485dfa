/*
 * Stand-in for the platform's error code: made of a code and a message pattern; only the pattern is
 * kept, which KDException formats with its arguments.
 */
package kd.bos.exception;

public class ErrorCode {

	private final String message;

	public ErrorCode(String code, String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
