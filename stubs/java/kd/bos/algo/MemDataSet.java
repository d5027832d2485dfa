/*
 * Stand-in for the platform's DataSet engine: a DataSet over rows held in memory as Object[] under
 * field names (matched ignoring case), as a query returns them or as the caller builds them. Only
 * next() and iteration move the cursor; copy, filter, count, groupBy, join, union, range and
 * addFields work on the rows not yet read and leave them unread. Filters are evaluated by
 * Expr.eval, joins compare with Expr.equal.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import kd.bos.stub.Expr;

public class MemDataSet implements DataSet {

	private final String[] names;
	private final Map<String, Integer> index = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final List<Object[]> rows;
	private int pos;

	public MemDataSet(String[] fieldNames, List<Object[]> rows) {
		this.names = fieldNames.clone();
		this.rows = rows;
		for (int i = 0; i < names.length; i++) {
			index.putIfAbsent(names[i], i);
		}
	}

	@Override
	public boolean hasNext() {
		return pos < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new MemRow(rows.get(pos++));
	}

	@Override
	public Iterator<Row> iterator() {
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return MemDataSet.this.hasNext();
			}

			@Override
			public Row next() {
				return MemDataSet.this.next();
			}
		};
	}

	@Override
	public boolean isEmpty() {
		return !hasNext();
	}

	@Override
	public int count(String field, boolean distinct) {
		return countOf(rest(), column(field), distinct);
	}

	@Override
	public DataSet copy() {
		return new MemDataSet(names, new ArrayList<>(rest()));
	}

	@Override
	public DataSet filter(String expression) {
		List<Object[]> kept = new ArrayList<>();
		for (Object[] row : rest()) {
			if (Expr.eval(expression, f -> index.containsKey(f) ? row[index.get(f)] : null)) {
				kept.add(row);
			}
		}
		return new MemDataSet(names, kept);
	}

	@Override
	public GroupbyDataSet groupBy(String[] fields) {
		return new Grouping(fields);
	}

	@Override
	public JoinDataSet join(DataSet other) {
		return new Joining((MemDataSet) other, false);
	}

	@Override
	public JoinDataSet leftJoin(DataSet other) {
		return new Joining((MemDataSet) other, true);
	}

	@Override
	public DataSet union(DataSet other) {
		List<Object[]> all = new ArrayList<>(rest());
		all.addAll(((MemDataSet) other).rest());
		return new MemDataSet(names, all);
	}

	@Override
	public DataSet range(int start, int length) {
		List<Object[]> rest = rest();
		int from = Math.min(start, rest.size());
		int to = (int) Math.min((long) from + length, rest.size());
		return new MemDataSet(names, new ArrayList<>(rest.subList(from, to)));
	}

	@Override
	public DataSet addFields(String[] expressions, String[] aliases) {
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rest()) {
			Object[] values = Arrays.copyOf(row, names.length + aliases.length);
			for (int i = 0; i < expressions.length; i++) {
				values[names.length + i] = operand(expressions[i].trim(), row);
			}
			out.add(values);
		}
		return new MemDataSet(concat(names, aliases), out);
	}

	@Override
	public RowMeta getRowMeta() {
		return new RowMeta(names);
	}

	@Override
	public void close() {
		pos = rows.size();
	}

	private List<Object[]> rest() {
		return rows.subList(pos, rows.size());
	}

	private int column(String field) {
		Integer i = index.get(field);
		if (i == null) {
			throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(names));
		}
		return i;
	}

	private int[] columns(String[] fields) {
		int[] cols = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			cols[i] = column(fields[i]);
		}
		return cols;
	}

	/** A literal ('text', integer, decimal, true, false, null) or else a field of the row. */
	private Object operand(String expression, Object[] row) {
		if (expression.length() > 1 && expression.startsWith("'") && expression.endsWith("'")) {
			return expression.substring(1, expression.length() - 1).replace("''", "'");
		}
		if (expression.matches("-?\\d{1,18}")) {
			return Long.valueOf(expression);
		}
		BigDecimal n = Expr.number(expression);
		if (n != null) {
			return n;
		}
		if ("true".equalsIgnoreCase(expression) || "false".equalsIgnoreCase(expression)) {
			return Boolean.valueOf(expression);
		}
		return "null".equalsIgnoreCase(expression) ? null : row[column(expression)];
	}

	private static int countOf(List<Object[]> rows, int col, boolean distinct) {
		Collection<Object> values = distinct ? new HashSet<>() : new ArrayList<>();
		for (Object[] row : rows) {
			if (row[col] != null) {
				values.add(key(row[col]));
			}
		}
		return values.size();
	}

	/** The value as a grouping key: numbers by value whatever their type, dates by instant. */
	private static Object key(Object v) {
		if (v instanceof Number) {
			BigDecimal n = Expr.number(v);
			return n.signum() == 0 ? BigDecimal.ZERO : n.stripTrailingZeros();
		}
		return v instanceof Date ? ((Date) v).getTime() : v;
	}

	private static String[] concat(String[] a, String[] b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private final class MemRow implements Row {

		private final Object[] values;

		MemRow(Object[] values) {
			this.values = values;
		}

		@Override
		public Object get(String field) {
			return values[column(field)];
		}

		@Override
		public String getString(String field) {
			Object v = get(field);
			return v == null ? null : String.valueOf(v);
		}

		@Override
		public Long getLong(String field) {
			Object v = get(field);
			if (v == null) {
				return null;
			}
			return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
		}

		@Override
		public Date getDate(String field) {
			return (Date) get(field);
		}
	}

	private final class Grouping implements GroupbyDataSet {

		private final String[] fields;
		private final List<Object[]> source = new ArrayList<>(rest());
		private final List<String> aggregated = new ArrayList<>();
		private final List<Boolean> distinct = new ArrayList<>();

		Grouping(String[] fields) {
			this.fields = fields.clone();
		}

		@Override
		public GroupbyDataSet count(String field) {
			aggregated.add(field);
			distinct.add(false);
			return this;
		}

		@Override
		public GroupbyDataSet countDistinct(String[] fields) {
			for (String field : fields) {
				aggregated.add(field);
				distinct.add(true);
			}
			return this;
		}

		@Override
		public DataSet finish() {
			int[] cols = columns(fields);
			int[] aggCols = columns(aggregated.toArray(new String[0]));
			Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
			for (Object[] row : source) {
				List<Object> k = new ArrayList<>(cols.length);
				for (int c : cols) {
					k.add(key(row[c]));
				}
				groups.computeIfAbsent(k, x -> new ArrayList<>()).add(row);
			}
			List<Object[]> out = new ArrayList<>(groups.size());
			for (List<Object[]> group : groups.values()) {
				Object[] values = new Object[cols.length + aggCols.length];
				for (int i = 0; i < cols.length; i++) {
					values[i] = group.get(0)[cols[i]];
				}
				for (int i = 0; i < aggCols.length; i++) {
					values[cols.length + i] = countOf(group, aggCols[i], distinct.get(i));
				}
				out.add(values);
			}
			return new MemDataSet(concat(fields, aggregated.toArray(new String[0])), out);
		}
	}

	private final class Joining implements JoinDataSet {

		private final List<Object[]> left = new ArrayList<>(rest());
		private final MemDataSet right;
		private final List<Object[]> rightRows;
		private final boolean outer;
		private final List<String> leftOn = new ArrayList<>();
		private final List<String> rightOn = new ArrayList<>();
		private String[] leftSelect;
		private String[] rightSelect;

		Joining(MemDataSet right, boolean outer) {
			this.right = right;
			this.rightRows = new ArrayList<>(right.rest());
			this.outer = outer;
		}

		@Override
		public JoinDataSet on(String leftField, String rightField) {
			leftOn.add(leftField);
			rightOn.add(rightField);
			return this;
		}

		@Override
		public JoinDataSet select(String[] leftFields, String[] rightFields) {
			leftSelect = leftFields.clone();
			rightSelect = rightFields.clone();
			return this;
		}

		@Override
		public DataSet finish() {
			int[] lo = columns(leftOn.toArray(new String[0]));
			int[] ro = right.columns(rightOn.toArray(new String[0]));
			int[] ls = columns(leftSelect);
			int[] rs = right.columns(rightSelect);
			List<Object[]> out = new ArrayList<>();
			for (Object[] l : left) {
				boolean paired = false;
				for (Object[] r : rightRows) {
					if (pairs(l, lo, r, ro)) {
						out.add(pick(l, ls, r, rs));
						paired = true;
					}
				}
				if (!paired && outer) {
					out.add(pick(l, ls, null, rs));
				}
			}
			return new MemDataSet(concat(leftSelect, rightSelect), out);
		}

		private boolean pairs(Object[] l, int[] lo, Object[] r, int[] ro) {
			for (int i = 0; i < lo.length; i++) {
				Object a = l[lo[i]];
				Object b = r[ro[i]];
				if (a == null || b == null || !Expr.equal(a, b)) {
					return false;
				}
			}
			return true;
		}

		private Object[] pick(Object[] l, int[] ls, Object[] r, int[] rs) {
			Object[] values = new Object[ls.length + rs.length];
			for (int i = 0; i < ls.length; i++) {
				values[i] = l[ls[i]];
			}
			for (int i = 0; r != null && i < rs.length; i++) {
				values[ls.length + i] = r[rs[i]];
			}
			return values;
		}
	}
}
