// Stand-in for Google Sign-In (Play services auth, not served here): the signed-in account, as
// returned by GoogleSignIn.getSignedInAccountFromIntent for the stand-in sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

	static final String ACCOUNT_TYPE = "com.google";

	private final String email;

	GoogleSignInAccount(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	/** An android.accounts.Account of type "com.google" named by the e-mail. */
	public Account getAccount() {
		return new Account(email, ACCOUNT_TYPE);
	}
}
