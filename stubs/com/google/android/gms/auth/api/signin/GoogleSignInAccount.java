// Stand-in for Google Sign-In (play-services-base, not served): com.google.android.gms.auth.api.signin.GoogleSignInAccount.
// Its ID token names the account's email, which the Firebase Auth stand-in reads back.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	public static final String ID_TOKEN_PREFIX = "google-id-token:";

	private final String mEmail;

	GoogleSignInAccount(String email) {
		mEmail = email;
	}

	public String getId() {
		return String.valueOf(Math.abs(mEmail.hashCode()));
	}

	public String getIdToken() {
		return ID_TOKEN_PREFIX + mEmail;
	}
}
