// Stand-in for Play services' sign-in and consent screens: returns the device's Google account
// (AccountManager type com.google) and records it as signed in, or cancels when there is none or
// when the system property device.consent is "deny" for a consent request.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class AccountPickerActivity extends Activity {
	public static final String CONSENT_SETTING = "device.consent";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		Intent request = getIntent();
		boolean consent = request.getBooleanExtra(GoogleSignIn.EXTRA_CONSENT, false);
		GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(this);
		if (accounts.length == 0 || consent && (last == null || "deny".equals(System.getProperty(CONSENT_SETTING)))) {
			setResult(RESULT_CANCELED, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, GoogleSignIn.SIGN_IN_CANCELLED));
		} else {
			Set<String> scopes = new LinkedHashSet<>(request.getStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES));
			String email = accounts[0].name;
			if (consent) {
				scopes.addAll(last.scopes);
				email = last.email;
				GoogleSignIn.save(this, email, scopes, last.idTokenClientId, last.serverClientId);
			} else {
				GoogleSignIn.save(this, email, scopes, request.getStringExtra(GoogleSignIn.EXTRA_ID_TOKEN_CLIENT),
						request.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT));
			}
			setResult(RESULT_OK, new Intent(request).putExtra(GoogleSignIn.EXTRA_ACCOUNT, email)
					.putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, new ArrayList<>(scopes)));
		}
		finish();
	}
}
