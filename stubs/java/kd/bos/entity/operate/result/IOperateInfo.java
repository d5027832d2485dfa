/*
 * Stand-in for the platform's operation message: the bill it is about and its text.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

	Object getPkValue();

	String getMessage();
}
