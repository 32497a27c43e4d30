// Stand-in for Google Sign-In (not available here): sign-in options; only whether the e-mail is
// requested is kept.
package com.google.android.gms.auth.api.signin;

/**
 * Keeps only the e-mail flag, whereas Google Sign-In options also hold scopes and ID-token
 * requests.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    private final boolean emailRequested;

    private GoogleSignInOptions(boolean emailRequested) {
        this.emailRequested = emailRequested;
    }

    boolean isEmailRequested() {
        return emailRequested;
    }

    public static final class Builder {

        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            this.emailRequested = options.emailRequested;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(emailRequested);
        }
    }
}
