// Stand-in for Firebase Authentication's AuthResult (com.google.firebase:firebase-auth), the result of a
// sign-in or sign-up; the callers read the signed-in user from FirebaseAuth.getCurrentUser().
package com.google.firebase.auth;

/**
 * Empty, unlike Firebase's, which has getUser.
 */
public interface AuthResult {
}
