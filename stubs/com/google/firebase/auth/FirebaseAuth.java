// Stand-in for Firebase Auth (a sign-in service, not rebuilt): users are kept in memory per
// FirebaseApp; email/password accounts, a credential for each provider, anonymous users, phone
// numbers. Mails are written to the log. Results come back as completed Tasks.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
	private static FirebaseAuth instance;

	private final FirebaseApp app;
	final List<FirebaseUser> users = new ArrayList<>();
	/** verification id: {phone number, SMS code} */
	final Map<String, String[]> verifications = new HashMap<>();
	private FirebaseUser currentUser;

	private FirebaseAuth(FirebaseApp app) {
		this.app = app;
	}

	public static FirebaseAuth getInstance() {
		FirebaseApp app = FirebaseApp.getInstance();
		if (instance == null || instance.app != app) {
			instance = new FirebaseAuth(app);
		}
		return instance;
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public void signOut() {
		currentUser = null;
	}

	/**
	 * This does nothing in this stub, whereas Firebase Auth sets the language of its mails and SMS
	 * from the app's locale.
	 */
	public void useAppLanguage() {
	}

	public Task<AuthResult> getPendingAuthResult() {
		// This is always null in this stub because the provider flow completes at once, whereas
		// Firebase Auth gives the result of a web sign-in still pending.
		return null;
	}

	public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
		Exception error = checkEmail(email);
		if (error == null) {
			error = checkPassword(password);
		}
		if (error != null) {
			return Tasks.forException(error);
		}
		FirebaseUser user = newUser();
		user.email = email;
		user.password = password;
		user.providers.add(EmailAuthProvider.PROVIDER_ID + ":" + email);
		return signedIn(user);
	}

	public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
		return signInWithCredential(EmailAuthProvider.getCredential(email, password));
	}

	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		return signInWithCredential(credential, null);
	}

	public Task<AuthResult> signInWithCustomToken(String token) {
		return signInWithCredential(new AuthCredential("custom", token, null));
	}

	public Task<AuthResult> signInAnonymously() {
		// This always makes a new user in this stub, whereas Firebase Auth returns the anonymous
		// user already signed in, if there is one.
		return signedIn(newUser());
	}

	/** The provider's web flow: the user signs in with the provider and comes back signed in. */
	public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
		// No screen opens in this stub: the app's package name serves as the provider token, so an
		// app keeps one account per provider.
		return signInWithCredential(new AuthCredential(provider.providerId, activity.getPackageName(), null));
	}

	public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
		if (email == null || !email.matches(EMAIL)) {
			return Tasks.forException(new FirebaseException("The email address is badly formatted."));
		}
		List<String> methods = new ArrayList<>();
		FirebaseUser user = findByEmail(email);
		if (user != null && user.password != null) {
			methods.add(EmailAuthProvider.PROVIDER_ID);
		}
		return Tasks.forResult(new SignInMethodQueryResult(methods));
	}

	public Task<Void> sendPasswordResetEmail(String email) {
		if (findByEmail(email) == null) {
			return Tasks.forException(new FirebaseException("There is no user record corresponding to this "
					+ "identifier. The user may have been deleted."));
		}
		Log.i("FirebaseAuth", "Mail to " + email + ": follow this link to reset your password");
		return Tasks.forResult(null);
	}

	/** Signs in with the credential, or links it to the given user. */
	Task<AuthResult> signInWithCredential(AuthCredential credential, FirebaseUser linkTo) {
		String token = credential.token;
		String key = credential.provider + ":" + token;
		String phoneNumber = null;
		if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
			FirebaseUser user = findByEmail(token);
			if (linkTo == null) {
				if (user == null) {
					return Tasks.forException(new FirebaseException("There is no user record corresponding to "
							+ "this identifier. The user may have been deleted."));
				}
				if (!credential.secret.equals(user.password)) {
					return Tasks.forException(new FirebaseException("The password is invalid or the user does "
							+ "not have a password."));
				}
				return signedIn(user);
			}
			Exception error = user == linkTo ? null : checkEmail(token);
			if (error == null) {
				error = checkPassword(credential.secret);
			}
			if (error != null) {
				return Tasks.forException(error);
			}
			linkTo.email = token;
			linkTo.password = credential.secret;
		} else if (PhoneAuthProvider.PROVIDER_ID.equals(credential.provider)) {
			String[] verification = token == null ? null : verifications.get(token);
			if (verification == null) {
				return Tasks.forException(new FirebaseException("The verification ID used to create the phone "
						+ "auth credential is invalid."));
			}
			if (!verification[1].equals(credential.secret)) {
				return Tasks.forException(new FirebaseException("The sms verification code used to create the "
						+ "phone auth credential is invalid."));
			}
			phoneNumber = verification[0];
			key = credential.provider + ":" + phoneNumber;
		} else if (token == null || token.isEmpty()) {
			return Tasks.forException(new FirebaseException("The supplied auth credential is malformed or has "
					+ "expired."));
		}
		// This stub accepts any non-empty token from a provider other than password or phone,
		// whereas Firebase Auth checks it with the provider.
		FirebaseUser owner = findByProvider(key);
		if (linkTo == null) {
			if (owner == null) {
				owner = newUser();
				owner.phoneNumber = phoneNumber;
				owner.providers.add(key);
			}
			return signedIn(owner);
		}
		if (owner != null && owner != linkTo) {
			return Tasks.forException(new FirebaseException("This credential is already associated with a "
					+ "different user account."));
		}
		if (owner == null) {
			linkTo.providers.add(key);
		}
		if (phoneNumber != null) {
			linkTo.phoneNumber = phoneNumber;
		}
		return Tasks.forResult(new AuthResult(linkTo));
	}

	/** Null when the address is well formed and free, else the error. */
	Exception checkEmail(String email) {
		if (email == null || !email.matches(EMAIL)) {
			return new FirebaseException("The email address is badly formatted.");
		}
		if (findByEmail(email) != null) {
			return new FirebaseException("The email address is already in use by another account.");
		}
		return null;
	}

	static Exception checkPassword(String password) {
		if (password == null || password.length() < 6) {
			return new FirebaseException("The given password is invalid. [ Password should be at least 6 "
					+ "characters ]");
		}
		return null;
	}

	private FirebaseUser newUser() {
		FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", "").substring(0, 28));
		users.add(user);
		return user;
	}

	private FirebaseUser findByEmail(String email) {
		for (FirebaseUser user : users) {
			if (email != null && email.equalsIgnoreCase(user.email)) {
				return user;
			}
		}
		return null;
	}

	private FirebaseUser findByProvider(String key) {
		for (FirebaseUser user : users) {
			if (user.providers.contains(key)) {
				return user;
			}
		}
		return null;
	}

	private Task<AuthResult> signedIn(FirebaseUser user) {
		currentUser = user;
		return Tasks.forResult(new AuthResult(user));
	}
}
