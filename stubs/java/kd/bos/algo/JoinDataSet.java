/*
 * Stand-in for the platform's join of two DataSets: rows pair when every on(left, right) pair of
 * fields holds equal, non-null values; a left join keeps unpaired left rows with nulls on the right.
 */
package kd.bos.algo;

public interface JoinDataSet {

	JoinDataSet on(String leftField, String rightField);

	/** The output columns: these left fields, then these right fields. */
	JoinDataSet select(String[] leftFields, String[] rightFields);

	DataSet finish();
}
