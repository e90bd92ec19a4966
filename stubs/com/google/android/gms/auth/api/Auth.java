// Stand-in for Play services' Auth entry point: only GoogleSignInApi is called.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

	private Auth() {
	}

	public static final class GoogleSignInApi {
		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			return GoogleSignIn.resultFromIntent(data);
		}
	}
}
