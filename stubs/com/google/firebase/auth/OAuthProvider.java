// Stand-in for Firebase Auth's OAuthProvider (see FirebaseAuth: users are kept in memory).
package com.google.firebase.auth;

import java.util.List;

/** A generic OAuth provider (such as apple.com) for the web sign-in flow, and its credentials. */
public class OAuthProvider {
	final String providerId;

	private OAuthProvider(String providerId) {
		this.providerId = providerId;
	}

	public static Builder newBuilder(String providerId) {
		return new Builder(providerId);
	}

	public static CredentialBuilder newCredentialBuilder(String providerId) {
		return new CredentialBuilder(providerId);
	}

	public static class Builder {
		private final String providerId;

		Builder(String providerId) {
			this.providerId = providerId;
		}

		public Builder setScopes(List<String> scopes) {
			return this;
		}

		public Builder addCustomParameter(String key, String value) {
			return this;
		}

		public OAuthProvider build() {
			return new OAuthProvider(providerId);
		}
	}

	public static class CredentialBuilder {
		private final String providerId;
		private String idToken;

		CredentialBuilder(String providerId) {
			this.providerId = providerId;
		}

		public CredentialBuilder setIdToken(String idToken) {
			this.idToken = idToken;
			return this;
		}

		public AuthCredential build() {
			return new AuthCredential(providerId, idToken, null);
		}
	}
}
