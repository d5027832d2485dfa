/*
 * Stand-in for the platform's dynamic entity type: a name and its properties, looked up by name
 * without regard to case. Entity types come from the JSON metadata; query rows get a type of their
 * own whose properties are the selected columns.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

	private final String name;
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Adds a property (a second one of the same name is ignored). */
	public void addProperty(DynamicProperty property) {
		if (properties.putIfAbsent(property.getName().toLowerCase(), property) == null) {
			property.setParent(this);
		}
	}

	public DynamicProperty getProperty(String name) {
		return name == null ? null : properties.get(name.toLowerCase());
	}

	public IDataEntityProperty findProperty(String name) {
		return getProperty(name);
	}

	public List<IDataEntityProperty> getProperties() {
		return new ArrayList<>(properties.values());
	}
}
