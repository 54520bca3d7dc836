// Stand-in for the Mandrill Java client's MandrillHtmlMessage (com.mandrill, not served): the
// "message" object of Mandrill's messages/send call.
package com.mandrill.model;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MandrillHtmlMessage {

	private String html;
	private String subject;
	private String from_email;
	private String from_name;
	private MandrillRecipient[] to;
	private Map<String, String> headers;
	private boolean track_opens;
	private boolean track_clicks;
	private String[] tags;
	private List<MandrillAttachment> attachments;

	public void setHtml(String html) {
		this.html = html;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setFrom_email(String from_email) {
		this.from_email = from_email;
	}

	public void setFrom_name(String from_name) {
		this.from_name = from_name;
	}

	public void setTo(MandrillRecipient[] to) {
		this.to = to;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void setTrack_opens(boolean track_opens) {
		this.track_opens = track_opens;
	}

	public void setTrack_clicks(boolean track_clicks) {
		this.track_clicks = track_clicks;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	public void setAttachments(List<MandrillAttachment> attachments) {
		this.attachments = attachments;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("html", html);
		json.put("subject", subject);
		json.put("from_email", from_email);
		json.put("from_name", from_name);
		JSONArray toArray = new JSONArray();
		for (MandrillRecipient recipient : to) {
			toArray.put(recipient.toJson());
		}
		json.put("to", toArray);
		json.put("headers", new JSONObject(headers));
		json.put("track_opens", track_opens);
		json.put("track_clicks", track_clicks);
		JSONArray tagArray = new JSONArray();
		for (String tag : tags) {
			tagArray.put(tag);
		}
		json.put("tags", tagArray);
		if (attachments != null) {
			JSONArray attArray = new JSONArray();
			for (MandrillAttachment attachment : attachments) {
				attArray.put(attachment.toJson());
			}
			json.put("attachments", attArray);
		}
		return json;
	}
}
