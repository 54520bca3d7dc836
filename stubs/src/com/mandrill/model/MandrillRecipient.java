// Stand-in for the Mandrill Java client's MandrillRecipient (com.mandrill, not served): one "to"
// entry of a message, written as Mandrill's {"email", "name"}.
package com.mandrill.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MandrillRecipient {

	private final String name;
	private final String email;

	public MandrillRecipient(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("email", email).put("name", name);
	}
}
