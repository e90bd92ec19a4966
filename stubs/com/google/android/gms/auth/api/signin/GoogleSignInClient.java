// Stand-in for Google Sign-In's client (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInClient {
	private final Activity activity;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
		this.activity = activity;
		this.options = options;
	}

	public Intent getSignInIntent() {
		return GoogleSignIn.signInIntent(activity, options);
	}

	/** Signs the last account in again with these options, without the picker. */
	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(activity);
		if (last == null) {
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign in required")));
		}
		Set<String> scopes = new LinkedHashSet<>(last.scopes);
		scopes.addAll(options.scopes);
		GoogleSignIn.save(activity, last.email, scopes, options.idTokenClientId, options.serverClientId);
		return Tasks.forResult(GoogleSignIn.getLastSignedInAccount(activity));
	}

	public Task<Void> signOut() {
		GoogleSignIn.prefs(activity).edit().clear().apply();
		return Tasks.forResult(null);
	}

	public Task<Void> revokeAccess() {
		// In this stub revoking only signs out by clearing the saved account, whereas Play
		// services also withdraws the scopes the app was granted.
		return signOut();
	}
}
