/*
 * Stand-in for the platform's id service: ids from the store's sequence, above every stored id.
 */
package kd.bos.id;

import kd.bos.stub.Store;

public class IDService {

	private static final IDService INSTANCE = new IDService();

	public static IDService get() {
		return INSTANCE;
	}

	public long genLongId() {
		return Store.nextId();
	}
}
