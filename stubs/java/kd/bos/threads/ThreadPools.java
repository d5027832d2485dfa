/*
 * Stand-in for the platform's thread pools: the task runs at once on the calling thread (the
 * request context is process-wide here). As on a pool, its failure is logged and does not reach
 * the caller.
 */
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

	private static final Log LOG = LogFactory.getLog(ThreadPools.class);

	private ThreadPools() {
	}

	public static void executeOnceIncludeRequestContext(String name, Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			LOG.error("task {} failed", name, e);
		}
	}
}
