// Stand-in for the Mandrill Java client's MandrillAttachment (com.mandrill, not served): a file
// sent with a message, its content already base64, written as Mandrill's {"type", "name",
// "content"}.
package com.mandrill.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MandrillAttachment {

	private final String type;
	private final String name;
	private final String content;

	public MandrillAttachment(String type, String name, String content) {
		this.type = type;
		this.name = name;
		this.content = content;
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("type", type).put("name", name).put("content", content);
	}
}
