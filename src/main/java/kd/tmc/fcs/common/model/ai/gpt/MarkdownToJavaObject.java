package kd.tmc.fcs.common.model.ai.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the JSON object a model reply carries in its markdown (a ```json fence, or the outermost
 * braces of the text) into a result class.
 */
public final class MarkdownToJavaObject {

	private MarkdownToJavaObject() {
	}

	/**
	 * The reply's JSON read into clazz; a reply without a JSON object gives the default result.
	 */
	public static <T> T convert(String markdown, Class<T> clazz) {
		JSONObject json = toJson(markdown);
		return json == null ? getDefaultResult(clazz) : json.toJavaObject(clazz);
	}

	/**
	 * A new instance of clazz as its constructor leaves it, which for a CustomRiskResult is the
	 * not-flagged verdict.
	 */
	public static <T> T getDefaultResult(Class<T> clazz) {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The JSON object inside the markdown, or null when the text holds none or it does not parse.
	 */
	public static JSONObject toJson(String markdown) {
		if (markdown == null) {
			return null;
		}
		String text = markdown;
		int fence = text.indexOf("```");
		if (fence >= 0) {
			int bodyStart = text.indexOf('\n', fence);
			int fenceEnd = text.indexOf("```", fence + 3);
			if (bodyStart >= 0 && fenceEnd > bodyStart) {
				text = text.substring(bodyStart, fenceEnd);
			}
		}
		int start = text.indexOf('{');
		int end = text.lastIndexOf('}');
		if (start < 0 || end < start) {
			return null;
		}
		try {
			Object parsed = JSON.parse(text.substring(start, end + 1));
			return parsed instanceof JSONObject ? (JSONObject) parsed : null;
		} catch (JSONException e) {
			return null;
		}
	}
}
