// Stand-in for Firebase Authentication (firebase-auth, not served): com.google.firebase.auth.AuthResult.
// The app only names the type.
package com.google.firebase.auth;

public interface AuthResult {
}
