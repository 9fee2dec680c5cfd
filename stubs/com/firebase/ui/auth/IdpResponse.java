// Stand-in for FirebaseUI's IdpResponse: the sign-in screen's answer, carried in its result Intent.
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

public class IdpResponse implements Serializable {
    private static final String EXTRA = "extra_idp_response";

    private final FirebaseUiException error;

    public IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /** Null when the Intent carries no response. */
    public static IdpResponse fromResultIntent(Intent data) {
        return data == null ? null : (IdpResponse) data.getSerializableExtra(EXTRA);
    }

    /** For whoever plays the sign-in screen: the result Intent that carries this response. */
    public Intent toIntent() {
        return new Intent().putExtra(EXTRA, this);
    }

    /** The error, or null. */
    public FirebaseUiException i() {
        return this.error;
    }
}
