// Stand-in for Firebase Realtime Database's ChildEventListener (com.google.firebase:firebase-database).
// The in-memory FirebaseDatabase calls onChildAdded, onChildChanged and onChildRemoved.
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
