// Stand-in for Google Play services auth (not served here): OAuth tokens for the Drive client
// library's GoogleAccountCredential. No network: the token is derived from account name and
// scope, so Google's servers will not accept it.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	/** Throws GoogleAuthException for a null or empty account name. */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.trim().isEmpty()) {
			throw new GoogleAuthException("No account name");
		}
		String seed = accountName + "\n" + (scope == null ? "" : scope);
		return "standin." + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
	}

	/** Stand-in tokens are not cached, so there is nothing to clear. */
	public static void clearToken(Context context, String token)
			throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
	}
}
