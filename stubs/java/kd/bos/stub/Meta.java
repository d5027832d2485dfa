/*
 * Stand-in for the platform's metadata service: not platform API. Reads metadata/<number>.json from
 * the classpath into entity types, keeps the entities the example registers,
 * lists every known entity, hands out the operations an entity declares ("operations"), and
 * provides the virtual bos_entityobject (one row per known entity, pk = its number).
 */
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Builds entity types lazily and caches them by number. type() prefers JSON given to register()
 * over classpath metadata/<number>.json, parses it with defaults (table "t_" + number, name =
 * number, route "tmc"), and keeps the JSON in sources. register() drops the cached type, so the
 * next lookup parses the new JSON. numbers() scans the classpath once and keeps that set, so a
 * metadata file that appears later is listed only if it is registered. operation() calls type()
 * first so that sources holds the JSON before it is read.
 */
public final class Meta {

	public static final String ENTITY_OBJECT = "bos_entityobject";

	private static final Map<String, MainEntityType> types = new HashMap<>();
	private static final Map<String, JSONObject> registered = new HashMap<>();
	private static final Map<String, JSONObject> sources = new HashMap<>();
	private static Set<String> onClasspath;

	private Meta() {
	}

	/** The entity's type, or null when no metadata describes it. */
	public static synchronized MainEntityType type(String number) {
		if (number == null) {
			return null;
		}
		MainEntityType type = types.get(number);
		if (type == null) {
			JSONObject json = registered.containsKey(number) ? registered.get(number) : read(number);
			if (json != null) {
				type = parse(number, json);
				sources.put(number, json);
			} else if (ENTITY_OBJECT.equals(number)) {
				type = new BasedataEntityType(number, "t_meta_entityobject", number, null, "meta");
				type.addProperty(new DynamicProperty("id", String.class, "fid", null));
				type.addProperty(new DynamicProperty("number", String.class, "fnumber", null));
				type.addProperty(new DynamicProperty("name", String.class, "fname", null));
			} else {
				return null;
			}
			types.put(number, type);
		}
		return type;
	}

	/** The type, or an IllegalArgumentException naming the unknown entity. */
	public static MainEntityType require(String number) {
		MainEntityType type = type(number);
		if (type == null) {
			throw new IllegalArgumentException("no metadata for entity " + number);
		}
		return type;
	}

	/** The operation declared under the entity's "operations" (name, ...), or null. */
	public static synchronized Map<String, Object> operation(String number, String key) {
		type(number);
		JSONObject operations = sources.containsKey(number) ? sources.get(number).getJSONObject("operations") : null;
		return operations == null ? null : operations.getJSONObject(key);
	}

	public static synchronized void register(String number, JSONObject meta) {
		registered.put(number, meta);
		types.remove(number);
	}

	/** Every known entity: those on the classpath and those registered. */
	public static synchronized Set<String> numbers() {
		if (onClasspath == null) {
			onClasspath = scan();
		}
		Set<String> all = new TreeSet<>(onClasspath);
		all.addAll(registered.keySet());
		return all;
	}

	private static JSONObject read(String number) {
		try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
			if (in == null) {
				return null;
			}
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				bytes.write(buf, 0, n);
			}
			return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read metadata of " + number, e);
		}
	}

	private static Set<String> scan() {
		Set<String> names = new TreeSet<>();
		try {
			Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					File[] files = new File(url.toURI()).listFiles();
					for (File f : files == null ? new File[0] : files) {
						addName(names, f.getName());
					}
				} else if ("jar".equals(url.getProtocol())) {
					Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
					while (entries.hasMoreElements()) {
						String entry = entries.nextElement().getName();
						if (entry.startsWith("metadata/") && entry.indexOf('/', 9) < 0) {
							addName(names, entry.substring(9));
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot list the metadata", e);
		}
		return names;
	}

	private static void addName(Set<String> names, String file) {
		if (file.endsWith(".json")) {
			names.add(file.substring(0, file.length() - 5));
		}
	}

	private static MainEntityType parse(String number, JSONObject json) {
		String table = json.getString("table") != null ? json.getString("table") : "t_" + number;
		String name = json.getString("name") != null ? json.getString("name") : number;
		String route = json.getString("dbRoute") != null ? json.getString("dbRoute") : "tmc";
		String kind = json.getString("type");
		MainEntityType type;
		if ("bill".equals(kind)) {
			type = new BillEntityType(number, table, name, json.getString("mainOrg"), route);
		} else if ("basedata".equals(kind)) {
			type = new BasedataEntityType(number, table, name, json.getString("mainOrg"), route);
		} else {
			type = new MainEntityType(number, table, name, json.getString("mainOrg"), route);
		}
		fill(type, json, "fid");
		return type;
	}

	private static void fill(EntityType type, JSONObject json, String idColumn) {
		type.addProperty(new DynamicProperty("id", Long.class, idColumn, null));
		JSONObject fields = json.getJSONObject("fields");
		for (String field : fields == null ? new TreeSet<String>() : fields.keySet()) {
			Object spec = fields.get(field);
			JSONObject specObject = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
			String kind = spec instanceof JSONObject ? specObject.getString("type") : String.valueOf(spec);
			String alias = specObject.getString("column") != null ? specObject.getString("column") : "f" + field;
			String group = specObject.getString("group");
			type.addProperty(property(field, kind, specObject.getString("ref"), alias, group));
		}
		JSONObject entries = json.getJSONObject("entries");
		for (String entry : entries == null ? new TreeSet<String>() : entries.keySet()) {
			JSONObject spec = entries.getJSONObject(entry);
			String table = spec.getString("table") != null ? spec.getString("table") : type.getAlias() + "_" + entry;
			EntryType entryType = new EntryType(entry, table);
			fill(entryType, spec, "fentryid");
			type.addProperty(new EntryProp(entry, entryType));
		}
	}

	private static DynamicProperty property(String field, String kind, String ref, String alias, String group) {
		switch (kind) {
			case "text":
				return new DynamicProperty(field, String.class, alias, group);
			case "long":
				return new DynamicProperty(field, Long.class, alias, group);
			case "int":
				return new DynamicProperty(field, Integer.class, alias, group);
			case "decimal":
				return new DynamicProperty(field, BigDecimal.class, alias, group);
			case "boolean":
				return new DynamicProperty(field, Boolean.class, alias, group);
			case "datetime":
				return new DateTimeProp(field, alias, group);
			case "basedata":
				return new BasedataProp(field, ref, alias, group);
			case "mulbasedata":
				DynamicObjectType row = new DynamicObjectType(field);
				row.addProperty(new DynamicProperty("id", Long.class, "fpkid", null));
				row.addProperty(new BasedataProp("fbasedataid", ref, "fbasedataid", null));
				return new MulBasedataProp(field, row, alias);
			default:
				throw new IllegalArgumentException("unknown field type " + kind + " of " + field);
		}
	}
}
