// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that is
// not rebuilt here: e-mail and password accounts held in memory for the process. Results are Tasks of
// play-services-tasks; a failure carries an Exception with a readable message.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    static final String NO_ACCOUNT = "There is no account with this email address.";
    static final String WRONG_PASSWORD = "The password is invalid.";

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Any password and any address form are accepted here; Firebase fails with
     * FirebaseAuthWeakPasswordException below six characters, and reports a taken address with
     * FirebaseAuthUserCollisionException, not a plain Exception.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email))
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        FirebaseUser user = new FirebaseUser(this, uid, email, password);
        accounts.put(email, user);
        currentUser = user;
        return Tasks.forResult(new AuthResult() { });
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) return Tasks.forException(new Exception(NO_ACCOUNT));
        if (!user.hasPassword(password)) return Tasks.forException(new Exception(WRONG_PASSWORD));
        currentUser = user;
        return Tasks.forResult(new AuthResult() { });
    }

    /** No mail is sent; the task succeeds only for an address that has an account. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        return accounts.containsKey(email) ? Tasks.forResult(null) : Tasks.forException(new Exception(NO_ACCOUNT));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    synchronized void remove(FirebaseUser user) {
        accounts.remove(user.getEmail());
        if (currentUser == user) currentUser = null;
    }
}
