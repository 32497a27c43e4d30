// Stand-in for the Facebook SDK (not available here): initialization only records the
// application id and reports completion at once; nothing is contacted.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public interface InitializeCallback {
        void onInitialized();
    }

    private static volatile String applicationId;

    private FacebookSdk() {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    /** Nothing to set up: calls the callback, if any, at once on the calling thread. */
    public static void sdkInitialize(Context context, InitializeCallback callback) {
        if (callback != null) {
            callback.onInitialized();
        }
    }
}
