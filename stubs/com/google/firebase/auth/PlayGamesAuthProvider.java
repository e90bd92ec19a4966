// Stand-in for Firebase Auth's PlayGamesAuthProvider (see FirebaseAuth: users are kept in memory).
package com.google.firebase.auth;

public class PlayGamesAuthProvider {
	public static final String PROVIDER_ID = "playgames.google.com";

	public static AuthCredential getCredential(String serverAuthCode) {
		return new AuthCredential(PROVIDER_ID, serverAuthCode, null);
	}
}
