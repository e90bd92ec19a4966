// Stand-in for Play services' GoogleAuthUtil (a sign-in service, not rebuilt): an access token
// computed from the device's Google account and the scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
		if (!Arrays.asList(AccountManager.get(context).getAccountsByType("com.google")).contains(account)) {
			throw new GoogleAuthException("BadUsername");
		}
		return "ya29." + Base64.encodeToString((account.name + " " + scope).getBytes("UTF-8"),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
