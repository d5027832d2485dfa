/*
 * Stand-in for the platform's installed-product version: product number and version text.
 */
package kd.bos.portal.service.bo;

public class Version {

	private final String productNumber;
	private final String version;

	public Version(String productNumber, String version) {
		this.productNumber = productNumber;
		this.version = version;
	}

	public String getProductNumber() {
		return productNumber;
	}

	public String getVersion() {
		return version;
	}
}
