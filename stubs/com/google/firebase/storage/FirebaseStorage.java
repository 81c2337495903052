// Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which is not served here:
// uploaded bytes are kept as files under the app's cache folder (see StorageReference).
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
