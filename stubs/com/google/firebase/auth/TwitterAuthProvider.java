// Stand-in for Firebase Auth's TwitterAuthProvider (see FirebaseAuth: users are kept in memory).
package com.google.firebase.auth;

public class TwitterAuthProvider {
	public static final String PROVIDER_ID = "twitter.com";

	public static AuthCredential getCredential(String token, String secret) {
		return new AuthCredential(PROVIDER_ID, token, secret);
	}
}
