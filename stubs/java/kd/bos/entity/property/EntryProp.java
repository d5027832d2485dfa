/*
 * Stand-in for the platform's entry property: the rows of an entry (item type EntryType).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {

	public EntryProp(String name, EntryType itemType) {
		super(name, itemType, itemType.getAlias());
	}
}
