/*
 * Stand-in for the platform's collection property: an entry or a multi-basedata field whose value
 * is a DynamicObjectCollection of rows of the item type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {

	private final DynamicObjectType itemType;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType, String alias) {
		super(name, DynamicObjectCollection.class, alias, null);
		this.itemType = itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}
}
