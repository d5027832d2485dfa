/*
 * Stand-in for the platform's filter builder: turns the rows of a FilterCondition into one QFilter
 * against the entity's metadata. A field of an entry gets the entry's name in front ("entry.field"),
 * so the query matches it row by row. A row's logic ("and"/"or") joins it to the next row, "and"
 * binds before "or", brackets group rows (a nested QFilter), and no condition or no rows give no
 * filter (null).
 * The boolean arguments choose platform variants this stand-in does not tell apart.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

	private final MainEntityType entityType;
	private final FilterCondition filterCondition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
		this.entityType = entityType;
		this.filterCondition = filterCondition;
	}

	public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, boolean variant) {
		this(entityType, filterCondition);
	}

	public void buildFilter() {
		if (filterCondition == null) {
			return;
		}
		// QFilter joins its nests left to right, each nest a unit, so the chains the parser grows
		// keep "and" before "or" and a group whole
		qFilter = fold(filterCondition.getFilterRow(),
				row -> new QFilter(fieldPath(row.getFieldName()), row.getCompareType(), operand(row)), QFilter::and,
				QFilter::or);
	}

	public void buildFilter(boolean variant) {
		buildFilter();
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	/** The query path of a row's field: an entry field gets its entry's name in front. */
	private String fieldPath(String fieldName) {
		IDataEntityProperty property = entityType.findProperty(fieldName.split("\\.")[0]);
		if (property != null && property.getParent() instanceof EntryType) {
			return property.getParent().getName() + "." + fieldName;
		}
		return fieldName;
	}

	/**
	 * The operand of a row: the list of values for in / not in, else the first value (null when
	 * none).
	 */
	private static Object operand(SimpleFilterRow row) {
		List<Object> values = new ArrayList<>();
		for (FilterValue v : row.getValue()) {
			values.add(v.getValue());
		}
		if (row.getCompareType().trim().toLowerCase().endsWith("in")) {
			return values;
		}
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * Combines the rows by their brackets and logic: leaf makes a row's term, and/or join terms.
	 * No rows give null; unbalanced brackets throw.
	 */
	private static <T> T fold(List<SimpleFilterRow> rows, Function<SimpleFilterRow, T> leaf, BinaryOperator<T> and,
			BinaryOperator<T> or) {
		List<Object> tokens = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			SimpleFilterRow row = rows.get(i);
			brackets(tokens, row.getLeftBracket(), '(');
			tokens.add(row);
			brackets(tokens, row.getRightBracket(), ')');
			if (i < rows.size() - 1) {
				tokens.add("or".equalsIgnoreCase(String.valueOf(row.getLogic()).trim()) ? "or" : "and");
			}
		}
		if (tokens.isEmpty()) {
			return null;
		}
		Parser<T> parser = new Parser<>(tokens, leaf, and, or);
		T result = parser.or();
		if (parser.pos < tokens.size()) {
			throw new IllegalArgumentException("unbalanced brackets in filter condition");
		}
		return result;
	}

	private static void brackets(List<Object> tokens, String text, char bracket) {
		if (text != null) {
			for (char c : text.toCharArray()) {
				if (c == bracket) {
					tokens.add(String.valueOf(c));
				}
			}
		}
	}

	private static final class Parser<T> {
		private final List<Object> tokens;
		private final Function<SimpleFilterRow, T> leaf;
		private final BinaryOperator<T> and;
		private final BinaryOperator<T> or;
		private int pos;

		Parser(List<Object> tokens, Function<SimpleFilterRow, T> leaf, BinaryOperator<T> and, BinaryOperator<T> or) {
			this.tokens = tokens;
			this.leaf = leaf;
			this.and = and;
			this.or = or;
		}

		private boolean at(String token) {
			return pos < tokens.size() && token.equals(tokens.get(pos));
		}

		T or() {
			T left = and();
			while (at("or")) {
				pos++;
				left = or.apply(left, and());
			}
			return left;
		}

		private T and() {
			T left = factor();
			while (at("and")) {
				pos++;
				left = and.apply(left, factor());
			}
			return left;
		}

		private T factor() {
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("unbalanced brackets in filter condition");
			}
			Object token = tokens.get(pos++);
			if ("(".equals(token)) {
				T inner = or();
				if (!at(")")) {
					throw new IllegalArgumentException("unbalanced brackets in filter condition");
				}
				pos++;
				return inner;
			}
			if (!(token instanceof SimpleFilterRow)) {
				throw new IllegalArgumentException("unexpected '" + token + "' in filter condition");
			}
			return leaf.apply((SimpleFilterRow) token);
		}
	}
}
