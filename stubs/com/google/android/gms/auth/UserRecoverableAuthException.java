// Stand-in for Google Play services auth (not served here): an authentication failure the user
// can resolve by starting getIntent(). The stand-in never throws it itself.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private static final long serialVersionUID = 1L;

	// Intent is Parcelable, not Serializable.
	private final transient Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	/** A copy of the resolution intent, or null. */
	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
