// Stand-in for the Facebook SDK (not available here): a token holding the identity returned by
// the stand-in sign-in screen, kept in memory only (no token before a sign-in; logOut clears it).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

public final class AccessToken {

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    /** Lifetime given to a token by a sign-in or a refresh. */
    public static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final String email;
    private final String firstName;
    private final String lastName;
    private final Date expires;

    public AccessToken(String token, String userId, String email, String firstName, String lastName, Date expires) {
        this.token = token;
        this.userId = userId;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /**
     * Renews the current token (same identity, new lifetime) and reports it on the main looper;
     * fails there if nobody is signed in.
     */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        final AccessToken current = currentAccessToken;
        final AccessToken renewed = current == null ? null : newToken(current.userId, current.email, current.firstName, current.lastName);
        if (renewed != null) {
            currentAccessToken = renewed;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (renewed == null) {
                    callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
                } else {
                    callback.OnTokenRefreshed(renewed);
                }
            }
        });
    }

    static AccessToken newToken(String userId, String email, String firstName, String lastName) {
        long now = System.currentTimeMillis();
        return new AccessToken("stand-in-token-" + userId + "-" + now, userId, email, firstName, lastName, new Date(now + LIFETIME_MILLIS));
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }

    String getEmail() {
        return email;
    }

    String getFirstName() {
        return firstName;
    }

    String getLastName() {
        return lastName;
    }
}
