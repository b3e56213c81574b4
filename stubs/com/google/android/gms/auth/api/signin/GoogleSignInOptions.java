// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Google Sign-In), which no
// registry here serves. Written from the app's callers; the stand-in sign-in answers with the whole
// account whatever is requested.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        /**
         * Ignores the client id; the library would then ask for an ID token for it.
         */
        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
