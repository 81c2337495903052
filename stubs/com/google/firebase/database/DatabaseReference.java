// Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database):
// a path of the in-memory tree of FirebaseDatabase. Writes apply at once; listeners hear of them on
// the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DatabaseReference extends Query {
    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static long pushSequence;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        // Empty segments from repeated or edge slashes are dropped and no key characters are
        // checked; Firebase rejects keys containing ., #, $, [ or ] with DatabaseException.
        for (String key : pathString.split("/")) if (!key.isEmpty()) childPath.add(key);
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public Task<Void> setValue(Object value) {
        // Completes at once; Firebase's task completes only when the server has acknowledged the
        // write.
        database.write(path, ValueMapper.toValue(value));
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** 8 characters of time, 4 of a sequence within the same millisecond, 8 random ones. */
    private static synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushSequence = now == lastPushTime ? pushSequence + 1 : 0;
        lastPushTime = now;
        StringBuilder key = new StringBuilder();
        for (int shift = 42; shift >= 0; shift -= 6) key.append(KEY_CHARS.charAt((int) (now >>> shift) & 63));
        for (int shift = 18; shift >= 0; shift -= 6) key.append(KEY_CHARS.charAt((int) (pushSequence >>> shift) & 63));
        for (int i = 0; i < 8; i++) key.append(KEY_CHARS.charAt(RANDOM.nextInt(64)));
        return key.toString();
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
