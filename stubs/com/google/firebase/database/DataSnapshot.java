// Stand-in for Firebase Realtime Database's DataSnapshot (com.google.firebase:firebase-database): a copy
// of the data at one path of the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        // Always key order, even under orderByChild, where Firebase orders children by that
        // child's value.
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : ValueMapper.children(value).entrySet())
            children.add(new DataSnapshot(ref.child(child.getKey()), child.getValue()));
        return children;
    }

    /** The value as the given class: numbers, strings, booleans, maps or beans (through setters or fields). */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) ValueMapper.toObject(value, valueType);
    }
}
