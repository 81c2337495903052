// Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth): an account
// held in memory by FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private final String password;
    private volatile String displayName;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    boolean hasPassword(String password) {
        return this.password.equals(password);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // A request built without setDisplayName clears the name here; Firebase leaves the name
        // unchanged.
        displayName = request.displayName;
        return Tasks.forResult(null);
    }

    /** Succeeds when the credential names this account and its password. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!email.equals(credential.email)) return Tasks.forException(new Exception("The credential is for another account."));
        return hasPassword(credential.password) ? Tasks.forResult(null)
                : Tasks.forException(new Exception(FirebaseAuth.WRONG_PASSWORD));
    }

    /** Removes the account and signs it out. */
    public Task<Void> delete() {
        // Always succeeds, unlike Firebase, which can fail with
        // FirebaseAuthRecentLoginRequiredException.
        auth.remove(this);
        return Tasks.forResult(null);
    }
}
