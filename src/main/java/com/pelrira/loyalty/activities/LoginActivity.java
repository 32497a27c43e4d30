/*
 * Signs a user in by password, Facebook or Google, and on success starts SynchroActivity with the
 * resolved UserEntry under the "CURRENT_USER" extra. The password route runs on a LoginThread: it
 * checks the remote user, or the local store when the ref-code request comes back empty. The
 * Facebook and Google routes look up a local user by the provider id, or create one after a
 * dialog. onCreate wires the buttons and starts the Facebook SDK, whose init callback either
 * resumes an existing Facebook token or refills the saved credentials and may auto-start a
 * LoginThread. The preference keys USERNAME, PASSWORD, REMEMBER_ME, AUTO_LOGIN and INIT_DONE are
 * written by the login thread and read back by that init callback on a later start. Provider
 * results return through onActivityResult: Facebook's through callbackManager, Google's by the
 * GOOGLE_SIGN_IN request code.
 */
package com.pelrira.loyalty.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.miscellaneous.DisplayMessage;
import com.pelrira.loyalty.miscellaneous.FacebookUtils;
import com.pelrira.loyalty.miscellaneous.GoogleUtils;
import com.pelrira.loyalty.models.UserModel;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Runs the password login off the UI thread; every view change it makes is posted back with
     * runOnUiThread, while the field and checkbox values are read directly from this thread.
     */
    public class LoginThread extends Thread {
        @Override
        public void run() {
            login();
        }

        private void login() {
            // Both values are trimmed, so input made only of spaces counts as empty below.
            String username = usernameField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();
            // On empty input nothing is checked or stored; the login button, which the click
            // handler disabled, is simply re-enabled.
            if(username.equals("") || password.equals("")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginButton.setEnabled(true);
                    }
                });
                return;
            }

            // An empty ref code is taken to mean the server cannot be reached, and that flag alone
            // picks the lookup source.
            String ref_code = UserModel.askForUniqueRefCode();
            boolean network_available = !ref_code.equals("");
            // The remote check runs even when offline; in that case its result is overwritten by
            // the local lookup with the same credentials. Online, a null from the remote check is
            // final, with no local fallback.
            UserEntry current = UserModel.checkRemoteUser(username, password);
            if (!network_available) {
                current = UserModel.getLocalUser(username, password);
            }
            if (current != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = pref.edit();
                // INIT_DONE is set on every successful login, whether or not remember-me is
                // ticked.
                editor.putBoolean("INIT_DONE", true);
                // The password is read from the field again and trimmed, giving the same value as
                // password, and stored on the entry before it is saved.
                current.decoded_password = passwordField.getText().toString().trim();
                UserModel.save(current);
                // With remember-me, the next start refills both fields and, through AUTO_LOGIN,
                // launches a LoginThread by itself.
                if(rememberMeCheckbox.isChecked()) {
                    editor.putString("USERNAME", username);
                    editor.putString("PASSWORD", password);
                    editor.putBoolean("REMEMBER_ME", true);
                    editor.putBoolean("AUTO_LOGIN", true);
                }
                else {
                    // Credentials are blanked, but AUTO_LOGIN is not written here. A true value
                    // left from earlier still auto-starts a thread on the next start, and that
                    // thread stops at the empty-field check.
                    editor.putString("USERNAME", "");
                    editor.putString("PASSWORD", "");
                    editor.putBoolean("REMEMBER_ME", false);
                }
                // commit writes synchronously, so the values are stored before SynchroActivity is
                // started.
                editor.commit();
                Intent start_synchro = new Intent(getContext(), SynchroActivity.class);
                start_synchro.putExtra("CURRENT_USER", current);
                // On success the login button stays disabled and this activity is not finished, so
                // it stays on the back stack.
                startActivity(start_synchro);
            }
            else {
                // Failure is reported and the button re-enabled on the UI thread, since views may
                // not be touched from this worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DisplayMessage.displayError(getContext(), getString(R.string.login_error_msg_1));
                        loginButton.setEnabled(true);
                    }
                });
            }
        }
    }

        /*************
         * Constants *
         *************/
    private final static int GOOGLE_SIGN_IN = 4253;

        /**************
         * Components *
         **************/
    private Button loginButton;
    private Button registerButton;
    private CheckBox rememberMeCheckbox;
    private CheckBox acceptConditionsCheckbox;

    private EditText usernameField;
    private EditText passwordField;
    private Button forgotPasswordButton;
    private Button acceptCGUButton;

    /**
     * Receives the Facebook login result that onActivityResult forwards; created in onCreate,
     * after the SDK start call.
     */
    private CallbackManager callbackManager;
    private ConstraintLayout facebookButton;

    private ConstraintLayout googleButton;
    private GoogleSignInClient mGoogleSignInClient;

        /********
         * Main *
         ********/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // The database is set up before any of the lookups below can run.
        DBManager.initDB(this);

    /**************
    * Components *
    **************/
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The conditions checkbox gates the manual password login; the auto-login started
                // from the init callback skips this check.
                if (!acceptConditionsCheckbox.isChecked()) {
                    DisplayMessage.displayError(getContext(), getContext().getString(R.string.CGU_error_message));
                    return;
                }
                // The button is disabled to block repeat taps while the thread runs; only the
                // thread's empty-input and failure paths turn it back on.
                loginButton.setEnabled(false);
                new LoginThread().start();
            }
        });
        registerButton = findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getContext(), RefQuestionActivity.class);
                startActivity(myIntent);
            }
        });
        rememberMeCheckbox = findViewById(R.id.rememberMeCheckbox);
        acceptConditionsCheckbox = findViewById(R.id.acceptConditionsCheckbox);
        // The conditions box starts unticked on every creation, so it must be ticked again each
        // time the screen is built.
        acceptConditionsCheckbox.setChecked(false);
        usernameField = findViewById(R.id.usernameField);
        passwordField = findViewById(R.id.passwordField);
        forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getContext(), ResetPassword.class);
                // The reset screen gets the username text as typed, without trimming.
                myIntent.putExtra("EMAIL",usernameField.getText().toString());
                startActivity(myIntent);
            }
        });
        registerButton.setPaintFlags(registerButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordButton.setPaintFlags(forgotPasswordButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        acceptCGUButton = findViewById(R.id.acceptCGUButton);
        acceptCGUButton.setPaintFlags(acceptCGUButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        acceptCGUButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getContext(), AgreementActivity.class);
                myIntent.putExtra("displayCGU", true);
                startActivity(myIntent);
            }
        });
        // The Handler is created here on the main thread, so the work the SDK init callback posts
        // to it runs on the UI thread, where it can set view text and start activities.
        final Handler mainHandler = new Handler();
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.InitializeCallback initCallback = new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                mainHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        // Three cases. A valid token goes straight to the user lookup. An expired
                        // token is refreshed asynchronously. No token at all restores the saved
                        // credentials.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            if (!AccessToken.getCurrentAccessToken().isExpired()) {
                                UserEntry facebook_user = FacebookUtils.getUserFromFacebookId(AccessToken.getCurrentAccessToken().getUserId());
                                // A Facebook id with no matching local user leaves the user on
                                // this screen, with no message.
                                if(facebook_user != null) {
                                    Intent start_synchro = new Intent(getContext(), SynchroActivity.class);
                                    start_synchro.putExtra("CURRENT_USER", facebook_user);
                                    startActivity(start_synchro);
                                }
                            }
                            else {
                                // If the refresh fails, the manual Facebook flow is rerun. Because
                                // the conditions box was reset at startup, that rerun shows the
                                // conditions error unless the user has already ticked it.
                                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                                    @Override
                                    public void OnTokenRefreshed(AccessToken accessToken) {
                                        UserEntry facebook_user = FacebookUtils.getUserFromFacebookId(accessToken.getUserId());
                                        if(facebook_user != null) {
                                            Intent start_synchro = new Intent(getContext(), SynchroActivity.class);
                                            start_synchro.putExtra("CURRENT_USER", facebook_user);
                                            startActivity(start_synchro);
                                        }
                                    }

                                    @Override
                                    public void OnTokenRefreshFailed(FacebookException e) {
                                        facebookButtonClicked();
                                    }
                                });
                            }
                        }
                        else {
                            // Missing keys fall back to empty text and an unticked remember-me
                            // box.
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            usernameField.setText(pref.getString("USERNAME", ""));
                            passwordField.setText(pref.getString("PASSWORD", ""));
                            rememberMeCheckbox.setChecked(pref.getBoolean("REMEMBER_ME", false));
                            if (pref.getBoolean("AUTO_LOGIN", false)) {
                                // This login starts without the conditions check and without
                                // disabling the login button.
                                new LoginThread().start();
                            }
                        }
                    }
                });
            }
        };
        // The callback above runs only after initialization completes, so its token checks see the
        // SDK's stored token.
        FacebookSdk.sdkInitialize(getApplicationContext(), initCallback);
        facebookButton = findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookButtonClicked();
            }
        });
        // The manager exists before any Facebook login can start, because the button handler only
        // calls facebookButtonClicked and that logs in only on a tap.
        callbackManager = CallbackManager.Factory.create();

        // requestEmail is asked for so that account.getEmail in handleGoogleSignInResult has a
        // value to pass on.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // A Google account that was signed in earlier and matches a local user skips this screen,
        // with no conditions check; an unknown id stays here.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            UserEntry google_user = GoogleUtils.getUserFromGoogleId(account.getId());
            if(google_user != null) {
                Intent startSynchroActivity = new Intent(getContext(), SynchroActivity.class);
                startSynchroActivity.putExtra("CURRENT_USER", google_user);
                startActivity(startSynchroActivity);
            }
        }
        googleButton = findViewById(R.id.googleButton);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInWithGoogle();
            }
        });
    }

    /**
     * Called only from onActivityResult with the Google request code. getResult throws
     * ApiException when sign-in failed or was cancelled, and its message is shown.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // The conditions check comes after Google has returned the account, so with the box
            // unticked the chosen account is discarded and nothing is looked up.
            if (!acceptConditionsCheckbox.isChecked()) {
                DisplayMessage.displayError(LoginActivity.this, getString(R.string.CGU_error_message));
                return;
            }

            final String google_user_id = account.getId();
            final String email = account.getEmail();
            final String first_name = account.getGivenName();
            final String last_name = account.getFamilyName();

            UserEntry google_user = GoogleUtils.getUserFromGoogleId(google_user_id);
            if(google_user == null) {
                // One random 12-character password is made before the dialog, so either button
                // passes the same value.
                final String pass = GoogleUtils.randomString(12);
                // An unknown Google id leads to a new user. The Yes and No buttons insert the same
                // data and differ only in the last flag, which carries the answer. Dismissing the
                // dialog without a button creates no user.
                new AlertDialog.Builder(LoginActivity.this, android.R.style.Theme_Material_Dialog)
                        .setTitle(getString(R.string.information_title))
                        .setMessage(getString(R.string.accept_emails))
                        .setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UserEntry google_user = GoogleUtils.insertGoogleUser(getContext(), google_user_id, first_name, last_name, email, pass, true);
                                if(google_user != null) {
                                    Intent startSynchroActivity = new Intent(getContext(), SynchroActivity.class);
                                    startSynchroActivity.putExtra("CURRENT_USER", google_user);
                                    startActivity(startSynchroActivity);
                                }
                                else {
                                    // A null from the insert means the account could not be
                                    // created, and the user stays here.
                                    DisplayMessage.displayError(getContext(), getString(R.string.login_error_msg_2));
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.no_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UserEntry google_user = GoogleUtils.insertGoogleUser(getContext(), google_user_id, first_name, last_name, email, pass, false);
                                if(google_user != null) {
                                    Intent startSynchroActivity = new Intent(getContext(), SynchroActivity.class);
                                    startSynchroActivity.putExtra("CURRENT_USER", google_user);
                                    startActivity(startSynchroActivity);
                                }
                                else {
                                    DisplayMessage.displayError(getContext(), getString(R.string.login_error_msg_2));
                                }
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
            else {
                Intent startSynchroActivity = new Intent(getContext(), SynchroActivity.class);
                startSynchroActivity.putExtra("CURRENT_USER", google_user);
                startActivity(startSynchroActivity);
            }
        } catch (ApiException error) {
            DisplayMessage.displayError(LoginActivity.this, error.getLocalizedMessage());
        }
    }

    private void signInWithGoogle() {
        // The result comes back to onActivityResult under GOOGLE_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

    private void facebookButtonClicked() {
        // Unlike Google, the conditions check here comes before any provider screen opens.
        if (!acceptConditionsCheckbox.isChecked()) {
            DisplayMessage.displayError(this, getString(R.string.CGU_error_message));
            return;
        }
        // The callback is registered on every call, right before the login starts, so the result
        // that onActivityResult forwards through callbackManager reaches it.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A successful login does not carry the profile, so a Graph "me" request
                        // fetches it asynchronously; its callback then does the same
                        // lookup-or-create step as the Google route.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // A failed profile request gives no object: the sign-in stops there.
                                        if (object == null) {
                                            DisplayMessage.displayError(getContext(), getString(R.string.connection_error));
                                            return;
                                        }
                                        // optString returns an empty string for a missing field.
                                        // For example, without the email permission, email is ""
                                        // and goes into the insert as it is.
                                        final String facebook_user_id = object.optString("id");
                                        final String email = object.optString("email");
                                        final String first_name = object.optString("first_name");
                                        final String last_name = object.optString("last_name");
                                        UserEntry facebook_user = FacebookUtils.getUserFromFacebookId(facebook_user_id);
                                        if(facebook_user == null) {
                                            // Facebook-created users get an 8-character random
                                            // password, where Google-created users get 12.
                                            final String pass = FacebookUtils.randomString(8);
                                            new AlertDialog.Builder(LoginActivity.this, android.R.style.Theme_Material_Dialog)
                                                    .setTitle(getString(R.string.information_title))
                                                    .setMessage(getString(R.string.accept_emails))
                                                    .setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            UserEntry facebook_user = FacebookUtils.insertFacebookUser(getContext(), facebook_user_id, first_name, last_name, email, pass, true);
                                                            if(facebook_user != null) {
                                                                Intent startSynchroActivity = new Intent(getContext(), SynchroActivity.class);
                                                                startSynchroActivity.putExtra("CURRENT_USER", facebook_user);
                                                                startActivity(startSynchroActivity);
                                                            }
                                                            else {
                                                                DisplayMessage.displayError(getContext(), getString(R.string.login_error_msg_2));
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton(getString(R.string.no_button), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            UserEntry facebook_user = FacebookUtils.insertFacebookUser(getContext(), facebook_user_id, first_name, last_name, email, pass, false);
                                                            if(facebook_user != null) {
                                                                Intent startSynchroActivity = new Intent(getContext(), SynchroActivity.class);
                                                                startSynchroActivity.putExtra("CURRENT_USER", facebook_user);
                                                                startActivity(startSynchroActivity);
                                                            }
                                                            else {
                                                                DisplayMessage.displayError(getContext(), getString(R.string.login_error_msg_2));
                                                            }
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .show();
                                        }
                                        else {
                                            Intent startSynchroActivity = new Intent(getContext(), SynchroActivity.class);
                                            startSynchroActivity.putExtra("CURRENT_USER", facebook_user);
                                            startActivity(startSynchroActivity);
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // These are the fields the callback reads, plus name.
                        parameters.putString("fields", "id,name,first_name,last_name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        DisplayMessage.displayError(LoginActivity.this, exception.getLocalizedMessage());
                    }
                });

        // The permissions requested match the fields asked for in the profile request.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook manager first, whatever its request code; it acts only
        // on its own logins.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GOOGLE_SIGN_IN) {
            // A null or failed intent turns into a failed task, which handleGoogleSignInResult
            // reports through its ApiException branch.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    /*********
     * UTILS *
     *********/

    private Context getContext() {
        return this;
    }
}
