package com.pelrira.loyalty.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.adapters.ScanHistoryAdapter;
import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.Scan;
import com.pelrira.loyalty.models.ScanModel;

import java.util.ArrayList;

/**
 * Lists the scans of one loyalty card. The data arrives by local broadcast after asking ScanModel.
 */
public class HistoryActivity extends AppCompatActivity {

    private ListView scanListView;
    private ImageView closeButton;

    private LoyaltyCard loyaltyCard;             // Selected loyalty card

    private ArrayList<Scan> data;

    //broadcast receiver
    private MyReceiver receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // Intent from the calling activity
        Intent intent = getIntent();

        // Get selected loyalty card object
        loyaltyCard = (LoyaltyCard) intent.getSerializableExtra("LOYALTY_CARD");

        // List View
        scanListView = findViewById(R.id.scanListView);

        // Start with an empty list until the data arrives
        scanListView.setAdapter(new ScanHistoryAdapter(this, new ArrayList<>()));

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The list stays empty until the "ScanDataReady" broadcast arrives.
        askForUpdate();
    }

    /**
     * Registers the receiver before asking ScanModel, so the reply is never sent while nobody is
     * listening.
     */
    private void askForUpdate() {

        // The null check keeps the receiver from being registered twice.
        if (receiver == null) {
            // intent filter
            IntentFilter filter = new IntentFilter("ScanDataReady");

            // instantiate the broadcast receiver (see below)
            receiver = new MyReceiver();

            // register the receiver listening to the above filter
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }

        // ask the model for the scan data
        new ScanModel().askForUpdate(this, loyaltyCard);
    }

    /**
     * Replaces the adapter's list with the received one and redraws. The adapter and the data
     * field then share that list.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter matches only this action, so the action is never null here.
            if (intent.getAction().equals("ScanDataReady")) {
                // get objects from message
                data = (ArrayList<Scan>) intent.getSerializableExtra("data");
                if (data == null) data = new ArrayList<>(); // empty array if data is null
                // update
                ((ScanHistoryAdapter)scanListView.getAdapter()).data = data;
                ((ScanHistoryAdapter)scanListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    // a pause dropped the receiver, and with it any reply that came meanwhile: ask again
    @Override
    public void onResume(){
        super.onResume();
        if (receiver == null) {
            askForUpdate();
        }
    }

    // make sure to unregister the receiver when activity is paused
    @Override
    public void onPause(){
        // Unregistered on pause so no broadcast updates the list while it is hidden. Setting it to
        // null lets askForUpdate register again.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onPause();
    }
}
