package br.com.telvonex.alarme.push;

/**
 * A push command: the account it is for, its type (0 disarm, 1 arm, 2 force) and its message id.
 */
public class Payload {

	private String userEmail;
	private int type;
	private String message;

	public Payload(String userEmail, int type, String message) {
		this.userEmail = userEmail;
		this.type = type;
		this.message = message;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
