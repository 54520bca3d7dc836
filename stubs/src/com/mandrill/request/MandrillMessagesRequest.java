// Stand-in for the Mandrill Java client's MandrillMessagesRequest (com.mandrill, not served):
// sendMessage posts the message to Mandrill's messages/send.
package com.mandrill.request;

import com.mandrill.exception.RequestFailedException;
import com.mandrill.model.MandrillMessageRequest;

import org.json.JSONException;

public class MandrillMessagesRequest {

	private MandrillRESTRequest request;

	public void setRequest(MandrillRESTRequest request) {
		this.request = request;
	}

	public void sendMessage(MandrillMessageRequest messageRequest) throws RequestFailedException {
		String body;
		try {
			body = messageRequest.toJson(request.getConfig().getApiKey()).toString();
		} catch (JSONException e) {
			throw new RequestFailedException("Mandrill message could not be written as JSON", e);
		}
		request.postRequest("messages/send", body);
	}
}
