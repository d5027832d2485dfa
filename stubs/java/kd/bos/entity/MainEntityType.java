/*
 * Stand-in for the platform's main entity type, built from metadata/<number>.json: the head
 * properties, the entries (as EntryProp properties holding an EntryType), the display name, the
 * main organisation field and the database route.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

	private final String displayName;
	private final String mainOrg;
	private final String dbRouteKey;

	public MainEntityType(String name, String alias, String displayName, String mainOrg, String dbRouteKey) {
		super(name, alias);
		this.displayName = displayName;
		this.mainOrg = mainOrg;
		this.dbRouteKey = dbRouteKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public String getDBRouteKey() {
		return dbRouteKey;
	}

	/** This entity and all its entries (nested ones too), by name. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		collect(this, all);
		return all;
	}

	private static void collect(EntityType type, Map<String, EntityType> all) {
		all.put(type.getName(), type);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				collect((EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType(), all);
			}
		}
	}

	/** The fields of the head (no id, no entries). */
	public Map<String, IDataEntityProperty> getFields() {
		return fields(this, new LinkedHashMap<>());
	}

	/** The fields of the head and of every entry (no ids, no entries); a head field wins a name clash. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
		for (EntityType type : getAllEntities().values()) {
			fields(type, all);
		}
		return all;
	}

	private static Map<String, IDataEntityProperty> fields(EntityType type, Map<String, IDataEntityProperty> into) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
				into.putIfAbsent(p.getName(), p);
			}
		}
		return into;
	}

	/** A head property, else a field of an entry; "entry.field" looks inside that entry. */
	@Override
	public IDataEntityProperty findProperty(String name) {
		DynamicProperty own = getProperty(name);
		if (own != null) {
			return own;
		}
		int dot = name.indexOf('.');
		if (dot > 0 && getAllEntities().get(name.substring(0, dot)) != null) {
			return getAllEntities().get(name.substring(0, dot)).findProperty(name.substring(dot + 1));
		}
		for (EntityType type : getAllEntities().values()) {
			DynamicProperty p = type.getProperty(name);
			if (p != null) {
				return p;
			}
		}
		return null;
	}
}
