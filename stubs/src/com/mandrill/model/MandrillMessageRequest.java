// Stand-in for the Mandrill Java client's MandrillMessageRequest (com.mandrill, not served): the
// body of messages/send, {"key", "message"}; the key comes from the request's configuration.
package com.mandrill.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MandrillMessageRequest {

	private MandrillHtmlMessage message;

	public void setMessage(MandrillHtmlMessage message) {
		this.message = message;
	}

	public JSONObject toJson(String key) throws JSONException {
		return new JSONObject().put("key", key).put("message", message.toJson());
	}
}
