package com.pelrira.loyalty.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.UserEntry;

/**
 * Shown once after the sync to a user with no loyalty card. It records that the user was asked
 * (ASKED_FOR_CARD_<username>, read by SynchroActivity) and goes on to the tabs.
 */
public class OldCardActivity extends AppCompatActivity {

    private UserEntry user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_card);

        user = (UserEntry) getIntent().getSerializableExtra("USER");

        Button continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(OldCardActivity.this).edit()
                        .putBoolean("ASKED_FOR_CARD_" + user.username, true).apply();

                Intent intent = new Intent(OldCardActivity.this, LoyaltyTabActivity.class);
                intent.putExtra("USER", user);
                startActivity(intent);
                finish();
            }
        });
    }
}
