/*
 * Stand-in for the platform's SQL access: runs the statements the code issues,
 * "update <table> set <col> = ?|literal, ... where <key> in (...)" (or "= ?"), on the in-memory
 * store, mapping table and column names through the metadata: the entity's table (or
 * <table>_<group> for the fields of that group) and the field's column; an entry's table holds its
 * rows (fid = the head's id, fentryid = the row's id).
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Expr;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DB {

	private static final Pattern UPDATE = Pattern.compile(
			"(?is)^\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(\\w+)\\s*(?:=\\s*(\\S+)|in\\s*\\((.*)\\))\\s*$");
	private static final Pattern ASSIGN = Pattern.compile("(?s)^\\s*(\\w+)\\s*=\\s*(.+?)\\s*$");

	/** Returns whether any row changed. */
	public static boolean execute(DBRoute route, String sql, Object... params) {
		Matcher m = UPDATE.matcher(sql);
		// The route argument is ignored, and only the update statements described in the header
		// parse here; any other SQL throws, whereas the platform's DB.execute passes the statement
		// to the database that the route selects.
		if (!m.matches()) {
			throw new IllegalArgumentException("unsupported SQL: " + sql);
		}
		int[] next = {0};
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (String part : split(m.group(2))) {
			Matcher assignment = ASSIGN.matcher(part);
			if (!assignment.matches()) {
				throw new IllegalArgumentException("unsupported SQL: " + sql);
			}
			columns.add(assignment.group(1));
			values.add(value(assignment.group(2), params, next));
		}
		List<Object> keys = new ArrayList<>();
		for (String item : m.group(4) != null ? new String[]{m.group(4)} : split(m.group(5)).toArray(new String[0])) {
			if (!item.trim().isEmpty()) {
				keys.add(value(item, params, next));
			}
		}
		synchronized (Store.class) {
			return update(m.group(1), columns, values, m.group(3), keys, sql);
		}
	}

	private static boolean update(String table, List<String> columns, List<Object> values, String keyColumn,
			List<Object> keys, String sql) {
		for (String number : Meta.numbers()) {
			MainEntityType type = Meta.type(number);
			for (EntityType entity : type.getAllEntities().values()) {
				boolean head = entity == type;
				if (!head && !(type.getProperty(entity.getName()) instanceof EntryProp)) {
					continue;
				}
				for (String group : groups(entity, head)) {
					String name = group == null ? entity.getAlias() : entity.getAlias() + "_" + group;
					if (name.equalsIgnoreCase(table)) {
						List<String> fields = new ArrayList<>();
						for (String column : columns) {
							fields.add(field(entity, group, column, sql));
						}
						return apply(type, head ? null : entity.getName(), fields, values, keyColumn, keys, sql);
					}
				}
			}
		}
		throw new IllegalArgumentException("no entity has table " + table + ": " + sql);
	}

	/** null (the entity's own table) and, for the head, the table groups of its fields. */
	private static List<String> groups(EntityType entity, boolean head) {
		List<String> groups = new ArrayList<>();
		groups.add(null);
		for (IDataEntityProperty p : entity.getProperties()) {
			if (head && p.getTableGroup() != null && !groups.contains(p.getTableGroup())) {
				groups.add(p.getTableGroup());
			}
		}
		return groups;
	}

	private static String field(EntityType entity, String group, String column, String sql) {
		for (IDataEntityProperty p : entity.getProperties()) {
			if (p.getAlias().equalsIgnoreCase(column) && (group == null ? p.getTableGroup() == null : group.equals(p.getTableGroup()))) {
				return p.getName();
			}
		}
		throw new IllegalArgumentException("no field of " + entity.getName() + " has column " + column + ": " + sql);
	}

	private static boolean apply(MainEntityType type, String entry, List<String> fields, List<Object> values,
			String keyColumn, List<Object> keys, String sql) {
		boolean byRow = entry != null && keyColumn.equalsIgnoreCase("fentryid");
		if (!byRow && !keyColumn.equalsIgnoreCase("fid")) {
			throw new IllegalArgumentException("unsupported key column " + keyColumn + ": " + sql);
		}
		boolean changed = false;
		for (DynamicObject stored : Query.heads(type.getName(), null, null, -1)) {
			if (!byRow && !Expr.compare(stored.getPkValue(), "in", keys)) {
				continue;
			}
			DynamicObject head = Store.find(type.getName(), stored.getPkValue());
			List<DynamicObject> targets = new ArrayList<>();
			if (entry == null) {
				targets.add(head);
			} else {
				for (DynamicObject row : head.getDynamicObjectCollection(entry)) {
					if (!byRow || Expr.compare(row.getPkValue(), "in", keys)) {
						targets.add(row);
					}
				}
			}
			for (DynamicObject target : targets) {
				for (int i = 0; i < fields.size(); i++) {
					target.set(fields.get(i), values.get(i));
				}
			}
			if (!targets.isEmpty()) {
				Store.put(head);
				changed = true;
			}
		}
		return changed;
	}

	/** ? (the next parameter), null, 'text' or a number. */
	private static Object value(String token, Object[] params, int[] next) {
		String t = token.trim();
		if ("?".equals(t)) {
			return params[next[0]++];
		}
		if ("null".equalsIgnoreCase(t)) {
			return null;
		}
		if (t.length() > 1 && t.startsWith("'") && t.endsWith("'")) {
			return t.substring(1, t.length() - 1).replace("''", "'");
		}
		if (Expr.number(t) == null) {
			throw new IllegalArgumentException("unsupported SQL value: " + t);
		}
		return Expr.number(t);
	}

	/** Splits on commas outside quotes. */
	private static List<String> split(String text) {
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		for (char c : text.toCharArray()) {
			if (c == '\'') {
				quoted = !quoted;
			}
			if (c == ',' && !quoted) {
				parts.add(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		parts.add(part.toString());
		return parts;
	}
}
