/*
 * Stand-in for the platform's DataSet row: the values of one row, read by field name (names match
 * ignoring case). Reading a field the row does not have throws.
 */
package kd.bos.algo;

import java.util.Date;

public interface Row {

	Object get(String field);

	String getString(String field);

	Long getLong(String field);

	Date getDate(String field);
}
