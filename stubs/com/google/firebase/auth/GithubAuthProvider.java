// Stand-in for Firebase Auth's GithubAuthProvider (see FirebaseAuth: users are kept in memory).
package com.google.firebase.auth;

public class GithubAuthProvider {
	public static final String PROVIDER_ID = "github.com";

	public static AuthCredential getCredential(String token) {
		return new AuthCredential(PROVIDER_ID, token, null);
	}
}
