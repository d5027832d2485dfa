/*
 * One text-similarity request: an id to key the answer by, a description and a business text.
 */
package kd.tmc.fcs.mservice.similarity;

public class SimilarityRequest {

	private final String id;
	private final String desc;
	private final String business;

	public SimilarityRequest(String id, String desc, String business) {
		this.id = id;
		this.desc = desc;
		this.business = business;
	}

	public String getId() {
		return id;
	}

	public String getDesc() {
		return desc;
	}

	public String getBusiness() {
		return business;
	}
}
