// Stand-in for Google Sign-In's account (see GoogleSignIn): what it gives is computed from the
// device's Google account and the options it signed in with.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInAccount {
	final String email;
	final Set<String> scopes;
	final String idTokenClientId;
	final String serverClientId;

	GoogleSignInAccount(String email, Set<String> scopes, String idTokenClientId, String serverClientId) {
		this.email = email;
		this.scopes = scopes;
		this.idTokenClientId = idTokenClientId;
		this.serverClientId = serverClientId;
	}

	private static String encode(String text) {
		return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	public String getEmail() {
		return scopes.contains("email") ? email : null;
	}

	/** A stable number for the account. */
	public String getId() {
		return "1" + String.format("%020d", email.hashCode() & 0xffffffffL);
	}

	/** An unsigned JWT for the client id, when one was requested. */
	public String getIdToken() {
		return idTokenClientId == null ? null : encode("{\"alg\":\"none\"}") + "."
				+ encode("{\"aud\":\"" + idTokenClientId + "\",\"sub\":\"" + getId() + "\",\"email\":\"" + email + "\"}") + ".";
	}

	public String getServerAuthCode() {
		return serverClientId == null ? null : "4/" + encode(serverClientId + " " + email);
	}

	/** The name from the address: jane.doe@... gives Jane Doe. */
	public String getDisplayName() {
		return (getGivenName() + " " + getFamilyName()).trim();
	}

	public String getGivenName() {
		return name(0);
	}

	public String getFamilyName() {
		return name(1);
	}

	private String name(int part) {
		String[] parts = email.split("@")[0].split("[._]", 2);
		if (part >= parts.length || parts[part].isEmpty()) {
			return "";
		}
		return Character.toUpperCase(parts[part].charAt(0)) + parts[part].substring(1);
	}

	public Uri getPhotoUrl() {
		return null;
	}

	public Set<Scope> getGrantedScopes() {
		Set<Scope> granted = new LinkedHashSet<>();
		for (String scope : scopes) {
			granted.add(new Scope(scope));
		}
		return granted;
	}
}
