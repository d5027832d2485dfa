/*
 * Stand-in for the platform's filter evaluation: not platform API. One comparison serves QFilter,
 * the DataSet filter expressions and the stored conditions, so that they agree: numbers compare by
 * value whatever their Java type, booleans match true and "1", dates compare as instants.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

public final class Expr {

	private Expr() {
	}

	/**
	 * Compares a value with an operand: = != <> > >= < <= in, not in, like (% and _), is null, is
	 * not null. For in and not in the operand is a collection or an array.
	 */
	public static boolean compare(Object left, String op, Object right) {
		String o = op.trim().toLowerCase().replaceAll("\\s+", " ");
		switch (o) {
			case "is null":
				return left == null;
			case "is not null":
				return left != null;
			case "=":
			case "==":
				return equal(left, right);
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
		switch (o) {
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
