package kd.tmc.fcs.common.model.ai.gpt;

/**
 * A model's verdict on a screening: result "true" flags a risk, resultsummary and resultdetail
 * explain it. The initial values are the not-flagged verdict, kept for keys the reply leaves out.
 */
public class CustomRiskResult {

	private String result = "false";
	private String resultsummary = "";
	private String resultdetail = "";

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResultsummary() {
		return resultsummary;
	}

	public void setResultsummary(String resultsummary) {
		this.resultsummary = resultsummary;
	}

	public String getResultdetail() {
		return resultdetail;
	}

	public void setResultdetail(String resultdetail) {
		this.resultdetail = resultdetail;
	}
}
