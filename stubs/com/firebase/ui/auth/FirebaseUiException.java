// Stand-in for FirebaseUI's sign-in error: its code, where 1 means no network.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private final int code;

    public FirebaseUiException(int code) {
        this.code = code;
    }

    /** The error code. */
    public int a() {
        return this.code;
    }
}
