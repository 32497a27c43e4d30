/*
 * Shows the user's loyalty cards in a list that starts empty and is filled from a local broadcast.
 * onCreate reads the USER and COMES_FROM_SCAN extras, installs an empty adapter, and asks
 * LoyaltyCardModel for the cards. The answer arrives as the action "LoyaltyCardDataReady" with the
 * list under "data". The receiver lives only between askForUpdate and the next onPause, and
 * onResume asks again after a pause.
 */
package com.pelrira.loyalty.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.adapters.LoyaltyCardAdapter;
import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.models.LoyaltyCardModel;

import java.util.ArrayList;

public class LoyaltyCardActivity extends AppCompatActivity {

    /*************
     * Variables *
     *************/
    private UserEntry user;
    private boolean comesFromScan;
    private ArrayList<LoyaltyCard> fullData;

    /**************
     * Components *
     **************/
    private ImageView closeButton;
    private ListView cardListView;
    private TextView noCardLabel;

    /************
     * RECEIVER *
     ************/
    private MyReceiver receiver;

    /********
     * Main *
     ********/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loyalty_card);

        /*************
         * Variables *
         *************/
        user = (UserEntry) getIntent().getSerializableExtra("USER");
        // A missing extra counts as not coming from a scan.
        comesFromScan = getIntent().getBooleanExtra("COMES_FROM_SCAN", false);

    /**************
     * Components *
     **************/
        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cardListView = findViewById(R.id.loyaltyListView);
        // The list shows nothing until the first broadcast replaces the adapter's data.
        LoyaltyCardAdapter adapter = new LoyaltyCardAdapter(LoyaltyCardActivity.this, new ArrayList<LoyaltyCard>(), user);
        cardListView.setAdapter(adapter);

        noCardLabel = findViewById(R.id.noCardsLabel);

        askForUpdate();
    }

    @Override
    public void onBackPressed() {
        // Opened from a scan, back goes to the loyalty tab screen with the same user instead of
        // the previous screen; either way this activity finishes.
        if(comesFromScan) {
            Intent startLoyaltyTabActivity = new Intent(getContext(), LoyaltyTabActivity.class);
            startLoyaltyTabActivity.putExtra("USER", user);
            startActivity(startLoyaltyTabActivity);
            finish();
        }
        else {
            finish();
        }
    }

    /*********
     * UPDATE *
     *********/

    public void askForUpdate() {
        // Registering only when no receiver exists keeps a single registration, while each call
        // still sends a new request.
        if(receiver==null)
        {
            receiver = new MyReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("LoyaltyCardDataReady"));
        }
        new LoyaltyCardModel().askForUpdate(LoyaltyCardActivity.this, user);
    }

    /************
     * RECEIVER *
     ************/
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter matches only this action, so the check simply repeats it.
            if(intent.getAction().equals("LoyaltyCardDataReady")) {
                fullData = (ArrayList<LoyaltyCard>) intent.getSerializableExtra("data");

                // A missing "data" extra is treated as an empty list, so the no-cards label is
                // shown.
                if (fullData == null) {
                    fullData = new ArrayList<LoyaltyCard>();
                }
                // For example, a list of 0 cards shows the label, and 1 or more hides it.
                if (fullData.size() < 1) {
                    noCardLabel.setVisibility(View.VISIBLE);
                } else {
                    noCardLabel.setVisibility(View.GONE);
                }
                ((LoyaltyCardAdapter) cardListView.getAdapter()).data = fullData;
                ((LoyaltyCardAdapter) cardListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A pause dropped the receiver, and with it any answer that came meanwhile: ask again.
        if (receiver==null)
        {
            // Right after onCreate the receiver already exists, so the first resume sends no
            // second request; only a resume that follows onPause reaches here.
            askForUpdate();
        }
    }

    @Override
    public void onPause()
    {
        if (receiver!=null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            // Clearing the field is what lets onResume and askForUpdate see that registration is
            // needed again.
            receiver = null;
        }
        super.onPause();
    }

    /*********
     * UTILS *
     *********/

    private Context getContext() {
        return this;
    }
}
