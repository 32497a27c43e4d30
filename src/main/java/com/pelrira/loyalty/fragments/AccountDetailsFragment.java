/*
 * Shows the signed-in user's profile for editing and handles saving, logging out and deleting the
 * account. The form is filled from the host activity's current user. Edits go into a copy,
 * modifiedUser, which save() validates, stores locally and then sends to the server on a
 * background thread; the user is replaced only if that remote call succeeds. Accounts that come
 * from Facebook or Google have their username, password and birth date fields hidden and skip the
 * password check. A receiver, registered only while resumed, takes new birth-date values and the
 * result of an account deletion, and a successful deletion leads to logout.
 */
package com.pelrira.loyalty.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.pelrira.loyalty.R;
import com.pelrira.loyalty.activities.LoginActivity;
import com.pelrira.loyalty.activities.LoyaltyTabActivity;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.custom_views.MyDatePicker;
import com.pelrira.loyalty.miscellaneous.DateUtils;
import com.pelrira.loyalty.miscellaneous.DisplayMessage;
import com.pelrira.loyalty.miscellaneous.FacebookUtils;
import com.pelrira.loyalty.miscellaneous.GoogleUtils;
import com.pelrira.loyalty.miscellaneous.StringUtils;
import com.pelrira.loyalty.models.UserModel;

public class AccountDetailsFragment extends Fragment {
    private EditText firstName, lastName, username, password, confirmPassword, birthDate;
    private MyDatePicker datePicker;
    /**
     * Birth date as an epoch value. It is read from the user in onCreateView, replaced by each
     * NEW_DATE_AVAILABLE broadcast and written into modifiedUser on save.
     */
    private long birth;
    private Button saveButton, logoutButton, deleteAccountButton;
    private CheckBox acceptEmails;
    /**
     * Volatile because the save thread replaces it after a successful remote update while the UI
     * thread reads it for checks, logout and deletion.
     */
    private volatile UserEntry user;
    /**
     * Working copy made once per view creation. Every save overwrites its fields from the form, so
     * it is reused across saves rather than copied again.
     */
    private UserEntry modifiedUser;
    private TextView usernameLabel, passwordLabel, confirmPasswordLabel, birthdateLabel;
    private Switch offlineModeSwitch;
    /**
     * Set in onResume from the user id and read only when choosing the account type sent with a
     * delete request.
     */
    private boolean isFacebookAccount = false;
    private boolean isGoogleAccount = false;
    /**
     * Created on resume and dropped on pause, so broadcasts are handled only while the fragment is
     * in front.
     */
    private MyReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = inflater.inflate(R.layout.activity_account_details, container, false);
        firstName = root.findViewById(R.id.editTextFirstName);
        lastName = root.findViewById(R.id.editTextLastName);
        username = root.findViewById(R.id.editTextUserName);
        password = root.findViewById(R.id.editTextPassword);
        confirmPassword = root.findViewById(R.id.editTextConfirmPassword);
        birthDate = root.findViewById(R.id.editTextBirthDate);
        offlineModeSwitch = root.findViewById(R.id.offlineModeSwitch);
        // The offline warning shows only when the switch is turned on and the stored flag was off.
        // The flag is stored on every change, and commit() writes it synchronously.
        offlineModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                if (isChecked != sp.getBoolean("OFFLINE_MODE", false)) {
                    if (isChecked) {
                        new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog)
                                .setTitle(getString(R.string.information_title))
                                .setMessage(getString(R.string.offline_mode_warning))
                                .setPositiveButton(getString(R.string.ok_button), null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("OFFLINE_MODE", isChecked);
                editor.commit();
            }
        });
        // The listener is attached first, so the setChecked below calls it only if the stored flag
        // is true. isChecked then equals the stored value, so no dialog shows and the same value
        // is written back.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        offlineModeSwitch.setChecked(sp.getBoolean("OFFLINE_MODE", false));
        // The host must be a LoyaltyTabActivity, otherwise this cast throws ClassCastException.
        user = ((LoyaltyTabActivity) getActivity()).getCurrentUser();
        firstName.setText(user.first_name);
        lastName.setText(user.last_name);
        username.setText(user.username);
        username.setEnabled(false);
        // Password and confirmation start equal, so saving without touching them passes the match
        // check in save().
        password.setText(user.decoded_password);
        confirmPassword.setText(user.decoded_password);
        // birth_date is held as a string of digits; Long.valueOf throws NumberFormatException if
        // it holds anything else.
        birthDate.setText(DateUtils.convertEpochToString(Long.valueOf(user.birth_date), true, false));
        birth = Long.valueOf(user.birth_date);
        // Focusing the field opens the picker on the current birth value instead of allowing
        // typing. Clearing focus right away lets the next tap focus the field and open the picker
        // again.
        birthDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.equals(birthDate) && hasFocus) {
                    datePicker = new MyDatePicker(getContext(), birth);
                    datePicker.show();
                    birthDate.clearFocus();
                }
            }
        });
        saveButton = root.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        logoutButton = root.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutButtonClicked();
            }
        });
        deleteAccountButton = root.findViewById(R.id.deleteAccountButton);
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAccountButtonClicked();
            }
        });
        modifiedUser = user.copy();
        acceptEmails = root.findViewById(R.id.acceptEmailsCheckbox);
        // emails_optin is kept as a string; any value other than "1" shows the box unchecked.
        if(user.emails_optin.equals("1")){
            acceptEmails.setChecked(true);
        } else {
            acceptEmails.setChecked(false);
        }
        // Accounts from these providers have no username, password or birth date to edit here, so
        // those fields and their labels are hidden; the Google block below does the same.
        if (FacebookUtils.userComesFromFacebook(user.user_id)) {
            usernameLabel = root.findViewById(R.id.usernameLabel);
            usernameLabel.setVisibility(View.GONE);
            username.setVisibility(View.GONE);
            passwordLabel = root.findViewById(R.id.passwordLabel);
            passwordLabel.setVisibility(View.GONE);
            password.setVisibility(View.GONE);
            confirmPasswordLabel = root.findViewById(R.id.confirmPasswordLabel);
            confirmPasswordLabel.setVisibility(View.GONE);
            confirmPassword.setVisibility(View.GONE);
            birthdateLabel = root.findViewById(R.id.birthdateLabel);
            birthdateLabel.setVisibility(View.GONE);
            birthDate.setVisibility(View.GONE);
        }
        if (GoogleUtils.userComesFromGoogle(user.user_id)) {
            usernameLabel = root.findViewById(R.id.usernameLabel);
            usernameLabel.setVisibility(View.GONE);
            username.setVisibility(View.GONE);
            passwordLabel = root.findViewById(R.id.passwordLabel);
            passwordLabel.setVisibility(View.GONE);
            password.setVisibility(View.GONE);
            confirmPasswordLabel = root.findViewById(R.id.confirmPasswordLabel);
            confirmPasswordLabel.setVisibility(View.GONE);
            confirmPassword.setVisibility(View.GONE);
            birthdateLabel = root.findViewById(R.id.birthdateLabel);
            birthdateLabel.setVisibility(View.GONE);
            birthDate.setVisibility(View.GONE);
        }
        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Needed because onPause nulls the receiver, so a new one is made each time the fragment
        // returns.
        if (receiver == null) {
            receiver = new MyReceiver();
        }
        isFacebookAccount = FacebookUtils.userComesFromFacebook(user.user_id);
        isGoogleAccount = GoogleUtils.userComesFromGoogle(user.user_id);
        // The same receiver is registered twice, once per action; the single unregisterReceiver
        // call in onPause removes both.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("NEW_DATE_AVAILABLE"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("DELETE_ACCOUNT_RESULT"));
    }

    @Override
    public void onPause() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onPause();
    }

    /**
     * Returns false for an empty first or last name. Facebook or Google accounts return true
     * without a password check; any other account returns whatever StringUtils.isValidPassword
     * says about the decoded password. The provider test uses the field this.user, not the
     * parameter, so it goes by the account as loaded.
     */
    private boolean checkData(UserEntry user) {
        if (user.first_name.equals("")) {
            return false;
        }
        if (user.last_name.equals("")) {
            return false;
        }
        if(FacebookUtils.userComesFromFacebook(this.user.user_id) || GoogleUtils.userComesFromGoogle(this.user.user_id)) {
            // pas besoin de vérifier le mot de passe si c'est un compte Facebook ou Google
            return true;
        } else {
            if(!StringUtils.isValidPassword(user.decoded_password)){
                return false;
            }
        }
        return true;
    }

    /**
     * Order matters here. The mismatch check returns before modifiedUser is touched, then the form
     * is copied in and checkData runs on the result. Only then are the preferences, the local
     * store and the server updated.
     */
    private void save() {
        // Both fields are trimmed before comparing, so "abc " and "abc" count as equal.
        if (!password.getText().toString().trim().equals(confirmPassword.getText().toString().trim())) {
            DisplayMessage.displayError(getContext(), getString(R.string.wrong_password_confirm));
            return;
        }
        modifiedUser.first_name = firstName.getText().toString().trim();
        modifiedUser.last_name = lastName.getText().toString().trim();
        // For Facebook and Google accounts, password and birth date keep the values copied from
        // the original user, since those fields are hidden.
        if(!FacebookUtils.userComesFromFacebook(this.user.user_id) && !GoogleUtils.userComesFromGoogle(this.user.user_id)) {
            modifiedUser.password = password.getText().toString().trim();
            modifiedUser.decoded_password = password.getText().toString().trim();
            modifiedUser.birth_date = String.valueOf(birth);
        }
        // Stamped with the current time in milliseconds even if validation fails below; it is
        // stored only when checkData passes.
        modifiedUser.modified_on = String.valueOf(System.currentTimeMillis());
        if(acceptEmails.isChecked()) {
            modifiedUser.emails_optin = "1";
        } else {
            modifiedUser.emails_optin = "0";
        }
        if (checkData(modifiedUser)) {
            // le mot de passe enregistré n'est mis à jour que s'il existe déjà
            if(!FacebookUtils.userComesFromFacebook(user.user_id) && !GoogleUtils.userComesFromGoogle(user.user_id)) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                if (!sp.getString("PASSWORD", "").equals("")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("PASSWORD", modifiedUser.decoded_password);
                    editor.commit();
                }
                modifiedUser.password = modifiedUser.decoded_password;
            }
            // Saved locally first, so the edit is kept on the device whatever the remote update
            // returns.
            UserModel.save(modifiedUser);
            Thread t = new Thread() {
                public void run() {
                    // user is still the pre-edit entry here, so the token is fetched with the old
                    // username and password even when the password was just changed.
                    String token = UserModel.getToken(user.username, user.password);
                    boolean success = UserModel.updateRemote(modifiedUser, token);
                    if(success) {
                        // The new entry is built from modifiedUser rather than being the same
                        // object, so later edits to modifiedUser do not change user.
                        user = new UserEntry(modifiedUser);
                    }
                }
            };
            t.start();
            // Shown as soon as the thread starts, so it reports the local save, not the outcome of
            // the remote update.
            DisplayMessage.displayMessage(getContext(), "", getString(R.string.save_success));
        } else {
            DisplayMessage.displayError(getContext(), getString(R.string.account_info_error_0));
        }
    }

    /**
     * Signs out of whichever provider the account came from, clears AUTO_LOGIN and opens the login
     * screen. commit() writes the flag synchronously, so it is already false when LoginActivity
     * starts.
     */
    private void logout() {
        if(FacebookUtils.userComesFromFacebook(user.user_id)) {
            LoginManager.getInstance().logOut();
        }
        if(GoogleUtils.userComesFromGoogle(user.user_id)) {
            // A client with default sign-in options is built here only to call signOut.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(getContext(), gso);
            signInClient.signOut();
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor;
        editor = sp.edit();
        editor.putBoolean("AUTO_LOGIN", false);
        editor.commit();
        Intent intent = new Intent(getContext(), LoginActivity.class);
        startActivity(intent);
        // The tabs close, so back from the login screen can't resume them for a user now gone.
        getActivity().finish();
    }

    /**
     * Called from the receiver when RESULT is 1. It removes the local copy of the user, and logout
     * runs only when OK is pressed; dismissing the dialog another way leaves the user on this
     * screen.
     */
    private void deleteAccountSuccess() {
        deleteAccountButton.setEnabled(true);
        UserModel.removeUserFromDB(user.username, getContext());
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        logout();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.delete_account_success)).setPositiveButton(getString(R.string.ok_button), dialogClickListener).show();
    }

    /**
     * Any RESULT other than 1 ends up here. The code fills the format argument of the failure
     * text, so RESULT 0 is shown as 0 in the message.
     */
    private void deleteAccountFailed(int resultCode) {
        deleteAccountButton.setEnabled(true);
        String msg = String.format(getString(R.string.delete_account_failed), resultCode);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ne rien faire
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(msg).setPositiveButton(getString(R.string.ok_button), dialogClickListener).show();
    }

    /**
     * The button stays disabled from the first tap until No, a cancel, or a DELETE_ACCOUNT_RESULT
     * broadcast re-enables it, so the question cannot be opened twice at once.
     */
    public void deleteAccountButtonClicked() {
        deleteAccountButton.setEnabled(false);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        int type = isFacebookAccount ? 1 : 0;
                        // Google is tested second, so if both flags were true the type would be 3.
                        type = isGoogleAccount ? 3 : type;               // 1 pour Facebook, 3 pour Google, 0 sinon
                        final int finalType = type;
                        Thread t = new Thread() {
                            public void run() {
                                // Runs off the UI thread. This fragment learns the outcome only
                                // through a DELETE_ACCOUNT_RESULT broadcast to MyReceiver.
                                UserModel.deleteUserFromRemote(getContext(), user.username, user.password, finalType, user.user_id);
                            }
                        };
                        t.start();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        deleteAccountButton.setEnabled(true);
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.delete_account_confirmation)).setPositiveButton(getString(R.string.yes_button), dialogClickListener)
                .setNegativeButton(getString(R.string.no_button), dialogClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a tap outside the question counts as No
                        deleteAccountButton.setEnabled(true);
                    }
                }).show();
    }

    /**
     * Asks before logging out; No does nothing and the dialog just closes.
     */
    private void logoutButtonClicked() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        logout();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.logout_question)).setPositiveButton(getString(R.string.yes_button), dialogClickListener).setNegativeButton(getString(R.string.no_button), dialogClickListener).show();
    }

    /**
     * Handles the two actions registered in onResume. Each branch reads its own extra: NEW_DATE as
     * a long and RESULT as an int.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("NEW_DATE_AVAILABLE")) {
                birth = intent.getExtras().getLong("NEW_DATE");
                // The field shows the same formatting as in onCreateView, and birth is updated
                // first so a following save or picker opening uses the new value.
                birthDate.setText(DateUtils.convertEpochToString(birth, true, false));
            }
            if(intent.getAction().equals("DELETE_ACCOUNT_RESULT")) {
                int result = intent.getExtras().getInt("RESULT");
                // 1 means the deletion succeeded; every other value is passed on as the error
                // code.
                if(result == 1) {
                    deleteAccountSuccess();

                } else {
                    deleteAccountFailed(result);
                }
            }
        }
    }
}
