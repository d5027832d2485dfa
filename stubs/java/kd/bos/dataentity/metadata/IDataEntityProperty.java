/*
 * Stand-in for the platform's entity property contract: a field or entry of an entity described by the
 * JSON metadata (name, column alias, table group, value type and the entity it belongs to).
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

	String getName();

	/** The column name: "f" + field name unless the metadata gives "column". */
	String getAlias();

	/** The split table group from the metadata's "group", or null. */
	String getTableGroup();

	Class<?> getPropertyType();

	/** The entity (main entity or entry) the property belongs to. */
	DynamicObjectType getParent();
}
