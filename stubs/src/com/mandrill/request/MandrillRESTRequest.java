// Stand-in for the Mandrill Java client's MandrillRESTRequest (com.mandrill, not served): posts a
// JSON body to <baseURL>/<version>/<service>.json over the HttpClient it is given, and throws
// RequestFailedException on a non-2xx answer or a failed connection.
package com.mandrill.request;

import com.mandrill.exception.RequestFailedException;
import com.mandrill.util.MandrillConfiguration;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class MandrillRESTRequest {

	private MandrillConfiguration config;
	private HttpClient httpClient;

	public void setConfig(MandrillConfiguration config) {
		this.config = config;
	}

	public MandrillConfiguration getConfig() {
		return config;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public String postRequest(String service, String jsonBody) throws RequestFailedException {
		String url = config.getBaseURL() + "/" + config.getApiVersion() + "/" + service + ".json";
		try {
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(jsonBody, "UTF-8");
			entity.setContentType("application/json; charset=UTF-8");
			post.setEntity(entity);
			HttpResponse response = httpClient.execute(post);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
			if (status < 200 || status >= 300) {
				throw new RequestFailedException("Mandrill " + service + " answered " + status + ": " + body);
			}
			return body;
		} catch (IOException e) {
			throw new RequestFailedException("Mandrill " + service + " failed: " + e, e);
		}
	}
}
