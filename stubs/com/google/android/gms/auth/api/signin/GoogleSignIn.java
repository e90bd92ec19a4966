// Stand-in for Google Sign-In (a sign-in service, not rebuilt): the sign-in intent opens
// AccountPickerActivity, which returns the device's Google account (AccountManager type
// com.google) or cancels when there is none. The signed-in account is kept in the app's
// shared preferences, as Play services keeps it for the app.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {
	static final String EXTRA_ACCOUNT = "authAccount";
	static final String EXTRA_SCOPES = "scopes";
	static final String EXTRA_ID_TOKEN_CLIENT = "idTokenClientId";
	static final String EXTRA_SERVER_CLIENT = "serverClientId";
	static final String EXTRA_CONSENT = "consent";
	static final String EXTRA_STATUS = "googleSignInStatus";
	/** The status code of a cancelled sign-in. */
	static final int SIGN_IN_CANCELLED = 12501;

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		SharedPreferences prefs = prefs(context);
		String email = prefs.getString(EXTRA_ACCOUNT, null);
		return email == null ? null : new GoogleSignInAccount(email, prefs.getStringSet(EXTRA_SCOPES, new HashSet<>()),
				prefs.getString(EXTRA_ID_TOKEN_CLIENT, null), prefs.getString(EXTRA_SERVER_CLIENT, null));
	}

	/** Opens the consent screen for more scopes; the result comes back under the request code. */
	public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
		ArrayList<String> uris = new ArrayList<>();
		for (Scope scope : scopes) {
			uris.add(scope.getScopeUri());
		}
		activity.startActivityForResult(new Intent(activity, AccountPickerActivity.class)
				.putExtra(EXTRA_CONSENT, true).putStringArrayListExtra(EXTRA_SCOPES, uris), requestCode);
	}

	static Intent signInIntent(Context context, GoogleSignInOptions options) {
		return new Intent(context, AccountPickerActivity.class)
				.putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(options.scopes))
				.putExtra(EXTRA_ID_TOKEN_CLIENT, options.idTokenClientId)
				.putExtra(EXTRA_SERVER_CLIENT, options.serverClientId);
	}

	public static GoogleSignInResult resultFromIntent(Intent data) {
		String email = data.getStringExtra(EXTRA_ACCOUNT);
		if (email == null) {
			return new GoogleSignInResult(null, new Status(data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED)));
		}
		return new GoogleSignInResult(new GoogleSignInAccount(email, new LinkedHashSet<>(data.getStringArrayListExtra(EXTRA_SCOPES)),
				data.getStringExtra(EXTRA_ID_TOKEN_CLIENT), data.getStringExtra(EXTRA_SERVER_CLIENT)), Status.RESULT_SUCCESS);
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
	}

	static void save(Context context, String email, Set<String> scopes, String idTokenClientId, String serverClientId) {
		prefs(context).edit().putString(EXTRA_ACCOUNT, email).putStringSet(EXTRA_SCOPES, scopes)
				.putString(EXTRA_ID_TOKEN_CLIENT, idTokenClientId).putString(EXTRA_SERVER_CLIENT, serverClientId).apply();
	}
}
