// Stand-in for Firebase Authentication's AuthCredential (com.google.firebase:firebase-auth): an e-mail and
// password, checked by FirebaseUser.reauthenticate.
package com.google.firebase.auth;

/**
 * Unlike Firebase's, it has no getProvider or getSignInMethod.
 */
public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
