// Stand-in for Firebase Authentication (firebase-auth, not served): com.google.firebase.auth.AuthCredential.
package com.google.firebase.auth;

public class AuthCredential {
	final String mIdToken;

	AuthCredential(String idToken) {
		mIdToken = idToken;
	}
}
