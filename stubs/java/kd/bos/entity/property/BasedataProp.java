/*
 * Stand-in for the platform's basedata field: the value held is the referenced object's pk; reading
 * the field resolves it to the referenced object in the store.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId, String alias, String tableGroup) {
		super(name, DynamicObject.class, alias, tableGroup);
		this.baseEntityId = baseEntityId;
	}

	/** The number of the referenced entity. */
	public String getBaseEntityId() {
		return baseEntityId;
	}
}
