/*
 * Stand-in for the platform's collection of dynamic objects: the rows of an entry or multi-basedata
 * field, or the rows of a query result.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType type;

	public DynamicObjectCollection(DynamicObjectType type) {
		this.type = type;
	}

	/** Adds a new row of the item type, with default values, and returns it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}
}
