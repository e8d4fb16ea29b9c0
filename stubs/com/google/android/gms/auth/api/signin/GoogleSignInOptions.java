// Stand-in for Google sign-in's GoogleSignInOptions (sign-in is not rebuilt here): what is asked for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestId() {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        /**
         * Returns empty options, unlike the real builder, which keeps every requested item.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
