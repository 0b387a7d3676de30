// Stand-in for Firebase Authentication (firebase-auth, not served): com.google.firebase.auth.GetTokenResult.
package com.google.firebase.auth;

public class GetTokenResult {
	private final String mToken;

	GetTokenResult(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}
}
