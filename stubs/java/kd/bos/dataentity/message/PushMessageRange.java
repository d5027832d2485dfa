/*
 * Stand-in for the platform's push-message range: the one range the code uses.
 */
package kd.bos.dataentity.message;

public enum PushMessageRange {
	RootPage
}
