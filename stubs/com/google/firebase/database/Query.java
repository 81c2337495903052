// Stand-in for Firebase Realtime Database's Query (com.google.firebase:firebase-database): a path of
// the in-memory tree of FirebaseDatabase, optionally narrowed by orderByChild(...).equalTo(...).
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final boolean filtered;
    private final Object equalValue;

    Query(FirebaseDatabase database, List<String> path, String orderBy, boolean filtered, Object equalValue) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equalValue = equalValue;
    }

    /**
     * Only sets the key that equalTo compares; children are not reordered, unlike Firebase, which
     * sorts them by that child's value.
     */
    public Query orderByChild(String path) {
        return new Query(database, this.path, path, false, null);
    }

    /** Keeps the children whose value at the orderByChild path equals the given value. */
    public Query equalTo(String value) {
        return new Query(database, path, orderBy, true, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new Registration(this, listener));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.post(() -> listener.onDataChange(new DataSnapshot(getRef(), view())));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new Registration(this, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(listener);
    }

    /** The data this query sees now: the value at its path, without the children the filter drops. */
    @SuppressWarnings("unchecked")
    Object view() {
        Object node = database.read(path);
        if (!filtered) return node;
        if (!(node instanceof Map)) return null;
        Map<String, Object> children = (Map<String, Object>) node;
        children.values().removeIf(child ->
                !Objects.equals(equalValue, child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null));
        return children.isEmpty() ? null : children;
    }

    /** One listener on one query, with the data it was last told about. */
    static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;
        private boolean started;
        private Object last;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Called under the database lock: posts the events for what changed since the last call. */
        void update() {
            Object now = query.view();
            if (started && Objects.equals(now, last)) return;
            Object before = last;
            started = true;
            last = now;
            DatabaseReference ref = query.getRef();
            if (listener instanceof ValueEventListener) {
                ValueEventListener valueListener = (ValueEventListener) listener;
                post(() -> valueListener.onDataChange(new DataSnapshot(ref, now)));
                return;
            }
            ChildEventListener childListener = (ChildEventListener) listener;
            Map<String, Object> old = ValueMapper.children(before), current = ValueMapper.children(now);
            for (Map.Entry<String, Object> entry : old.entrySet()) {
                if (!current.containsKey(entry.getKey())) {
                    DataSnapshot removed = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                    post(() -> childListener.onChildRemoved(removed));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : current.entrySet()) {
                DataSnapshot child = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                String previousKey = previous;
                if (!old.containsKey(entry.getKey())) post(() -> childListener.onChildAdded(child, previousKey));
                else if (!Objects.equals(old.get(entry.getKey()), entry.getValue()))
                    post(() -> childListener.onChildChanged(child, previousKey));
                previous = entry.getKey();
            }
        }

        private void post(Runnable event) {
            FirebaseDatabase.post(() -> {
                if (active) event.run();
            });
        }
    }
}
