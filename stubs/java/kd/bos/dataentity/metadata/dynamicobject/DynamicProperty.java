/*
 * Stand-in for the platform's property of a dynamic entity: a plain field whose value type is
 * String, Long, Integer, BigDecimal, Boolean or Date (Object for the columns of a query row).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

	private final String name;
	private final Class<?> propertyType;
	private final String alias;
	private final String tableGroup;
	private DynamicObjectType parent;

	public DynamicProperty(String name, Class<?> propertyType, String alias, String tableGroup) {
		this.name = name;
		this.propertyType = propertyType;
		this.alias = alias;
		this.tableGroup = tableGroup;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String getTableGroup() {
		return tableGroup;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	@Override
	public DynamicObjectType getParent() {
		return parent;
	}

	void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}
}
