// Stand-in for Firebase Authentication's EmailAuthProvider (com.google.firebase:firebase-auth).
package com.google.firebase.auth;

/**
 * Builds an email-and-password credential with no check on its arguments in this stub, unlike
 * Firebase, which throws when the email or password is empty.
 */
public class EmailAuthProvider {
    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
