/*
 * Stand-in for the platform's grouping of a DataSet: one output row per distinct combination of the
 * group fields (in order of first appearance), then one column per aggregate, named after the
 * aggregated field.
 */
package kd.bos.algo;

public interface GroupbyDataSet {

	/** Number of non-null values of the field in each group. */
	GroupbyDataSet count(String field);

	/** Number of distinct non-null values of each field in each group. */
	GroupbyDataSet countDistinct(String[] fields);

	DataSet finish();
}
