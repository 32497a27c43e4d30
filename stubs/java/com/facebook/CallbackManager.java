// Stand-in for the Facebook SDK (not available here): reads the stand-in sign-in screen's result
// Intent (see LoginManager) and reports it to the registered FacebookCallback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    /** Called by LoginManager.registerCallback; replaces any earlier sign-in callback. */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /**
     * Handles the sign-in screen's result: RESULT_OK with an id sets the current token and calls
     * onSuccess, RESULT_CANCELED calls onCancel, anything else calls onError. Returns false for
     * other request codes.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.LOGIN_REQUEST_CODE) {
            return false;
        }
        FacebookCallback<LoginResult> callback = loginCallback;
        if (resultCode == Activity.RESULT_CANCELED) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        String id = data == null ? null : data.getStringExtra(LoginManager.EXTRA_ID);
        if (resultCode != Activity.RESULT_OK || id == null || id.isEmpty()) {
            if (callback != null) {
                callback.onError(new FacebookException("Sign-in failed: no user id in the result"));
            }
            return true;
        }
        AccessToken token = AccessToken.newToken(id,
                data.getStringExtra(LoginManager.EXTRA_EMAIL),
                data.getStringExtra(LoginManager.EXTRA_FIRST_NAME),
                data.getStringExtra(LoginManager.EXTRA_LAST_NAME));
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
