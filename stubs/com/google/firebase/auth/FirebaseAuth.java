// Stand-in for Firebase Auth: no accounts, passwords or screens. Whoever plays the sign-in screen
// (the start, a test) signs a user in with signIn. Listeners are told on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    /** Auth state listener. */
    public interface a {
        void a(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final List<a> listeners = new ArrayList<>();

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return this.currentUser;
    }

    public void signIn(FirebaseUser user) {
        this.currentUser = user;
        for (a listener : this.listeners) {
            tell(listener);
        }
    }

    public void signOut() {
        signIn(null);
    }

    /** Adds an auth state listener, told now and on each sign-in and sign-out. */
    public void a(a listener) {
        this.listeners.add(listener);
        tell(listener);
    }

    /** Removes an auth state listener. */
    public void b(a listener) {
        this.listeners.remove(listener);
    }

    /** Tells the listener after the call returns, unless it is removed before then. */
    private void tell(a listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (this.listeners.contains(listener)) {
                listener.a(this);
            }
        });
    }
}
