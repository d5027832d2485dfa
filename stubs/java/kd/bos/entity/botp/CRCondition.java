/*
 * Stand-in for the platform's stored condition: filter rows plus an advanced expression, kept as
 * the JSON of this bean. Rows and expression must both hold (see kd.tmc.fcs.common.helper.ConditionFactory).
 */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

	private FilterCondition filterCondition = new FilterCondition();

	/** DataSet filter syntax; blank when the condition has none. */
	private String expression;

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
