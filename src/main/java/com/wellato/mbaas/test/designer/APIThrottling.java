/*
 * Holds a total rate limit and a per-IP rate limit as plain strings, with no parsing or
 * validation.
 */
package com.wellato.mbaas.test.designer;

public class APIThrottling {

	private String totalRateLimit;
	private String rateLimitPerIP;

	public String getTotalRateLimit() {
		return totalRateLimit;
	}

	public void setTotalRateLimit(String totalRateLimit) {
		this.totalRateLimit = totalRateLimit;
	}

	public String getRateLimitPerIP() {
		return rateLimitPerIP;
	}

	public void setRateLimitPerIP(String rateLimitPerIP) {
		this.rateLimitPerIP = rateLimitPerIP;
	}
}
