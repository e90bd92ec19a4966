// Stand-in for Firebase Auth's PhoneAuthProvider: a number must be in E.164 form; the SMS code is
// written to the log, and numbers listed in the system property firebase.auth.testPhoneNumbers
// ("+15555550100=123456,...") answer with their listed code, as Firebase's test numbers do.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
	public static final String PROVIDER_ID = "phone";
	public static final String TEST_NUMBERS_SETTING = "firebase.auth.testPhoneNumbers";

	private final FirebaseAuth auth;

	private PhoneAuthProvider(FirebaseAuth auth) {
		this.auth = auth;
	}

	public static PhoneAuthProvider getInstance() {
		return new PhoneAuthProvider(FirebaseAuth.getInstance());
	}

	public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
		return new PhoneAuthCredential(verificationId, smsCode);
	}

	public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
			OnVerificationStateChangedCallbacks callbacks) {
		// timeout and activity are ignored, and onVerificationCompleted is never called here,
		// while Firebase may call it after instant verification or automatic retrieval of the SMS
		// code.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{1,14}")) {
				callbacks.onVerificationFailed(new FirebaseException("The format of the phone number provided is "
						+ "incorrect. Please enter the phone number in the E.164 format."));
				return;
			}
			String code = testNumbers().get(phoneNumber);
			if (code == null) {
				code = String.format("%06d", new SecureRandom().nextInt(1000000));
				Log.i("FirebaseAuth", "SMS to " + phoneNumber + ": your verification code is " + code);
			}
			String verificationId = Integer.toHexString(auth.verifications.size() + 1) + "-" + phoneNumber;
			auth.verifications.put(verificationId, new String[] {phoneNumber, code});
			callbacks.onCodeSent(verificationId, new ForceResendingToken());
		});
	}

	private static Map<String, String> testNumbers() {
		Map<String, String> numbers = new HashMap<>();
		for (String entry : System.getProperty(TEST_NUMBERS_SETTING, "").split(",")) {
			String[] parts = entry.trim().split("=");
			if (parts.length == 2) {
				numbers.put(parts[0].trim(), parts[1].trim());
			}
		}
		return numbers;
	}

	public static class ForceResendingToken {
	}

	public abstract static class OnVerificationStateChangedCallbacks {
		public abstract void onVerificationCompleted(PhoneAuthCredential credential);

		public abstract void onVerificationFailed(FirebaseException e);

		public void onCodeSent(String verificationId, ForceResendingToken token) {
		}
	}
}
