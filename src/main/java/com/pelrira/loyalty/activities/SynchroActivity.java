/*
 * Shows progress while a background thread synchronises the current user's data, then moves on to
 * the next screen. SyncThread runs the sync and reloads the user. MyReceiver is registered for
 * five local broadcast actions only between onResume and onPause. It updates the table label and
 * progress bars, and on "dataSyncFinished" it opens either the loyalty tabs or the old-card screen
 * and finishes. The user field is shared: the thread replaces it after the sync, and the receiver
 * reads it when choosing the next screen.
 */
package com.pelrira.loyalty.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.models.LoyaltyCardModel;
import com.pelrira.loyalty.models.SynchroModel;
import com.pelrira.loyalty.models.UserModel;

import java.util.ArrayList;

public class SynchroActivity extends AppCompatActivity {
    private MyReceiver receiver;
    private TextView tableTextView;
    private ProgressBar genericProgress;
    private ProgressBar clinicProgress;

    //others
    private UserEntry user;
    /**
     * Kept so onResume can tell whether a sync is still running.
     */
    private SyncThread syncThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchro);

        //get widgets
        tableTextView = findViewById(R.id.tableName);
        genericProgress = findViewById(R.id.progressBar);
        clinicProgress = findViewById(R.id.clinicProgressBar);
        clinicProgress.setVisibility(View.INVISIBLE);

        // The user arrives as a serializable "CURRENT_USER" extra and must be present, since its
        // id is used on the next line.
        user = (UserEntry) getIntent().getSerializableExtra("CURRENT_USER");


        //crashlytics :
        FirebaseCrashlytics.getInstance().setUserId(user.user_id);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(receiver == null)
        {
            // A new receiver is made after each pause, because onPause drops the reference.
            receiver = new MyReceiver();
        }

        // One receiver is registered under five filters; the single unregisterReceiver call in
        // onPause removes all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("updateSyncUI"));
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("dataSyncFinished"));
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("syncClinicStarted"));
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("newClinicSyncInfo"));
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("syncClinicStopped"));

        // A sync still running goes on; one that ended while paused, unheard, runs again.
        if (syncThread == null || !syncThread.isAlive()) {
            syncThread = new SyncThread();
            syncThread.start();
        }
    }

    @Override
    protected void onPause() {
        // Because the receiver is unregistered here, broadcasts sent while the screen is hidden
        // are not delivered to it.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver((receiver));
        receiver = null;
        super.onPause();
    }

    private Context getContext() {
        return this;
    }

    /**
     * Local broadcasts arrive on the main thread, so the widgets are updated directly. Each action
     * string matches only one of the checks below.
     */
    public class MyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("updateSyncUI"))
            {
                String s = intent.getStringExtra("table");
                tableTextView.setText(s);
            }
            if(intent.getAction().equals("dataSyncFinished"))
            {
                boolean askedForCard = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ASKED_FOR_CARD_" + user.username, false);
                ArrayList<LoyaltyCard> cards = LoyaltyCardModel.getLoyaltyCardsForUser(user.user_id);
                boolean hasCards = cards != null && cards.size() > 0;

                // The old-card screen is skipped when any one of three things holds: the user was
                // already asked (a preference keyed by username), has uploaded a paper card (a
                // non-zero flag), or has at least one card stored locally.
                if(askedForCard || Integer.parseInt(user.has_uploaded_paper_card) != 0 || hasCards)
                {
                    Intent startIntent = new Intent(getContext(), LoyaltyTabActivity.class);
                    startIntent.putExtra("USER", user);
                    startActivity(startIntent);
                }
                else
                {
                    Intent startIntent = new Intent(getContext(), OldCardActivity.class);
                    startIntent.putExtra("USER", user);
                    startActivity(startIntent);
                }
                // Done: coming back from the next screen must not sync and open it again.
                finish();
            }

            if(intent.getAction().equals("syncClinicStarted"))
            {
                int dataSize = intent.getIntExtra("DATA_SIZE", 0);
                // A size of zero leaves the generic bar showing. For example, a size of 200 sets
                // the clinic bar's maximum to 200, so 50 inserted fills a quarter of it.
                if(dataSize > 0)
                {
                    genericProgress.setVisibility(View.INVISIBLE);
                    clinicProgress.setVisibility(View.VISIBLE);
                    clinicProgress.setMax(dataSize);
                    clinicProgress.setProgress(0);
                }
            }

            if(intent.getAction().equals("newClinicSyncInfo"))
            {
                int dataInserted = intent.getIntExtra("DATA_INSERTED", 0);
                // The extra is the running total inserted, not an increment, so the progress is
                // set rather than added to.
                clinicProgress.setProgress(dataInserted);

            }
            if(intent.getAction().equals("syncClinicStopped"))
            {
                int dataSize = intent.getIntExtra("DATA_SIZE", 0);
                // This uses the same zero check as on start, so the bars are swapped back only
                // when they were swapped.
                if(dataSize > 0)
                {
                    genericProgress.setVisibility(View.VISIBLE);
                    clinicProgress.setVisibility(View.INVISIBLE);
                    clinicProgress.setProgress(0);
                }
            }
        }
    }

    public class SyncThread extends Thread {
        @Override
        public void run() {
            SynchroModel sync = new SynchroModel();
            // Runs the whole synchronisation on this thread, off the main thread.
            sync.sync(getContext(), user);

            // reload the user from the local database
            String pwd = user.decoded_password; // do not forget to restore the decoded password
            // Replaces the shared user object with the stored copy, so the decoded password from
            // the old object has to be carried across by hand.
            user = UserModel.getLocalUserFromId(user.user_id);
            user.decoded_password = pwd;
        }
    }
}
