/*
 * Stand-in for the platform's URL service: the domain context URL is the host setting
 * "domainContextUrl" (empty when unset).
 */
package kd.bos.url;

import kd.bos.stub.Host;

public final class UrlService {

	private UrlService() {
	}

	public static String getDomainContextUrl() {
		String url = Host.settings().getString("domainContextUrl");
		return url == null ? "" : url;
	}
}
