/*
 * Scores how alike two short texts are: the Dice coefficient over the texts' character bigrams
 * (counted with repeats), after dropping whitespace and lower-casing. Identical texts score 1,
 * texts sharing no bigram 0; a text of one character is its own single gram. A missing or blank
 * text scores -1. Answers keep the order of the requests.
 */
package kd.tmc.fcs.mservice.similarity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.util.EmptyUtil;

public final class TextSimilarityService {

	private TextSimilarityService() {
	}

	/**
	 * Each request's desc against its own business, keyed by request id.
	 */
	public static Map<String, SimilarityResponse> descRequest(List<SimilarityRequest> requests) {
		Map<String, SimilarityResponse> responses = new LinkedHashMap<>(requests.size() * 2);
		for (SimilarityRequest request : requests) {
			responses.put(request.getId(), new SimilarityResponse(similarity(request.getDesc(), request.getBusiness())));
		}
		return responses;
	}

	/**
	 * The one business text against each request's business, keyed by request id.
	 */
	public static Map<String, SimilarityResponse> businessRequest(String business, List<SimilarityRequest> requests) {
		Map<String, SimilarityResponse> responses = new LinkedHashMap<>(requests.size() * 2);
		for (SimilarityRequest request : requests) {
			responses.put(request.getId(), new SimilarityResponse(similarity(business, request.getBusiness())));
		}
		return responses;
	}

	static double similarity(String left, String right) {
		if (EmptyUtil.isBlank(left) || EmptyUtil.isBlank(right)) {
			return -1;
		}
		Map<String, Integer> leftGrams = bigrams(left);
		Map<String, Integer> rightGrams = bigrams(right);
		int total = 0;
		int common = 0;
		for (Map.Entry<String, Integer> gram : leftGrams.entrySet()) {
			total += gram.getValue();
			common += Math.min(gram.getValue(), rightGrams.getOrDefault(gram.getKey(), 0));
		}
		for (int count : rightGrams.values()) {
			total += count;
		}
		return 2.0 * common / total;
	}

	private static Map<String, Integer> bigrams(String text) {
		String plain = text.replaceAll("\\s+", "").toLowerCase();
		Map<String, Integer> grams = new HashMap<>(plain.length() * 2);
		if (plain.length() == 1) {
			grams.put(plain, 1);
		}
		for (int i = 0; i + 2 <= plain.length(); i++) {
			grams.merge(plain.substring(i, i + 2), 1, Integer::sum);
		}
		return grams;
	}
}
