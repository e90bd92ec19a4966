// Stand-in for Firebase Auth's PhoneAuthCredential (see FirebaseAuth: users are kept in memory).
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
	PhoneAuthCredential(String verificationId, String smsCode) {
		super(PhoneAuthProvider.PROVIDER_ID, verificationId, smsCode);
	}
}
