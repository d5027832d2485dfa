package kd.tmc.fcs.common.model.ai.gpt;

/**
 * The data of a model call: the model's reply text (markdown, usually holding a JSON block).
 */
public class GPTDataBase {

	private String llmValue;

	public GPTDataBase(String llmValue) {
		this.llmValue = llmValue;
	}

	public String getLlmValue() {
		return llmValue;
	}
}
