/*
 * Stand-in for the platform's dynamic object: values by property name of its type. Setting an
 * unknown property throws; a value set is converted to the property's type (text, long, int,
 * decimal, boolean, date). A basedata field holds the referenced pk ("<field>_id" reads it) and
 * reading the field resolves it to the referenced object in the store; get("a.b") follows it.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Expr;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class DynamicObject extends DataEntityBase {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (IDataEntityProperty p : type.getProperties()) {
			values.put(p.getName(), initial((DynamicProperty) p));
		}
	}

	private static Object initial(DynamicProperty p) {
		if (p instanceof DynamicCollectionProperty) {
			return new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
		}
		Class<?> c = p.getPropertyType();
		if (c == String.class) {
			return "";
		}
		return c == Long.class || c == Integer.class || c == BigDecimal.class || c == Boolean.class ? convert(p, null) : null;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	@Override
	public Object getPkValue() {
		return type.getProperty("id") == null ? null : values.get(type.getProperty("id").getName());
	}

	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
	}

	public Object get(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p instanceof BasedataProp) {
			return Store.reference(((BasedataProp) p).getBaseEntityId(), values.get(p.getName()));
		}
		if (p != null) {
			return values.get(p.getName());
		}
		if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
			return values.get(type.getProperty(name.substring(0, name.length() - 3)).getName());
		}
		int dot = name.indexOf('.');
		if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
			Object head = get(name.substring(0, dot));
			return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
		}
		throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
	}

	public void set(String name, Object value) {
		DynamicProperty p = type.getProperty(name);
		if (p == null) {
			throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
		}
		values.put(p.getName(), convert(p, value));
	}

	/** The value, a basedata field's being its pk. */
	private Object plain(String name) {
		DynamicProperty p = type.getProperty(name);
		return p instanceof BasedataProp ? values.get(p.getName()) : get(name);
	}

	public String getString(String name) {
		Object v = plain(name);
		return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	public long getLong(String name) {
		return toNumber(plain(name)).longValue();
	}

	public int getInt(String name) {
		return toNumber(plain(name)).intValue();
	}

	public BigDecimal getBigDecimal(String name) {
		return toNumber(plain(name));
	}

	public boolean getBoolean(String name) {
		return Expr.truth(get(name));
	}

	public Date getDate(String name) {
		return toDate(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	/** Converts a value to the type of the property, as the platform does when it saves it. */
	private static Object convert(DynamicProperty p, Object v) {
		if (p instanceof DynamicCollectionProperty) {
			DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
			for (Object row : v == null ? new java.util.ArrayList<>() : (Collection<?>) v) {
				rows.add(Store.copy((DynamicObject) row));
			}
			return rows;
		}
		if (p instanceof BasedataProp) {
			Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
			if (pk == null || Meta.ENTITY_OBJECT.equals(((BasedataProp) p).getBaseEntityId())) {
				return pk == null ? null : pk.toString();
			}
			return Expr.number(pk) == null ? pk : Long.valueOf(Expr.number(pk).longValue());
		}
		Class<?> c = p.getPropertyType();
		if (c == String.class) {
			return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
		} else if (c == Long.class) {
			return toNumber(v).longValue();
		} else if (c == Integer.class) {
			return toNumber(v).intValue();
		} else if (c == BigDecimal.class) {
			return toNumber(v);
		} else if (c == Boolean.class) {
			return Expr.truth(v);
		} else if (c == Date.class) {
			return toDate(v);
		}
		return v;
	}

	private static BigDecimal toNumber(Object v) {
		if (v == null || "".equals(v.toString().trim())) {
			return BigDecimal.ZERO;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof Date) {
			return BigDecimal.valueOf(((Date) v).getTime());
		}
		BigDecimal n = Expr.number(v);
		if (n == null) {
			throw new NumberFormatException("not a number: " + v);
		}
		return n;
	}

	private static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + s, e);
		}
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
