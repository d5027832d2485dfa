/*
 * Stand-in for the platform's filter evaluation: not platform API. One comparison serves QFilter,
 * the DataSet filter expressions and the stored conditions, so that they agree: numbers compare by
 * value whatever their Java type, booleans match true and "1", dates compare as instants.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class Expr {

	private Expr() {
	}

	/**
	 * Compares a value with an operand: = != <> > >= < <= in, not in, like (% and _), is null, is
	 * not null. For in and not in the operand is a collection or an array.
	 */
	public static boolean compare(Object left, String op, Object right) {
		String operator = op.trim().toLowerCase().replaceAll("\\s+", " ");
		switch (operator) {
			case "is null":
				return left == null;
			case "is not null":
				return left != null;
			case "=":
			case "==":
				return equal(left, right);
			// In this stub, a null left value passes != and <> against any non-null operand, and
			// so does not in below. A SQL filter differs: any comparison with NULL there is never
			// true, so such a row would be left out.
			case "!=":
			case "<>":
				return !equal(left, right);
			case "in":
				return in(left, right);
			case "not in":
				return !in(left, right);
			case "like":
				return like(left, right, false);
			case "not like":
				return !like(left, right, false);
			case "ftlike":
				return like(left, right, true);
			default:
				break;
		}
		if (left == null || right == null) {
			return false;
		}
		int c = order(left, right);
		switch (operator) {
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			default:
				throw new IllegalArgumentException("unknown operator: " + op);
		}
	}

	public static boolean equal(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return truth(a) == truth(b);
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y) == 0;
		}
		if (a instanceof Date || b instanceof Date) {
			return order(a, b) == 0;
		}
		return Objects.equals(String.valueOf(a), String.valueOf(b));
	}

	/** Orders two values: by number, by instant, else as text. */
	public static int order(Object a, Object b) {
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		if (a instanceof Date || b instanceof Date) {
			Long ta = instant(a);
			Long tb = instant(b);
			if (ta != null && tb != null) {
				return ta.compareTo(tb);
			}
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	public static boolean truth(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	/** The value as a number, or null when it is not one. */
	public static BigDecimal number(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (s.matches("-?\\d+(\\.\\d+)?")) {
				return new BigDecimal(s);
			}
		}
		return null;
	}

	/**
	 * Evaluates a DataSet filter or a stored condition: operand op operand (= == != <> > >= < <=),
	 * in (..), not in (..), is [not] null, [not] like, and/or (also && ||), not, brackets. Operands
	 * are 'text' ('' for a quote), numbers, true, false, null or field names read through field
	 * (null when unknown). For = != <> in and not in a null value equals ''.
	 */
	public static boolean eval(String expr, Function<String, Object> field) {
		Parser p = new Parser(expr, field);
		boolean v = p.or();
		if (p.pos < p.tokens.size()) {
			throw new IllegalArgumentException("unexpected " + p.tokens.get(p.pos) + " in: " + expr);
		}
		return v;
	}

	/** Recursive descent over tokens; a text literal is kept as its content behind one quote. */
	private static final class Parser {

		private final List<String> tokens = new ArrayList<>();
		private final Function<String, Object> field;
		private final String expr;
		private int pos;

		Parser(String s, Function<String, Object> field) {
			this.expr = s;
			this.field = field;
			int n = s.length();
			int i = 0;
			while (i < n) {
				char c = s.charAt(i);
				int j = i + 1;
				if (Character.isWhitespace(c)) {
					i = j;
					continue;
				}
				if (c == '\'') {
					StringBuilder text = new StringBuilder("'");
					while (true) {
						if (j >= n) {
							throw new IllegalArgumentException("unclosed text in: " + s);
						}
						char d = s.charAt(j++);
						if (d != '\'') {
							text.append(d);
						} else if (j < n && s.charAt(j) == '\'') {
							text.append(d);
							j++;
						} else {
							break;
						}
					}
					tokens.add(text.toString());
					i = j;
					continue;
				}
				if (Character.isDigit(c) || c == '-' && j < n && Character.isDigit(s.charAt(j))) {
					while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
						j++;
					}
				} else if (Character.isLetter(c) || c == '_') {
					while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
						j++;
					}
				} else if (j < n && Arrays.asList("<=", ">=", "<>", "!=", "==", "&&", "||").contains(s.substring(i, j + 1))) {
					j++;
				}
				tokens.add(s.substring(i, j));
				i = j;
			}
		}

		boolean or() {
			boolean v = and();
			while (accept("or") || accept("||")) {
				boolean r = and();
				v = v || r;
			}
			return v;
		}

		private boolean and() {
			boolean v = unary();
			while (accept("and") || accept("&&")) {
				boolean r = unary();
				v = v && r;
			}
			return v;
		}

		private boolean unary() {
			if (accept("not") || accept("!")) {
				return !unary();
			}
			if (accept("(")) {
				boolean v = or();
				expect(")");
				return v;
			}
			return predicate();
		}

		private boolean predicate() {
			Object left = operand();
			if (accept("is")) {
				boolean not = accept("not");
				expect("null");
				return (left == null) != not;
			}
			boolean not = accept("not");
			if (accept("in")) {
				List<Object> values = new ArrayList<>();
				expect("(");
				if (!accept(")")) {
					do {
						values.add(blank(operand()));
					} while (accept(","));
					expect(")");
				}
				return compare(blank(left), not ? "not in" : "in", values);
			}
			if (accept("like")) {
				return compare(left, not ? "not like" : "like", operand());
			}
			if (not) {
				throw new IllegalArgumentException("in or like expected after not in: " + expr);
			}
			String op = pos < tokens.size() ? tokens.get(pos) : "";
			if (Arrays.asList("=", "==", "!=", "<>").contains(op)) {
				pos++;
				return compare(blank(left), op, blank(operand()));
			}
			if (Arrays.asList(">", ">=", "<", "<=").contains(op)) {
				pos++;
				return compare(left, op, operand());
			}
			return truth(left);
		}

		private Object operand() {
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("operand expected at the end of: " + expr);
			}
			String t = tokens.get(pos++);
			char c = t.charAt(0);
			if (c == '\'') {
				return t.substring(1);
			}
			if (Character.isDigit(c) || c == '-') {
				return new BigDecimal(t);
			}
			if (Character.isLetter(c) || c == '_') {
				if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
					return Boolean.valueOf(t);
				}
				return "null".equalsIgnoreCase(t) ? null : field.apply(t);
			}
			throw new IllegalArgumentException("unexpected " + t + " in: " + expr);
		}

		private static Object blank(Object v) {
			return v == null ? "" : v;
		}

		private boolean accept(String word) {
			if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(String word) {
			if (!accept(word)) {
				throw new IllegalArgumentException(word + " expected in: " + expr);
			}
		}
	}

	private static Long instant(Object v) {
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof String) {
			try {
				String s = (String) v;
				String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
				return new java.text.SimpleDateFormat(pattern).parse(s).getTime();
			} catch (java.text.ParseException e) {
				return null;
			}
		}
		return null;
	}

	private static boolean in(Object left, Object right) {
		Collection<?> values;
		if (right instanceof Collection) {
			values = (Collection<?>) right;
		} else if (right != null && right.getClass().isArray()) {
			int n = java.lang.reflect.Array.getLength(right);
			Object[] arr = new Object[n];
			for (int i = 0; i < n; i++) {
				arr[i] = java.lang.reflect.Array.get(right, i);
			}
			values = Arrays.asList(arr);
		} else {
			values = java.util.Collections.singletonList(right);
		}
		for (Object v : values) {
			if (equal(left, v)) {
				return true;
			}
		}
		return false;
	}

	private static boolean like(Object left, Object right, boolean contains) {
		if (left == null || right == null) {
			return false;
		}
		String p = right.toString();
		if (contains && !p.contains("%")) {
			p = "%" + p + "%";
		}
		StringBuilder re = new StringBuilder();
		for (char ch : p.toCharArray()) {
			if (ch == '%') {
				re.append(".*");
			} else if (ch == '_') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(left.toString()).matches();
	}
}
