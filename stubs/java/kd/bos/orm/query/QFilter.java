/*
 * Stand-in for the platform's query filter: "property op value" with and/or nests. and/or change
 * the filter in place and return it; nests combine left to right, each nest as a unit, so
 * a.and(b).or(c) means (a and b) or c. QFilter.of holds an expression such as "1 = 1" (with ?
 * parameters). kd.bos.stub.Query evaluates filters through kd.bos.stub.Expr.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String property;
	private final String cp;
	private final Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
	}

	/** An expression filter ("1 = 1", "field = ?"): getCP() is null and getValue() the parameters. */
	public static QFilter of(String expression, Object... params) {
		return new QFilter(expression, null, params);
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("and", filter));
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("or", filter));
		}
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[]{this};
	}

	/** The parts of an all-and filter as separate filters; a filter with an "or" stays whole. */
	public QFilter[] recombine() {
		for (QFilterNest nest : nests) {
			if (!"and".equals(nest.getOp())) {
				return new QFilter[]{copy()};
			}
		}
		List<QFilter> parts = new ArrayList<>();
		parts.add(new QFilter(property, cp, value));
		for (QFilterNest nest : nests) {
			parts.addAll(Arrays.asList(nest.getFilter().recombine()));
		}
		return parts.toArray(new QFilter[0]);
	}

	/** The nests of this filter; deep adds the nests of the nested filters. */
	public List<QFilterNest> getNests(boolean deep) {
		List<QFilterNest> all = new ArrayList<>();
		for (QFilterNest nest : nests) {
			all.add(nest);
			if (deep) {
				all.addAll(nest.getFilter().getNests(true));
			}
		}
		return all;
	}

	public QFilter copy() {
		QFilter copy = new QFilter(property, cp, value);
		for (QFilterNest nest : nests) {
			copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
		}
		return copy;
	}

	public void __setProperty(String property) {
		this.property = property;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (cp == null) {
			sb.append(property);
		} else {
			Object v = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
			sb.append(property).append(' ').append(cp).append(' ').append(v instanceof String ? "'" + v + "'" : v);
		}
		for (QFilterNest nest : nests) {
			sb.append(' ').append(nest.getOp().toUpperCase()).append(" (").append(nest.getFilter()).append(')');
		}
		return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
	}

	public static class QFilterNest implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String op;
		private final QFilter filter;

		public QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}
	}
}
