/*
 * Lets the user enter or confirm a referral code, checks it against the server off the UI thread,
 * and opens registration with the matching referrer id when the check succeeds. The next button
 * hands the field text to a CheckThread. The thread reduces the code to a positive id or to an
 * error code (-1 for a blank code, -2 for an unknown one) and posts it as a local "CHECK_REF_CODE"
 * broadcast. MyReceiver is registered in onResume and unregistered in onPause, so it handles only
 * results that arrive while the activity is resumed. It either starts RegisterActivity with REF_ID
 * or shows the error message that matches the code.
 */
package com.pelrira.loyalty.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.miscellaneous.DisplayMessage;
import com.pelrira.loyalty.miscellaneous.HttpRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RefCodeActivity extends AppCompatActivity {
    /**
     * Value of the REF_CODE extra; it is null when the caller passed none, and the field then
     * keeps its layout text.
     */
    private String  referralCode;
    private Button  backButton;
    private Button  nextButton;
    private EditText refCodeField;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ref_code);

        // Get ref code from previous activity
        referralCode = getIntent().getStringExtra("REF_CODE");

        // Get UI handles
        backButton  = findViewById(R.id.backButton);
        nextButton  = findViewById(R.id.nextButton);
        refCodeField = findViewById(R.id.refCodeField);

        // Populate ref code if valid
        if (referralCode != null) {
            refCodeField.setText(referralCode);
        }

        // Configure back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Configure next button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CheckThread checkThread;

                // Check if ref code is valid
                checkThread = new CheckThread(refCodeField.getText().toString());
                checkThread.start();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (receiver == null) {
            receiver = new MyReceiver();
        }
        // The same receiver instance is reused across pause/resume cycles, because onPause
        // unregisters it but keeps the reference.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("CHECK_REF_CODE"));
    }

    @Override
    protected void onPause()
    {
        if (receiver != null) {
            // While paused, a CheckThread that is still running broadcasts to no registered
            // receiver, so its result is dropped.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
        super.onPause();
    }

    /**
     * Returns the activity itself, so the listeners, the receiver and the thread can reach it
     * without the outer-class this syntax.
     */
    private Context getContext()
    {
        return this;
    }

    private MyReceiver receiver;
    /**
     * LocalBroadcastManager delivers broadcasts on the main thread, so onReceive may start
     * activities and show dialogs directly.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction() == "CHECK_REF_CODE") {
                long    refId;

                // Retrieve ref ID if present
                refId = intent.getExtras().getLong("REF_ID");

                // A positive value is the id of the single server record matching the code, e.g.
                // 42, which RegisterActivity receives as REF_ID 42.
                if (refId > 0) {
                    // Display user data creation activity
                    Intent registerIntent = new Intent(getContext(), RegisterActivity.class);
                    registerIntent.putExtra("REF_ID", refId);
                    startActivity(registerIntent);
                } else {
                    // Only the two codes produced by checkReferralCode are handled; the cast is
                    // lossless for these small negatives.
                    switch ((int)refId) {
                        case -1:
                            DisplayMessage.displayError(getContext(), getString(R.string.ref_error_1));
                            break;
                        case -2:
                            DisplayMessage.displayError(getContext(), getString(R.string.ref_error_2));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs the referral check in the background and reports the outcome to the activity only
     * through the local broadcast.
     */
    public class CheckThread extends Thread
    {
        private String refCode;

        public CheckThread(String referralCode)
        {
            super();

            refCode = referralCode;
        }

        @Override
        public void run()
        {
            long          refId;
            Intent        broadcastIntent;

            // Check referral code (if any)
            refId = checkReferralCode(getContext());

            // Prepare broadcast intent
            broadcastIntent = new Intent("CHECK_REF_CODE");
            broadcastIntent.putExtra("REF_ID", refId);

            // Send broadcast
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
        }

        /**
         * Maps the code to an outcome: "   " trims to empty and gives -1, and "ABC" with no server
         * match yields 0 from getRefCodeId, which becomes -2.
         */
        private long checkReferralCode(Context ctx)
        {
            long    refId = 0;

            if (refCode.trim().equals("")) {
                // ref code is empty
                refId = -1;
            } else {
                refId = getRefCodeId(refCode);
                if (refId <= 0) {
                    // ref code is not valid
                    refId = -2;
                }
            }
            return refId;
        }

        private long getRefCodeId(String refCode)
        {
            long        refId = 0;
            JSONObject  jsonObject;
            JSONArray   resultArray;
            String      id;
            String      encodedRefCode;

            // Encode ref code before adding it to the query string
            try {
                // Encoding keeps spaces and symbols from breaking the query, e.g. "A B&C" becomes
                // "A+B%26C"; UTF-8 is always supported, so the raw code is only a fallback.
                encodedRefCode = URLEncoder.encode(refCode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encodedRefCode = refCode;
            }

            // If this returns null, getJSONArray throws, the catch below swallows it, and refId
            // stays 0, which the caller reports as -2.
            jsonObject = HttpRequestHelper.executeGET("https://api.example/register.php?checkRefCode=" + encodedRefCode);
            try {
                resultArray = jsonObject.getJSONArray("records");
                // Exactly one record is required; zero or several matches leave refId at 0.
                if (resultArray != null && resultArray.length() == 1) {
                    // String.valueOf accepts the id whether the JSON holds it as a number or as a
                    // string; a non-numeric id makes Long.valueOf throw, which also leaves 0.
                    id = String.valueOf(((JSONObject) resultArray.get(0)).get("id"));
                    ((JSONObject) resultArray.get(0)).remove("id");
                    refId = Long.valueOf(id);
                }
            } catch (Exception e) {
            }
            return refId;
        }
    }
}
