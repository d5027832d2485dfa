/*
 * Stand-in for the platform's operation result: the ids the operation succeeded on, the errors and
 * validation messages per bill, and a summary message. The operation that runs fills it.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
	private String message;

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return allErrorOrValidateInfo;
	}

	public void addErrorInfo(IOperateInfo info) {
		allErrorOrValidateInfo.add(info);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "OperationResult{successPkIds=" + successPkIds + ", errors=" + allErrorOrValidateInfo.size()
				+ ", message=" + message + "}";
	}
}
