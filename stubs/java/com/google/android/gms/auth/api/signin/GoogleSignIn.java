// Stand-in for Google Sign-In (not available here): the account is read from the stand-in sign-in
// screen's result Intent extras and the last signed-in one is kept in memory.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.stand_in.SIGN_IN";

    /** Extra of the sign-in Intent: whether the e-mail was requested (boolean). */
    public static final String EXTRA_REQUEST_EMAIL = "request_email";

    /** Extras of the result Intent: the signed-in account. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_GIVEN_NAME = "given_name";
    public static final String EXTRA_FAMILY_NAME = "family_name";

    /** Status codes of the ApiException of a failed sign-in. */
    public static final int STATUS_SIGN_IN_FAILED = 12500;
    public static final int STATUS_SIGN_IN_CANCELLED = 12501;

    private static volatile GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    /**
     * Reads the account from the result Intent; it becomes the last signed-in account. No Intent
     * gives a failed Task (cancelled), an Intent without an id a failed Task (failed).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.forException(new ApiException(STATUS_SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        String id = data.getStringExtra(EXTRA_ID);
        if (id == null || id.isEmpty()) {
            return Task.forException(new ApiException(STATUS_SIGN_IN_FAILED, "Sign-in failed: no account in the result"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id,
                data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_GIVEN_NAME),
                data.getStringExtra(EXTRA_FAMILY_NAME));
        lastSignedInAccount = account;
        return Task.forResult(account);
    }

    static void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }
}
