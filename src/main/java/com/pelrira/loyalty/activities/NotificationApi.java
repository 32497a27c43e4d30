/*
 * Static factories for Notification.Builder and NotificationChannel; both constructors need API
 * 26, so callers must check the SDK level first.
 */
package com.pelrira.loyalty.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class NotificationApi {

    public static Notification.Builder newBuilder(Context c, String id){
        return new Notification.Builder(c, id);
    }

    public static NotificationChannel newChannel(String id, CharSequence channelName, int channelImportance){
        return new NotificationChannel(id, channelName, channelImportance);
    }
}
