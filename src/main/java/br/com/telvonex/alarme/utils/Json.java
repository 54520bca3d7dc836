package br.com.telvonex.alarme.utils;

import br.com.telvonex.alarme.push.Payload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads push messages. A message missing a field throws JSONException.
 */
public class Json {

	public static Payload loadPayload(JSONObject json) throws JSONException {
		return new Payload(json.getString("userEmail"), json.getInt("type"), json.getString("message"));
	}
}
