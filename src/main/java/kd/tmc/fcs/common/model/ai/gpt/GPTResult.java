package kd.tmc.fcs.common.model.ai.gpt;

/**
 * Outcome of a model call: the status, the error message of a failed call and the data of a
 * successful one (null when the model answered nothing).
 */
public class GPTResult<T> {

	private final boolean status;
	private final String errMsg;
	private final T data;

	private GPTResult(boolean status, String errMsg, T data) {
		this.status = status;
		this.errMsg = errMsg;
		this.data = data;
	}

	public static <T> GPTResult<T> success(T data) {
		return new GPTResult<>(true, null, data);
	}

	public static <T> GPTResult<T> fail(String errMsg) {
		return new GPTResult<>(false, errMsg, null);
	}

	public boolean isStatus() {
		return status;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public T getData() {
		return data;
	}
}
