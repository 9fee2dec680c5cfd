// Stand-in for Firebase Auth's FirebaseUser: the signed-in user's profile.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    /**
     * Unlike Firebase Auth's abstract FirebaseUser, this stub is built from fixed values.
     */
    public FirebaseUser(String uid, String displayName, String email, Uri photoUrl) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return this.uid;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /** The e-mail address. */
    public String i() {
        return this.email;
    }

    public Uri getPhotoUrl() {
        return this.photoUrl;
    }
}
