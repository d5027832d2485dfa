/*
 * Stand-in for the platform's query engine: not platform API. Runs a select list such as
 * "id,billno,creator as checkCreator,entry.f e_f,ref.number" over the store: each result row is
 * keyed by the alias or the path as written; a path through a basedata field goes on in the
 * referenced object; a field of an entry ("entry.f", or "f" alone) gives one row per entry row, and
 * a filter on an entry field is matched row by row. Filters are compared with Expr.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Works wholly in memory under the Store lock. run() expands each stored head into one context per
 * combination of the entry rows that the select list, the filters and the order use, and keeps the
 * contexts that pass every filter. When an entry is expanded only for a filter or the order (or
 * heads are wanted), it drops repeated keys, so each selected row appears once. It then sorts with
 * nulls first (last when descending) and applies start and top. A filter without a compare
 * operator is parsed as text with EXPRESSION, and each ? takes the next parameter in turn.
 */
public final class Query {

	private static final Pattern EXPRESSION = Pattern.compile(
			"(?i)^\\s*(\\S+?)\\s*(>=|<=|!=|<>|=|>|<|\\s(?:is not null|is null|not in|in|not like|like)(?=\\s|$))\\s*(.*?)\\s*$");

	public final String[] columns;
	public final List<Object[]> rows;

	private Query(String[] columns, List<Object[]> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	/** Runs a select list on an entity; orderBy like "a desc, b"; top <= 0 for all rows. */
	public static Query select(String entity, String select, QFilter[] filters, String orderBy, int top, int start) {
		Map<String, String> paths = new LinkedHashMap<>();
		for (String item : select.split(",")) {
			String[] words = item.trim().split("\\s+");
			if (!words[0].isEmpty()) {
				String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length == 2 ? words[1] : words[0];
				paths.putIfAbsent(alias, words[0]);
			}
		}
		synchronized (Store.class) {
			List<Object[]> rows = new ArrayList<>();
			for (Ctx c : run(entity, paths, filters, orderBy, false, top, start)) {
				Object[] row = new Object[paths.size()];
				int i = 0;
				for (String path : paths.values()) {
					row[i++] = resolve(c, path);
				}
				rows.add(row);
			}
			return new Query(paths.keySet().toArray(new String[0]), rows);
		}
	}

	/** The stored objects (not to be changed) matching the filters. */
	public static List<DynamicObject> heads(String entity, QFilter[] filters, String orderBy, int top) {
		synchronized (Store.class) {
			List<DynamicObject> heads = new ArrayList<>();
			for (Ctx c : run(entity, new HashMap<>(), filters, orderBy, true, top, 0)) {
				heads.add(c.head);
			}
			return heads;
		}
	}

	/** The rows as a collection of flat objects keyed by the column names. */
	public DynamicObjectCollection toCollection(String entity) {
		DynamicObjectType type = new DynamicObjectType(entity);
		for (String column : columns) {
			type.addProperty(new DynamicProperty(column, Object.class, column, null));
		}
		DynamicObjectCollection out = new DynamicObjectCollection(type);
		for (Object[] row : rows) {
			DynamicObject obj = out.addNew();
			for (int i = 0; i < columns.length; i++) {
				obj.set(columns[i], row[i]);
			}
		}
		return out;
	}

	private static final class Ctx {
		final DynamicObject head;
		final Map<String, DynamicObject> rows = new HashMap<>();

		Ctx(DynamicObject head) {
			this.head = head;
		}

		Ctx with(String entry, DynamicObject row) {
			Ctx c = new Ctx(head);
			c.rows.putAll(rows);
			c.rows.put(entry, row);
			return c;
		}
	}

	private static List<Ctx> run(String entity, Map<String, String> paths, QFilter[] filters, String orderBy,
			boolean perHead, int top, int start) {
		MainEntityType type = Meta.require(entity);
		Set<String> selected = new LinkedHashSet<>();
		for (String path : paths.values()) {
			addEntry(selected, type, path);
		}
		Set<String> used = new LinkedHashSet<>(selected);
		List<String> others = filterPaths(filters);
		List<String[]> order = new ArrayList<>();
		for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			if (!words[0].isEmpty()) {
				String path = paths.containsKey(words[0]) ? paths.get(words[0]) : words[0];
				order.add(new String[]{path, words.length > 1 ? words[1] : "asc"});
				others.add(path);
			}
		}
		for (String path : others) {
			addEntry(used, type, path);
		}
		List<Ctx> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (DynamicObject head : Store.all(entity)) {
			for (Ctx c : expand(head, used)) {
				if (!pass(c, filters)) {
					continue;
				}
				StringBuilder key = new StringBuilder(String.valueOf(head.getPkValue()));
				for (String entry : perHead ? new HashSet<String>() : selected) {
					key.append('|').append(c.rows.get(entry) == null ? null : c.rows.get(entry).getPkValue());
				}
				if ((perHead || used.size() > selected.size()) && !seen.add(key.toString())) {
					continue;
				}
				out.add(c);
			}
		}
		Comparator<Ctx> comparator = null;
		for (String[] o : order) {
			Comparator<Ctx> c = (a, b) -> {
				Object x = resolve(a, o[0]);
				Object y = resolve(b, o[0]);
				return x == null || y == null ? (x == null ? 0 : 1) - (y == null ? 0 : 1) : Expr.order(x, y);
			};
			c = "desc".equalsIgnoreCase(o[1]) ? c.reversed() : c;
			comparator = comparator == null ? c : comparator.thenComparing(c);
		}
		if (comparator != null) {
			out.sort(comparator);
		}
		int from = Math.min(Math.max(start, 0), out.size());
		int to = top > 0 ? Math.min(from + top, out.size()) : out.size();
		return new ArrayList<>(out.subList(from, to));
	}

	/** Adds the entry a path goes through ("entry.f", or "f" of an entry), if any. */
	private static void addEntry(Set<String> entries, MainEntityType type, String path) {
		String first = path.split("\\.")[0];
		DynamicProperty p = type.getProperty(first);
		if (p instanceof EntryProp) {
			entries.add(p.getName());
		} else if (p == null) {
			IDataEntityProperty field = type.findProperty(first);
			if (field != null && field.getParent() instanceof EntryType && type.getProperty(field.getParent().getName()) != null) {
				entries.add(type.getProperty(field.getParent().getName()).getName());
			}
		}
	}

	private static List<String> filterPaths(QFilter[] filters) {
		List<String> paths = new ArrayList<>();
		for (QFilter f : filters == null ? new QFilter[0] : filters) {
			addPaths(f, paths);
		}
		return paths;
	}

	private static void addPaths(QFilter f, List<String> paths) {
		if (f != null) {
			if (f.getCP() != null) {
				paths.add(f.getProperty());
			}
			for (QFilter.QFilterNest nest : f.getNests(false)) {
				addPaths(nest.getFilter(), paths);
			}
		}
	}

	/** One context per combination of rows of the entries (a head without rows keeps one, with null). */
	private static List<Ctx> expand(DynamicObject head, Set<String> entries) {
		List<Ctx> ctxs = new ArrayList<>();
		ctxs.add(new Ctx(head));
		for (String entry : entries) {
			List<Ctx> next = new ArrayList<>();
			for (Ctx c : ctxs) {
				DynamicObjectCollection rows = head.getDynamicObjectCollection(entry);
				if (rows.isEmpty()) {
					next.add(c.with(entry, null));
				}
				for (DynamicObject row : rows) {
					next.add(c.with(entry, row));
				}
			}
			ctxs = next;
		}
		return ctxs;
	}

	private static boolean pass(Ctx c, QFilter[] filters) {
		for (QFilter f : filters == null ? new QFilter[0] : filters) {
			if (f != null && !test(f, path -> resolve(c, path))) {
				return false;
			}
		}
		return true;
	}

	private static boolean test(QFilter f, Function<String, Object> resolve) {
		boolean ok = f.getCP() == null ? expression(f.getProperty(), (Object[]) f.getValue(), resolve)
				: Expr.compare(resolve.apply(f.getProperty()), f.getCP(), operand(f.getValue()));
		for (QFilter.QFilterNest nest : f.getNests(false)) {
			boolean next = test(nest.getFilter(), resolve);
			ok = "or".equalsIgnoreCase(nest.getOp()) ? ok || next : ok && next;
		}
		return ok;
	}

	/** A filter operand with objects replaced by their pks. */
	private static Object operand(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Collection || value instanceof Object[]) {
			List<Object> list = new ArrayList<>();
			for (Object v : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value) {
				list.add(operand(v));
			}
			return list;
		}
		return value;
	}

	/** "left op right" where each side is ?, a number, 'text', (list) or a field path. */
	private static boolean expression(String text, Object[] params, Function<String, Object> resolve) {
		Matcher m = EXPRESSION.matcher(text);
		if (!m.matches()) {
			throw new IllegalArgumentException("unsupported filter expression: " + text);
		}
		int[] next = {0};
		Object left = term(m.group(1), params, next, resolve);
		Object right = m.group(3).isEmpty() ? null : term(m.group(3), params, next, resolve);
		return Expr.compare(left, m.group(2).trim(), right);
	}

	private static Object term(String t, Object[] params, int[] next, Function<String, Object> resolve) {
		if ("?".equals(t)) {
			return operand(params[next[0]++]);
		}
		if (t.startsWith("(") && t.endsWith(")")) {
			List<Object> list = new ArrayList<>();
			for (String item : t.substring(1, t.length() - 1).split(",")) {
				list.add(term(item.trim(), params, next, resolve));
			}
			return list;
		}
		if (t.length() > 1 && t.startsWith("'") && t.endsWith("'")) {
			return t.substring(1, t.length() - 1).replace("''", "'");
		}
		return Expr.number(t) != null ? Expr.number(t) : resolve.apply(t);
	}

	/** The value of a path in a context: a basedata field gives its pk, unless the path goes on. */
	private static Object resolve(Ctx c, String path) {
		String[] segs = path.split("\\.");
		DynamicObjectType type = c.head.getDataEntityType();
		if (type instanceof MainEntityType) {
			DynamicProperty p = type.getProperty(segs[0]);
			if (p instanceof EntryProp) {
				return segs.length == 1 ? null : walk(c.rows.get(p.getName()), segs, 1);
			}
			Set<String> entry = new HashSet<>();
			addEntry(entry, (MainEntityType) type, path);
			if (!entry.isEmpty()) {
				return walk(c.rows.get(entry.iterator().next()), segs, 0);
			}
		}
		return walk(c.head, segs, 0);
	}

	private static Object walk(DynamicObject obj, String[] segs, int i) {
		if (obj == null) {
			return null;
		}
		DynamicProperty p = obj.getDataEntityType().getProperty(segs[i]);
		if (p == null) {
			throw new IllegalArgumentException("entity " + obj.getDataEntityType().getName() + " has no field " + segs[i]);
		}
		if (p instanceof BasedataProp) {
			Object pk = obj.get(p.getName() + "_id");
			return i == segs.length - 1 ? pk : walk(Store.live(((BasedataProp) p).getBaseEntityId(), pk), segs, i + 1);
		}
		return i == segs.length - 1 ? obj.get(p.getName()) : null;
	}
}
