/*
 * Stand-in for the platform's multi-basedata field: a collection of rows, each holding the pk of a
 * referenced object in "fbasedataid" (a BasedataProp).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

	public MulBasedataProp(String name, DynamicObjectType itemType, String alias) {
		super(name, itemType, alias);
	}
}
