package com.pelrira.loyalty.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.miscellaneous.Constants;
import com.pelrira.loyalty.miscellaneous.DBManager;

import java.util.Objects;

/**
 * Entry screen that sets up the local database. It opens login when setup was already done,
 * otherwise it offers login and registration.
 */
public class FirstActivity extends AppCompatActivity {

    private Button loginButton;
    private Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        // Init local database
        DBManager.initDB(this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key reads as false, so a fresh install stays on this screen.
        boolean initDone = sp.getBoolean("INIT_DONE", false);

        if (initDone) { // If initialisation is done, launch login activity
            Intent intent = new Intent(this, LoginActivity.class);
            // This activity is not finished, so going back from login returns here.
            startActivity(intent);
        }

        loginButton = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), LoginActivity.class));
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration starts with the reference question screen.
                Intent intent = new Intent(getContext(), RefQuestionActivity.class);
                startActivity(intent);
            }
        });
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = "Acme";
            String channelDescription = "Manage reminders for you Acme layalty program";
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            // On API 26+, notifications must be posted with this same channel id.
            NotificationChannel channel = NotificationApi.newChannel(Constants.NOTIFICATION_CHANNEL_ID, channelName, channelImportance);
            channel.setDescription(channelDescription);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Throws NullPointerException right away if the service is unavailable.
            Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
        }
    }

    private Context getContext() {
        return this;
    }
}
