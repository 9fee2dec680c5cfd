// Stand-in for the realtime database's DatabaseReference: a path in the FirebaseDatabase stand-in.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String path) {
        List<String> keys = new ArrayList<>(this.path);
        keys.addAll(keys(path));
        return new DatabaseReference(this.database, keys);
    }

    /** Stores the value (null deletes) and tells the listeners; the task succeeds once stored. */
    public Task<Void> setValue(Object value) {
        return this.database.set(this.path, value);
    }

    /** Adds a value listener: told the current value, then each change, until removed. */
    public void a(ValueEventListener listener) {
        this.database.add(this.path, listener);
    }

    /** Adds a value listener, as a() does. */
    public void b(ValueEventListener listener) {
        a(listener);
    }

    /** Removes a value listener. */
    public void c(ValueEventListener listener) {
        this.database.remove(this.path, listener);
    }

    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }
}
