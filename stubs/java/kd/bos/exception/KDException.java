/*
 * Stand-in for the platform's base exception: unchecked; its message is the error code's pattern
 * formatted with the arguments, or the text given.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode errorCode, Object... args) {
		super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
	}

	protected KDException(String message) {
		super(message);
	}
}
