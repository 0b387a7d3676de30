// Stand-in for Firebase Authentication (firebase-auth, not served): com.google.firebase.auth.FirebaseUser.
// Each forced refresh gives a new ID token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
	private final String mEmail;
	private int mTokenCount;

	FirebaseUser(String email) {
		mEmail = email;
	}

	public String getUid() {
		return "uid" + Math.abs(mEmail.hashCode());
	}

	public String getEmail() {
		return mEmail;
	}

	public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
		if (forceRefresh || mTokenCount == 0) {
			mTokenCount++;
		}
		return Tasks.forResult(new GetTokenResult("firebase-id-token:" + getUid() + ":" + mTokenCount));
	}
}
