// Stand-in for Firebase Authentication (firebase-auth, not served): com.google.firebase.auth.FirebaseAuth.
// Signs in the Google account whose ID token the credential carries (the Google Sign-In stand-in
// names the email in it); the user stays signed in for the process. Listeners are called on the
// main thread, once when added and after every sign-in and sign-out. Tasks are the real
// play-services-tasks.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
	private static FirebaseAuth sInstance;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<AuthStateListener> mListeners = new ArrayList<AuthStateListener>();
	private FirebaseUser mUser;

	public interface AuthStateListener {
		void onAuthStateChanged(FirebaseAuth firebaseAuth);
	}

	public static synchronized FirebaseAuth getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseAuth();
		}
		return sInstance;
	}

	public FirebaseUser getCurrentUser() {
		return mUser;
	}

	public void addAuthStateListener(AuthStateListener listener) {
		mListeners.add(listener);
		notifyListener(listener);
	}

	public void removeAuthStateListener(AuthStateListener listener) {
		mListeners.remove(listener);
	}

	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		String token = credential.mIdToken;
		if (token == null || !token.startsWith(GoogleSignInAccount.ID_TOKEN_PREFIX)) {
			return Tasks.forException(new Exception("The supplied auth credential is malformed."));
		}
		mUser = new FirebaseUser(token.substring(GoogleSignInAccount.ID_TOKEN_PREFIX.length()));
		notifyListeners();
		return Tasks.forResult(new AuthResult() {});
	}

	public void signOut() {
		mUser = null;
		notifyListeners();
	}

	private void notifyListeners() {
		for (AuthStateListener listener : new ArrayList<AuthStateListener>(mListeners)) {
			notifyListener(listener);
		}
	}

	private void notifyListener(final AuthStateListener listener) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListeners.contains(listener)) {
					listener.onAuthStateChanged(FirebaseAuth.this);
				}
			}
		});
	}
}
