// Stand-in for Google Play services auth (not served here): an authentication failure, as caught
// by the Drive client library's GoogleAccountCredential.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	public GoogleAuthException() {
		super();
	}

	public GoogleAuthException(String message) {
		super(message);
	}

	public GoogleAuthException(String message, Throwable cause) {
		super(message, cause);
	}

	public GoogleAuthException(Throwable cause) {
		super(cause);
	}
}
