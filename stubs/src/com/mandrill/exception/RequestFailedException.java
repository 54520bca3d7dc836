// Stand-in for the Mandrill Java client's RequestFailedException (com.mandrill, not served):
// a send that got no 2xx answer or failed on the way.
package com.mandrill.exception;

public class RequestFailedException extends Exception {

	public RequestFailedException(String message) {
		super(message);
	}

	public RequestFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
