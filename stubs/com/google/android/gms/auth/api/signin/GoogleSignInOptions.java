// Stand-in for Google Sign-In (Play services auth, not served here): what a sign-in asks for.
// The stand-in keeps the requested scopes; the e-mail is always part of a stand-in account.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {

	public static final GoogleSignInOptions DEFAULT_SIGN_IN =
			new GoogleSignInOptions(Collections.emptySet());

	private final Set<Scope> scopes;

	private GoogleSignInOptions(Set<Scope> scopes) {
		this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
	}

	public ArrayList<Scope> getScopes() {
		return new ArrayList<>(scopes);
	}

	public static final class Builder {
		private final Set<Scope> scopes = new LinkedHashSet<>();

		public Builder(GoogleSignInOptions options) {
			scopes.addAll(options.scopes);
		}

		/** The stand-in account always carries its e-mail, so this only returns the builder. */
		public Builder requestEmail() {
			return this;
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			this.scopes.add(scope);
			Collections.addAll(this.scopes, scopes);
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes);
		}
	}
}
