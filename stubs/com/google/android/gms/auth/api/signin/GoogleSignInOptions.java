// Stand-in for Google Sign-In's options (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().build();

	final Set<String> scopes;
	final String idTokenClientId;
	final String serverClientId;
	final String hostedDomain;

	private GoogleSignInOptions(Builder b) {
		scopes = new LinkedHashSet<>(b.scopes);
		idTokenClientId = b.idTokenClientId;
		serverClientId = b.serverClientId;
		hostedDomain = b.hostedDomain;
	}

	public static final class Builder {
		private final Set<String> scopes = new LinkedHashSet<>();
		private String idTokenClientId;
		private String serverClientId;
		private String hostedDomain;

		Builder() {
		}

		public Builder(GoogleSignInOptions options) {
			scopes.addAll(options.scopes);
			idTokenClientId = options.idTokenClientId;
			serverClientId = options.serverClientId;
			hostedDomain = options.hostedDomain;
		}

		public Builder requestId() {
			scopes.add("openid");
			scopes.add("profile");
			return this;
		}

		public Builder requestEmail() {
			scopes.add("email");
			return this;
		}

		public Builder requestIdToken(String clientId) {
			idTokenClientId = clientId;
			return this;
		}

		public Builder requestServerAuthCode(String clientId) {
			serverClientId = clientId;
			return this;
		}

		/**
		 * This stub only carries the domain along and lets any account sign in, whereas Play
		 * services limits sign-in to accounts of that domain.
		 */
		public Builder setHostedDomain(String domain) {
			hostedDomain = domain;
			return this;
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			this.scopes.add(scope.getScopeUri());
			for (Scope s : scopes) {
				this.scopes.add(s.getScopeUri());
			}
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(this);
		}
	}
}
