// Stand-in for the Mandrill Java client's MandrillConfiguration (com.mandrill, not served): the
// API key, API version and base URL a request is sent with.
package com.mandrill.util;

public class MandrillConfiguration {

	private String apiKey;
	private String apiVersion;
	private String baseURL;

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}
}
