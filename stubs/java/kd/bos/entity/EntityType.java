/*
 * Stand-in for the platform's entity type: a main entity or an entry, with the table it is stored in.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

	private final String alias;

	public EntityType(String name, String alias) {
		super(name);
		this.alias = alias;
	}

	/** The table name. */
	public String getAlias() {
		return alias;
	}
}
