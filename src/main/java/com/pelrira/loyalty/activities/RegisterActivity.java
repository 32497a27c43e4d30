/*
 * Collects the details for a new account, validates them on a background thread, creates the
 * account through UserModel.syncNewUser and, on success, stores the username and opens the login
 * screen. The birth date comes from MyDatePicker as a local "NEW_DATE_AVAILABLE" broadcast, which
 * is received only while the activity is resumed. The referrer id arrives as the REF_ID extra and
 * is stored on the user as god_user_id. The next button stays disabled while an attempt runs; each
 * validation or server failure re-enables it on the UI thread, and the success path leaves it
 * disabled.
 */
package com.pelrira.loyalty.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.adapters.CountryListAdapter;
import com.pelrira.loyalty.classes.AppCountryCode;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.custom_views.MyDatePicker;
import com.pelrira.loyalty.miscellaneous.Constants;
import com.pelrira.loyalty.miscellaneous.DateUtils;
import com.pelrira.loyalty.miscellaneous.DisplayMessage;
import com.pelrira.loyalty.miscellaneous.StringUtils;
import com.pelrira.loyalty.models.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RegisterActivity extends AppCompatActivity {
    private EditText  firstNameField;
    private EditText  lastNameField;
    private EditText  usernameField;
    private EditText  passwordField;
    private EditText  confirmPasswordField;
    private EditText  birthDateField;
    private CheckBox  emailsOptinCheckbox;
    private Spinner   countryChoice;
    private TextView  displayPrivacyPolicyButton;
    private Button    backButton;
    private Button    nextButton;
    private MyDatePicker  datePicker;
    /**
     * Epoch value of the chosen birth date; 0 until the picker reports one, and it is stored as
     * "0" if the user never picks a date.
     */
    private long          birthDate;
    /**
     * Referrer id from the REF_ID extra; it is 0 when the activity was started without one.
     */
    private long          refId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        // Init fields
        birthDate = 0;

        // Get data from intent
        refId = getIntent().getLongExtra("REF_ID", 0);

        // Get UI handles
        firstNameField         = findViewById(R.id.firstNameField);
        lastNameField          = findViewById(R.id.lastNameField);
        usernameField          = findViewById(R.id.usernameField);
        passwordField          = findViewById(R.id.passwordField);
        confirmPasswordField   = findViewById(R.id.confirmPasswordField);
        birthDateField         = findViewById(R.id.birthdateField);
        emailsOptinCheckbox    = findViewById(R.id.acceptEmailsCheckbox);
        // Starts unchecked, so mail opt-in needs an explicit tick.
        emailsOptinCheckbox.setChecked(false);
        countryChoice          = findViewById(R.id.spinner);
        // Each item is a HashMap that is read later under the keys "COUNTRY_ID" and "ID".
        ArrayList<HashMap> countryArray = AppCountryCode.getAvailableCountryNames();
        CountryListAdapter adapter = new CountryListAdapter(RegisterActivity.this, countryArray);
        countryChoice.setAdapter(adapter);

        // Configure date picker
        birthDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Focus opens the picker instead of typing; clearing focus right away lets the
                // next tap focus the field again and reopen it.
                if (v.equals(birthDateField) && hasFocus) {
                    // The picker is seeded with the current birthDate, so it reopens on the date
                    // already chosen (0 at first).
                    datePicker = new MyDatePicker(getContext(), birthDate);
                    datePicker.show();
                    birthDateField.clearFocus();
                }
            }
        });

        // Configure back button
        backButton  = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Configure next button
        nextButton  = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CreateUserThread createUserThread;

               // Try creating user
                createUserThread = new CreateUserThread();
                // Each click starts a separate thread; disabling the button below keeps a second
                // attempt from running at the same time.
                createUserThread.start();

                // Prevent other clicks
                nextButton.setEnabled(false);
            }
        });

        // Configure privacy policy
        displayPrivacyPolicyButton = findViewById(R.id.labelPrivacyPolicy);
        displayPrivacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getContext(), AgreementActivity.class);
                intent.putExtra("displayCGU", false);     // Display privacy policy only
                startActivity(intent);
            }
        });
        // OR-ing the underline flag keeps the view's existing paint flags.
        displayPrivacyPolicyButton.setPaintFlags(displayPrivacyPolicyButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (receiver == null) {
            receiver = new RegisterActivity.MyReceiver();
        }
        // Listens for the date chosen in MyDatePicker; a date chosen while this activity is paused
        // is not received.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("NEW_DATE_AVAILABLE"));
    }

    @Override
    protected void onPause()
    {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            // Dropping the reference makes onResume build a new receiver each time.
            receiver = null;
        }
        super.onPause();
    }

    private Context getContext()
    {
        return this;
    }

    private RegisterActivity.MyReceiver receiver;
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction() == "NEW_DATE_AVAILABLE") {
                // Display new date
                birthDate = intent.getExtras().getLong("NEW_DATE");
                birthDateField.setText(DateUtils.convertEpochToString(birthDate, true, false));
            }
        }
    }

    public class CreateUserThread extends Thread
    {
        @Override
        public void run()
        {
            checkDataAndCreateUser();
        }

        /**
         * Checks run in a fixed order (first name, last name, email, password, confirmation); the
         * first failure shows its message, re-enables next and returns, so only one error appears
         * at a time.
         */
        private void checkDataAndCreateUser()
        {
            UserEntry user;
            long      current;
            String    syncResult;

            // Verify mandatory fields
            if (firstNameField.getText().toString().trim().equals("")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        DisplayMessage.displayError(getContext(), getContext().getString(R.string.missing_first_name));
                        nextButton.setEnabled(true);
                    }
                });
                return;
            }
            if (lastNameField.getText().toString().trim().equals("")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        DisplayMessage.displayError(getContext(), getContext().getString(R.string.missing_last_name));
                        nextButton.setEnabled(true);
                    }
                });
                return;
            }
            if (!StringUtils.isValidEmail(usernameField.getText().toString().trim())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        DisplayMessage.displayError(getContext(), getContext().getString(R.string.missing_username));
                        nextButton.setEnabled(true);
                    }
                });
                return;
            }
            if (!StringUtils.isValidPassword(passwordField.getText().toString().trim())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        DisplayMessage.displayError(getContext(), getContext().getString(R.string.missing_password));
                        nextButton.setEnabled(true);
                    }
                });
                return;
            }
            // The raw texts are compared, while the stored password is trimmed below: " abc"
            // matches " abc" but is saved as "abc".
            if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        DisplayMessage.displayError(getContext(), getContext().getString(R.string.wrong_password_confirm));
                        nextButton.setEnabled(true);
                    }
                });
                return;
            }

            // Create user object
            user = new UserEntry();
            current = System.currentTimeMillis();
            // Locale.ROOT keeps the digits ASCII whatever the device locale, giving ids such as
            // "TEMP_123".
            user.user_id = String.format(Locale.ROOT, "TEMP_%d", current);
            user.role_id = Constants.ROLE_PET_OWNER;
            user.country_id = (String)((HashMap)countryChoice.getSelectedItem()).get("COUNTRY_ID");
            user.username = usernameField.getText().toString().trim();
            // The email address is the username.
            user.email_address = user.username;
            user.password = passwordField.getText().toString().trim();
            user.first_name = firstNameField.getText().toString().trim();
            user.last_name = lastNameField.getText().toString().trim();
            user.birth_date = "" + birthDate;
            user.referral_code = "";
            // The referrer id is stored as text, "0" when registration did not come through a
            // referral code.
            user.god_user_id = "" + refId;
            user.ref_points_earned = "0";
            user.has_uploaded_paper_card = "0";
            // Creation and modification times share one reading, so a new user starts with equal
            // values.
            user.created_on = String.valueOf(current);
            user.modified_on = String.valueOf(current);

            if (emailsOptinCheckbox.isChecked()) {
                user.emails_optin = "1";
            } else {
                user.emails_optin = "0";
            }

            // Create user
            syncResult = UserModel.syncNewUser(user, (String)((HashMap)countryChoice.getSelectedItem()).get("ID"));
            // Null or empty means no usable reply and "-3" means the email is taken; any other
            // result is treated as success.
            if ((syncResult == null) || (syncResult.equals(""))) {
                // Could not create user Error
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        DisplayMessage.displayError(getContext(), getContext().getString(R.string.connection_error));
                        nextButton.setEnabled(true);
                    }
                });
            } else if (syncResult.equals("-3")) {
                // Username already used error
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        DisplayMessage.displayError(getContext(), getContext().getString(R.string.email_already_used));
                        nextButton.setEnabled(true);
                    }
                });
            } else {
                // User could be successfully created
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        SharedPreferences    defaultSharedPreferences;
                        SharedPreferences.Editor prefsEditor;
                        Intent                   intent;

                        // Update app preferences with the username; the password is not kept
                        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        prefsEditor = defaultSharedPreferences.edit();
                        prefsEditor.putString("USERNAME", usernameField.getText().toString().trim());
                        // Only the username is kept; the stored password is blanked and
                        // remember-me and auto-login are switched off.
                        prefsEditor.putString("PASSWORD", "");
                        prefsEditor.putBoolean("REMEMBER_ME", false);
                        prefsEditor.putBoolean("AUTO_LOGIN", false);
                        prefsEditor.putBoolean("INIT_DONE", true);
                        // commit writes synchronously before LoginActivity starts, so the login
                        // screen reads the updated preferences.
                        prefsEditor.commit();

                        // Launch login activity
                        intent = new Intent(getContext(), LoginActivity.class);
                        // This activity is not finished, so it stays on the back stack behind the
                        // login screen.
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
