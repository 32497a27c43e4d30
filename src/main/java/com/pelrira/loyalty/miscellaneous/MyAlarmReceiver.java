/*
 * Posts a low-supply warning notification whenever the broadcast arrives. Below Android 8.0 it
 * builds the notification without a channel and posts it with id 100. From 8.0 on, it first
 * registers a high-importance vibrating channel under Constants.NOTIFICATION_CHANNEL_ID and then
 * posts with id 0.
 */
package com.pelrira.loyalty.miscellaneous;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.pelrira.loyalty.R;

public class MyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Notification channels exist only from API 26, so older devices use the channel-less
        // NotificationCompat builder.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("Acme loyalty program");
            builder.setContentText("It seems that you will shorlty run out of Flexadin. You should consider buying some more.");
            // Tapping the notification dismisses it.
            builder.setAutoCancel(true);

            // A fixed id makes a repeated alarm replace the shown notification instead of adding
            // another.
            notificationManager.notify(100, builder.build());
        } else {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            NotificationChannel notificationChannel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, "Acme", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Manage reminders for you Acme layalty program");
            notificationChannel.enableVibration(true);
            // Vibration timings in milliseconds, alternating wait and vibrate, starting with a 100
            // ms wait.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // Creating a channel that already exists only updates its name and description, so
            // each broadcast can call this without making a duplicate.
            notificationManager.createNotificationChannel(notificationChannel);

            // Bepalen uitzicht notif
            Notification.Builder notificationBuilder = new Notification.Builder(context, Constants.NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setContentTitle("Acme loyalty program");
            notificationBuilder.setContentText("It seems that you will shorlty run out of Flexadin. You should consider buying some more.");
            notificationBuilder.setAutoCancel(true);

            // Ontvangen notifcatie op toestel
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
