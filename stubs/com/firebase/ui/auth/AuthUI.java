// Stand-in for FirebaseUI's AuthUI: builds the Intent that asks for the sign-in screen. No screen
// is built; whoever plays it signs a user in through FirebaseAuth.signIn and answers the request.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    public static AuthUI getInstance() {
        return new AuthUI();
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled, boolean hints) {
            return this;
        }

        /**
         * Providers are ignored here; FirebaseUI offers only those listed.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN);
        }
    }

    public static class IdpConfig {

        /** A provider's config builder. */
        public static class c {
            public IdpConfig b() {
                return new IdpConfig();
            }
        }
    }
}
