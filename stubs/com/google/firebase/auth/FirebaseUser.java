// Stand-in for Firebase Auth's FirebaseUser: a user kept in memory by FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {
	private final FirebaseAuth auth;
	private final String uid;
	String email;
	String password;
	String displayName;
	Uri photoUrl;
	String phoneNumber;
	boolean emailVerified;
	/** provider id : token, for each provider linked to the user. */
	final List<String> providers = new ArrayList<>();

	FirebaseUser(FirebaseAuth auth, String uid) {
		this.auth = auth;
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Uri getPhotoUrl() {
		return photoUrl;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	public boolean isAnonymous() {
		return providers.isEmpty();
	}

	public Task<Void> delete() {
		// Removes the user only from memory and completes at once, unlike Firebase Auth, which
		// deletes the account on its servers and can fail when the last sign-in is not recent.
		auth.users.remove(this);
		if (auth.getCurrentUser() == this) {
			auth.signOut();
		}
		return Tasks.forResult(null);
	}

	public Task<Void> sendEmailVerification() {
		if (email == null) {
			return Tasks.forException(new FirebaseException("The user has no email address."));
		}
		Log.i("FirebaseAuth", "Mail to " + email + ": verify your email address for user " + uid);
		return Tasks.forResult(null);
	}

	public Task<Void> updateEmail(String newEmail) {
		Exception error = auth.checkEmail(newEmail);
		if (error != null) {
			return Tasks.forException(error);
		}
		email = newEmail;
		emailVerified = false;
		return Tasks.forResult(null);
	}

	public Task<Void> updatePassword(String newPassword) {
		Exception error = FirebaseAuth.checkPassword(newPassword);
		if (error != null) {
			return Tasks.forException(error);
		}
		password = newPassword;
		return Tasks.forResult(null);
	}

	public Task<Void> updateProfile(UserProfileChangeRequest request) {
		if (request.displayName != null) {
			displayName = request.displayName;
		}
		if (request.photoUri != null) {
			photoUrl = request.photoUri;
		}
		return Tasks.forResult(null);
	}

	/** An unsigned JWT that names the user. */
	public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
		// forceRefresh is ignored and a new token is built locally on every call, unlike Firebase,
		// which returns a token signed by its servers.
		try {
			JSONObject claims = new JSONObject().put("sub", uid).put("user_id", uid).put("email", email)
					.put("iat", System.currentTimeMillis() / 1000);
			int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
			String token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes("UTF-8"), flags) + "."
					+ Base64.encodeToString(claims.toString().getBytes("UTF-8"), flags) + ".";
			return Tasks.forResult(new GetTokenResult(token));
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	public Task<AuthResult> linkWithCredential(AuthCredential credential) {
		return auth.signInWithCredential(credential, this);
	}
}
