// Stand-in for the Firebase realtime database: a small working database in this process's memory.
// Values are kept in a tree by path; a write stores, then tells every listener on that path, its
// ancestors and its descendants; a listener added is told the current value. Callbacks come on the
// main thread after the call returns, as from a remote database. This stand-in server is this
// machine, so .info/serverTimeOffset is 0.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Nested maps by key; a write copies the maps on its path, so a snapshot never changes. */
    private Object root = put(null, DatabaseReference.keys(".info/serverTimeOffset"), 0, 0L);

    private final List<Map.Entry<List<String>, ValueEventListener>> listeners = new ArrayList<>();

    /**
     * Unlike the real getInstance, this needs no initialised FirebaseApp.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return getReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.keys(path));
    }

    Task<Void> set(List<String> path, Object value) {
        this.root = put(this.root, path, 0, value);
        for (Map.Entry<List<String>, ValueEventListener> listener : this.listeners) {
            if (startsWith(path, listener.getKey()) || startsWith(listener.getKey(), path)) {
                tell(listener);
            }
        }
        // The task here always succeeds and no listener gets onCancelled; the real database can
        // deny a write or read.
        Task<Void> task = new Task<>();
        post(() -> task.complete(null));
        return task;
    }

    void add(List<String> path, ValueEventListener listener) {
        Map.Entry<List<String>, ValueEventListener> entry = Map.entry(path, listener);
        this.listeners.add(entry);
        tell(entry);
    }

    void remove(List<String> path, ValueEventListener listener) {
        this.listeners.removeAll(List.of(Map.entry(path, listener)));
    }

    /** Sends a fresh snapshot, unless the listener is removed before it goes. */
    private void tell(Map.Entry<List<String>, ValueEventListener> listener) {
        post(() -> {
            if (this.listeners.contains(listener)) {
                List<String> path = listener.getKey();
                listener.getValue().onDataChange(new DataSnapshot(new DatabaseReference(this, path), get(this.root, path)));
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            if (!(value instanceof Map)) {
                return value;
            }
            node = null;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                node = put(node, List.of(String.valueOf(entry.getKey())), 0, entry.getValue());
            }
            return node;
        }
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = put(map.get(path.get(depth)), path, depth + 1, value);
        if (child == null) {
            map.remove(path.get(depth));
        } else {
            map.put(path.get(depth), child);
        }
        return map.isEmpty() ? null : map;
    }
}
