// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which is not
// served here: one in-memory tree of values (java.util maps) for the process. Listeners are called
// on the main looper whenever the data they watch changes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private Object root;
    private final List<Query.Registration> registrations = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    /** A copy of the value at the path, or null when there is none. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return ValueMapper.copy(node);
    }

    /** Puts a stored value (null removes) at the path, then tells every listener whose data changed. */
    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, value);
        // onChildMoved and onCancelled are never called here, unlike Firebase, which reports
        // reordered children and cancelled listeners.
        for (Query.Registration registration : new ArrayList<>(registrations)) registration.update();
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : ValueMapper.newNode();
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) map.remove(key); else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
        registration.update();
    }

    /**
     * Drops the listener from every query it was added to; Firebase removes it only from the query
     * it is called on.
     */
    synchronized void unregister(Object listener) {
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
