// Stand-in for Google Sign-In (Play services auth, not served here): the client that starts a
// sign-in. Its intent opens SignInStandInActivity instead of Google's account screen.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInClient {

	private final Activity activity;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
		this.activity = activity;
		this.options = options;
	}

	/** For startActivityForResult; the result goes to GoogleSignIn.getSignedInAccountFromIntent. */
	public Intent getSignInIntent() {
		ArrayList<Scope> scopes = options.getScopes();
		String[] scopeUris = new String[scopes.size()];
		for (int i = 0; i < scopeUris.length; i++) {
			scopeUris[i] = scopes.get(i).getScopeUri();
		}
		return new Intent(activity, SignInStandInActivity.class)
				.putExtra(SignInStandInActivity.EXTRA_SCOPES, scopeUris);
	}
}
