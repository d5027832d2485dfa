/*
 * Stand-in for the platform's transaction handle: remembers the store as it was when the handle
 * opened; after markRollback, close puts it back.
 */
package kd.bos.db.tx;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {

	private final Object snapshot = Store.snapshot();
	private boolean rollback;

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		if (rollback) {
			Store.restore(snapshot);
		}
	}
}
