// Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase:firebase-database). The
// in-memory FirebaseDatabase never fails, so none is ever made: callbacks get null.
package com.google.firebase.database;

/**
 * Lacks getCode, getMessage and toException.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
