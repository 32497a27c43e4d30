package com.pelrira.loyalty.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrira.loyalty.R;

/**
 * First step of the registration: asks whether the user has a referral code. Yes leads to the
 * code screen, no straight to the registration form without referrer.
 */
public class RefQuestionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ref_question);

        Button yesButton = findViewById(R.id.yesButton);
        Button noButton = findViewById(R.id.noButton);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RefQuestionActivity.this, RefCodeActivity.class));
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RefQuestionActivity.this, RegisterActivity.class);
                intent.putExtra("REF_ID", 0L);
                startActivity(intent);
            }
        });
    }
}
