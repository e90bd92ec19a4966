// Stand-in for Firebase Auth's AuthCredential (see FirebaseAuth: users are kept in memory).
package com.google.firebase.auth;

/** What a provider's sign-in hands over: the provider id and its token, secret or password. */
public class AuthCredential {
	final String provider;
	final String token;
	final String secret;

	AuthCredential(String provider, String token, String secret) {
		this.provider = provider;
		this.token = token;
		this.secret = secret;
	}
}
