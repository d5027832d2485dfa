/*
 * Answer to one text-similarity request: a score in [0, 1], or -1 when a text was missing.
 */
package kd.tmc.fcs.mservice.similarity;

public class SimilarityResponse {

	private final double similarity;

	public SimilarityResponse(double similarity) {
		this.similarity = similarity;
	}

	public double getSimilarity() {
		return similarity;
	}
}
