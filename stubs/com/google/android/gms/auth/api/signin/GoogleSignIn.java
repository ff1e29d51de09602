// Stand-in for Google Sign-In (Play services auth, not served here): entry point. No server is
// asked; the account is whatever e-mail the user typed into SignInStandInActivity.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

	private static final String PREFS = "com.google.android.gms.signin.standin";

	private GoogleSignIn() {
	}

	/** The account of the last successful sign-in on this device, or null. */
	public static GoogleSignInAccount getLastSignedInAccount(Context ctx) {
		String name = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("account", null);
		return name == null ? null : new GoogleSignInAccount(name);
	}

	static void storeLastSignedIn(Context ctx, String name) {
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("account", name).commit();
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	/**
	 * A successful task with the account when data carries the account name set by
	 * SignInStandInActivity, otherwise a failed task.
	 */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String name = data == null ? null
				: data.getStringExtra(SignInStandInActivity.EXTRA_ACCOUNT_NAME);
		if (name == null || name.trim().isEmpty()) {
			return Tasks.forException(new Exception("Sign-in stand-in: no account in the result"));
		}
		return Tasks.forResult(new GoogleSignInAccount(name.trim()));
	}
}
