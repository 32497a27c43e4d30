// Stand-in for Google Sign-In (not available here): gives the Intent of a stand-in sign-in screen
// (GoogleSignIn.ACTION_SIGN_IN) and signs out by forgetting the last account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.isEmailRequested());
        return intent;
    }

    public void signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
    }
}
