/*
 * Sends a POST of URL-encoded UTF-8 form fields to an endpoint under a fixed base URL and returns
 * the response body, trimmed. A new HttpClient is created for each call, and its connection
 * manager is shut down in finally, so no connection outlives the call. Any status other than 200
 * becomes an IOException that names the code and the endpoint.
 */
package br.com.telvonex.alarme.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Posts form fields to the backend's REST endpoints and returns the answer's text.
 */
public class RestClient {

	private static final String BASE_URL = "https://api.backend.example/rest/";

	/**
	 * endpoint is appended directly after the base's trailing slash; with no params, the body is
	 * an empty form.
	 */
	public static String executePostRestService(String endpoint, ParamBean... params) throws Exception {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(BASE_URL + endpoint);
			List<NameValuePair> fields = new ArrayList<NameValuePair>();
			for (ParamBean param : params) {
				fields.add(new BasicNameValuePair(param.getName(), param.getValue()));
			}
			post.setEntity(new UrlEncodedFormEntity(fields, HTTP.UTF_8));
			HttpResponse response = client.execute(post);
			// The status is checked before the body is read, so an error page is never returned as
			// a result.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " from " + endpoint);
			}
			// trim() drops surrounding whitespace, such as a trailing newline after the value.
			return EntityUtils.toString(response.getEntity(), HTTP.UTF_8).trim();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
