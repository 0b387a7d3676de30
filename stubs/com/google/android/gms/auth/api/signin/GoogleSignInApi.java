// Stand-in for Google Sign-In (play-services-auth, not served): com.google.android.gms.auth.api.signin.GoogleSignInApi.
// The sign-in intent names the account that the setting "signin-account" (default shared
// preferences) names; the host's sign-in screen answers it with that intent, and the result is
// read back from it. No account in the answer (a cancel) is a failed sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_ACCOUNT = "account";

	public Intent getSignInIntent(GoogleApiClient client) {
		String account = PreferenceManager.getDefaultSharedPreferences(client.getContext())
				.getString("signin-account", "user@example.com");
		return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ACCOUNT, account);
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String account = (data == null) ? null : data.getStringExtra(EXTRA_ACCOUNT);
		if (account == null || account.isEmpty()) {
			return new GoogleSignInResult(null, Status.RESULT_CANCELED);
		}
		return new GoogleSignInResult(new GoogleSignInAccount(account), Status.RESULT_SUCCESS);
	}

	public PendingResult<Status> signOut(GoogleApiClient client) {
		return new PendingResult<Status>(Status.RESULT_SUCCESS);
	}

	public PendingResult<Status> revokeAccess(GoogleApiClient client) {
		return new PendingResult<Status>(Status.RESULT_SUCCESS);
	}
}
