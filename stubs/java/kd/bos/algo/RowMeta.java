/*
 * Stand-in for the platform's DataSet row description: here only the field names in column order.
 */
package kd.bos.algo;

public final class RowMeta {

	private final String[] fieldNames;

	public RowMeta(String[] fieldNames) {
		this.fieldNames = fieldNames.clone();
	}

	public String[] getFieldNames() {
		return fieldNames.clone();
	}
}
