/*
 * Stand-in for the platform's filter row: "leftBracket fieldName compareType value rightBracket logic".
 * compareType takes the QFilter operators; logic ("and"/"or") joins the row to the next one.
 * Several values serve "in" and "not in"; other operators take the first.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

	private String fieldName;
	private String compareType;
	private List<FilterValue> value = new ArrayList<>();
	private String logic;
	private String leftBracket;
	private String rightBracket;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public List<FilterValue> getValue() {
		return value;
	}

	public void setValue(List<FilterValue> value) {
		this.value = value;
	}

	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}

	public String getLeftBracket() {
		return leftBracket;
	}

	public void setLeftBracket(String leftBracket) {
		this.leftBracket = leftBracket;
	}

	public String getRightBracket() {
		return rightBracket;
	}

	public void setRightBracket(String rightBracket) {
		this.rightBracket = rightBracket;
	}
}
