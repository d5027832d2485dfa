/*
 * Stand-in for the platform's DataSet: a forward-only cursor over query rows, held in memory here
 * (MemDataSet). Only next() and iteration move the cursor; every other member works
 * on the rows not yet read and leaves them unread.
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

	boolean hasNext();

	Row next();

	boolean isEmpty();

	/** Counts the non-null values of the field, each value once when distinct. */
	int count(String field, boolean distinct);

	DataSet copy();

	/** Keeps the rows the expression holds for (syntax of kd.bos.stub.Expr.eval). */
	DataSet filter(String expression);

	GroupbyDataSet groupBy(String[] fields);

	JoinDataSet join(DataSet other);

	JoinDataSet leftJoin(DataSet other);

	/** Appends the other set's rows (all of them, column by column in order). */
	DataSet union(DataSet other);

	DataSet range(int start, int length);

	/** Adds one column per alias, its value a literal ('text', number, true, false, null) or a field. */
	DataSet addFields(String[] expressions, String[] aliases);

	RowMeta getRowMeta();

	@Override
	void close();
}
