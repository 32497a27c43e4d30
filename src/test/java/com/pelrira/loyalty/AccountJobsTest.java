/*
 * Drives the account screens end to end under Robolectric. Tests build activities, click their
 * views, and read the Intents they start from the activity shadows. Results are checked in the
 * local database, the shared preferences and the server-side rows read through BackendStandIn.
 * Most tests reach their screen the way a user does, from FirstActivity to login or registration,
 * so a change to any step of that path shows up in several tests. Dialog checks read the latest
 * shown dialog, so each message is checked before the next action can open another one.
 */
package com.pelrira.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.pelrira.loyalty.activities.AgreementActivity;
import com.pelrira.loyalty.activities.FirstActivity;
import com.pelrira.loyalty.activities.LoginActivity;
import com.pelrira.loyalty.activities.LoyaltyTabActivity;
import com.pelrira.loyalty.activities.OldCardActivity;
import com.pelrira.loyalty.activities.RefCodeActivity;
import com.pelrira.loyalty.activities.RefQuestionActivity;
import com.pelrira.loyalty.activities.RegisterActivity;
import com.pelrira.loyalty.activities.ResetPassword;
import com.pelrira.loyalty.activities.SynchroActivity;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.models.UserModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.BackendStandIn;

/** Start, first screen, registration, logins, password reset, terms, sync, old card. */
public class AccountJobsTest extends TestSupport {

    /** The Intent an activity started, without running the started screen. */
    private static Intent started(Activity from, Class<?> expected) {
        // A one-element array lets the lambda, which may capture only effectively final locals,
        // pass the found Intent out to the assertions below.
        final Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Only the component's class name is compared, whatever extras the Intent holds. The
        // Intent is returned so callers can read those extras.
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** The id of the user a sign-in hands to the sync. */
    private static String syncedUserId(LoginActivity login) {
        // A sign-in is judged by the CURRENT_USER extra of the Intent that opens SynchroActivity,
        // not by any screen after it.
        return ((UserEntry) started(login, SynchroActivity.class).getSerializableExtra("CURRENT_USER")).user_id;
    }

    /** The message of the dialog now shown, which is then closed. */
    private static String shownMessage() {
        // The message is read first and the dialog dismissed afterwards, so the test's next action
        // starts with this dialog closed.
        String message = dialogMessage();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    private static void tick(Activity activity, int id) {
        ((CheckBox) activity.findViewById(id)).setChecked(true);
    }

    /**
     * Each login test goes through FirstActivity's login button and then ticks the terms box,
     * because login refuses an unticked box (see loginRefusesUntickedTermsAndWrongPassword).
     */
    private static LoginActivity loginScreen() {
        Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        click(first, R.id.loginButton);
        LoginActivity login = next(first, LoginActivity.class);
        tick(login, R.id.acceptConditionsCheckbox);
        return login;
    }

    private static void logIn(LoginActivity login, String email, String password) {
        type(login, R.id.usernameField, email);
        type(login, R.id.passwordField, password);
        click(login, R.id.loginButton);
    }

    private static Activity refQuestion() {
        Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        click(first, R.id.registerButton);
        return next(first, RefQuestionActivity.class);
    }

    private static RegisterActivity registerForm() {
        Activity question = refQuestion();
        // The No button sends REF_ID 0, so the form opens without a referrer.
        click(question, R.id.noButton);
        return next(question, RegisterActivity.class);
    }

    /**
     * Every call gives all five fields, so each case in a loop states the whole form rather than
     * relying on the case before it.
     */
    private static void fill(Activity register, String first, String last, String email, String password, String confirm) {
        type(register, R.id.firstNameField, first);
        type(register, R.id.lastNameField, last);
        type(register, R.id.usernameField, email);
        type(register, R.id.passwordField, password);
        type(register, R.id.confirmPasswordField, confirm);
    }

    /** The sign-in screen the button starts for result answers with this identity. */
    private static void signIn(LoginActivity login, boolean facebook, String id, String email) {
        click(login, facebook ? R.id.facebookButton : R.id.googleButton);
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(facebook ? LoginManager.ACTION_LOGIN : GoogleSignIn.ACTION_SIGN_IN, request.getAction());
        Intent identity = facebook
                ? new Intent().putExtra(LoginManager.EXTRA_ID, id).putExtra(LoginManager.EXTRA_EMAIL, email)
                        .putExtra(LoginManager.EXTRA_FIRST_NAME, "Fay").putExtra(LoginManager.EXTRA_LAST_NAME, "Book")
                : new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_EMAIL, email)
                        .putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Gus").putExtra(GoogleSignIn.EXTRA_FAMILY_NAME, "Gee");
        // receiveResult delivers the answer as if the sign-in screen had returned RESULT_OK.
        // Idling the main looper then runs what the activity posted in response, before the caller
        // asserts.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, identity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The suppression covers the unchecked conversion of executeQuery's result into rows keyed by
     * column name.
     */
    @SuppressWarnings("unchecked")
    private static List<HashMap<String, String>> local(String sql, String... args) {
        return DBManager.executeQuery(sql, args);
    }

    @Test
    public void startCopiesTheDatabaseAndOpensLoginOnceSetUp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pelrira.loyalty");
        assertEquals(FirstActivity.class.getName(), launch.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
        // The first start fills the local database with five country codes and records DB_VERSION
        // 5. It starts no screen yet, because INIT_DONE is unset.
        assertEquals(5, local("SELECT * FROM app_country_code").size());
        assertEquals(5, prefs().getInt("DB_VERSION", 0));
        assertNull(shadowOf(first).getNextStartedActivity());

        // commit, unlike apply, writes the flag synchronously, so the second FirstActivity built
        // just below already reads it and opens login.
        prefs().edit().putBoolean("INIT_DONE", true).commit();
        started(Robolectric.buildActivity(FirstActivity.class, launch).setup().get(), LoginActivity.class);
    }

    @Test
    public void firstScreenOpensLoginAndRegistration() {
        // Both buttons are clicked on the same activity. getNextStartedActivity removes each
        // Intent as it is read, so the second check sees the registration Intent rather than the
        // login one.
        Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        click(first, R.id.loginButton);
        started(first, LoginActivity.class);
        click(first, R.id.registerButton);
        started(first, RefQuestionActivity.class);
    }

    // Registration without a referral code
    @Test
    public void registrationCreatesTheAccountAndOpensLogin() {
        RegisterActivity register = registerForm();
        Spinner countries = (Spinner) register.findViewById(R.id.spinner);
        assertEquals(5, countries.getCount());
        // For this choice the server row must carry country_id 2 and app_country_code_id 5.
        countries.setSelection(2);
        assertEquals("France", ((Map<?, ?>) countries.getSelectedItem()).get("NAME"));
        fill(register, "Ann", "Smith", "ann@example.com", PASSWORD, PASSWORD);
        tick(register, R.id.acceptEmailsCheckbox);
        click(register, R.id.nextButton);

        LoginActivity login = next(register, LoginActivity.class);
        waitFor(() -> text(login, R.id.usernameField).equals("ann@example.com"));
        // The login field is prefilled after registration, but no password is kept: PASSWORD is
        // the empty string.
        assertEquals("", prefs().getString("PASSWORD", null));
        Map<String, Object> row = row("user", "username", "ann@example.com");
        assertEquals("2", row.get("country_id"));
        assertEquals("5", row.get("app_country_code_id"));
        // god_user_id 0 goes with the No button's REF_ID 0, and emails_optin 1 follows the ticked
        // e-mails box.
        assertEquals("0", row.get("god_user_id"));
        assertEquals("1", row.get("emails_optin"));
        assertEquals("ann@example.com", UserModel.getLocalUserFromId((String) row.get("id")).username);
        // The new account also exists locally under its server id, and no local user row keeps a
        // TEMP_ id.
        assertEquals(0, local("SELECT id FROM user WHERE id LIKE 'TEMP_%'").size());
    }

    // Registration with a referral code
    @Test
    public void referralCodeIsCheckedOnTheServer() {
        UserEntry referrer = registeredUser("referrer@example.com");
        Activity question = refQuestion();
        click(question, R.id.yesButton);
        RefCodeActivity code = next(question, RefCodeActivity.class);
        // There are three tries on one code screen. An empty field gives ref_error_1 and an
        // unknown code gives ref_error_2. The referrer's real code passes and hands the referrer's
        // id on as REF_ID.
        click(code, R.id.nextButton);
        assertEquals(string(R.string.ref_error_1), shownMessage());
        type(code, R.id.refCodeField, "NOSUCHCODE");
        click(code, R.id.nextButton);
        assertEquals(string(R.string.ref_error_2), shownMessage());
        type(code, R.id.refCodeField, referrer.referral_code);
        click(code, R.id.nextButton);

        RegisterActivity register = next(code, RegisterActivity.class);
        assertEquals(Long.parseLong(referrer.user_id), register.getIntent().getLongExtra("REF_ID", 0));
        fill(register, "Bob", "Jones", "bob@example.com", PASSWORD, PASSWORD);
        click(register, R.id.nextButton);
        started(register, LoginActivity.class);
        // The referrer's id travels as a long extra and comes back as the new user's god_user_id
        // string on the server.
        assertEquals(referrer.user_id, row("user", "username", "bob@example.com").get("god_user_id"));
    }

    @Test
    public void registrationChecksEachFieldAndTakenEmail() {
        registeredUser("taken@example.com");
        RegisterActivity register = registerForm();
        // Each row breaks one rule and names the string resource of the expected message. The
        // rules are an empty or blank name, an e-mail without a domain, a five-character password,
        // a mismatched confirmation, and an e-mail already registered.
        String[][] cases = {
                {"", "Smith", "new@example.com", PASSWORD, PASSWORD, "missing_first_name"},
                {"Ann", " ", "new@example.com", PASSWORD, PASSWORD, "missing_last_name"},
                {"Ann", "Smith", "new@", PASSWORD, PASSWORD, "missing_username"},
                {"Ann", "Smith", "new@example.com", "12345", "12345", "missing_password"},
                {"Ann", "Smith", "new@example.com", PASSWORD, PASSWORD + "x", "wrong_password_confirm"},
                {"Ann", "Smith", "taken@example.com", PASSWORD, PASSWORD, "email_already_used"},
        };
        for (String[] c : cases) {
            fill(register, c[0], c[1], c[2], c[3], c[4]);
            click(register, R.id.nextButton);
            // getIdentifier turns the resource name into its id, so the case table can hold plain
            // names. The name also serves as the assertion's failure message.
            int id = register.getResources().getIdentifier(c[5], "string", register.getPackageName());
            assertEquals(c[5], string(id), shownMessage());
            // The Next button is enabled again after each refusal. At the end the server holds
            // only the pre-registered user, so no case created an account.
            assertTrue(register.findViewById(R.id.nextButton).isEnabled());
        }
        assertEquals(1, BackendStandIn.rows("user").size());
    }

    // An account made on another device (no local row), no remember-me; a password with & + # and a space
    @Test
    public void emailLoginOpensTheSync() {
        // Each of & + # and a space is special in URLs or form encoding. The login must bring this
        // password to the server unchanged for it to match.
        String password = "R&B+jazz #1";
        // The user is inserted only on the server, so no local row exists and the login must find
        // the user there.
        long id = BackendStandIn.insert("user", Map.of("username", "login@example.com", "password", password, "role_id", "1", "country_id", "1"));
        SynchroActivity sync = loginFromStart("login@example.com", password);
        assertEquals("" + id, ((UserEntry) sync.getIntent().getSerializableExtra("CURRENT_USER")).user_id);
        // With the remember-me box left unticked, REMEMBER_ME reads false and the stored password
        // is the empty string.
        assertFalse(prefs().getBoolean("REMEMBER_ME", true));
        assertEquals("", prefs().getString("PASSWORD", null));
        // The user is saved locally without remember-me, so the sync runs to its end.
        next(sync, OldCardActivity.class);
    }

    @Test
    public void rememberMeStoresTheCredentialsAndLogsInAgain() {
        UserEntry user = registeredUser("remember@example.com");
        LoginActivity login = loginScreen();
        tick(login, R.id.rememberMeCheckbox);
        logIn(login, user.username, PASSWORD);
        started(login, SynchroActivity.class);
        assertEquals(user.username, prefs().getString("USERNAME", ""));
        assertEquals(PASSWORD, prefs().getString("PASSWORD", ""));
        assertTrue(prefs().getBoolean("AUTO_LOGIN", false));

        // A fresh LoginActivity, with nothing typed or clicked, signs the same user in by itself
        // from the stored credentials and AUTO_LOGIN.
        assertEquals(user.user_id, syncedUserId(Robolectric.buildActivity(LoginActivity.class).setup().get()));
    }

    @Test
    public void loginRefusesUntickedTermsAndWrongPassword() {
        registeredUser("refused@example.com");
        LoginActivity login = loginScreen();
        ((CheckBox) login.findViewById(R.id.acceptConditionsCheckbox)).setChecked(false);
        // With the terms unticked, all three ways in are blocked with CGU_error_message: e-mail
        // login, the Facebook button, and a Google sign-in result.
        logIn(login, "refused@example.com", PASSWORD);
        assertEquals(string(R.string.CGU_error_message), shownMessage());
        click(login, R.id.facebookButton);
        assertEquals(string(R.string.CGU_error_message), shownMessage());
        signIn(login, false, "501", "g@example.com");
        assertEquals(string(R.string.CGU_error_message), shownMessage());

        tick(login, R.id.acceptConditionsCheckbox);
        // A wrong password shows login_error_msg_1, leaves the button usable, starts no screen and
        // creates no server user.
        logIn(login, "refused@example.com", "wrong-password");
        assertEquals(string(R.string.login_error_msg_1), shownMessage());
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(1, BackendStandIn.rows("user").size());
        // Offline, the login checks the local user: the password must match as typed.
        assertNull(UserModel.getLocalUser("refused@example.com", PASSWORD.toUpperCase()));
        assertNull(UserModel.getLocalUser("refused@example.com", "secret1_"));
    }

    /** A new identity: e-mails dialog, server account and link, sync; signed in again: straight to sync. */
    private static void newThenLinkedIdentity(boolean facebook, String id, String email, int emailsAnswer) {
        LoginActivity login = loginScreen();
        signIn(login, facebook, id, email);
        // A new identity first asks about e-mails. The caller's answer becomes emails_optin 1 for
        // the positive button and 0 for any other.
        assertEquals(string(R.string.accept_emails), dialogMessage());
        answer(emailsAnswer);
        String userId = syncedUserId(login);
        Map<String, Object> row = row("user", "username", email);
        assertEquals(row.get("id"), userId);
        assertEquals(facebook ? "Fay" : "Gus", row.get("first_name"));
        assertEquals(emailsAnswer == DialogInterface.BUTTON_POSITIVE ? "1" : "0", row.get("emails_optin"));
        String links = facebook ? "user_facebook_link" : "user_google_link";
        Map<String, Object> link = BackendStandIn.rows(links).get(0);
        assertEquals(userId, link.get("system_user_id"));
        assertEquals(id, link.get(facebook ? "facebook_user_id" : "google_user_id"));

        // After logging out of both providers, the same identity signs in again. It must reuse the
        // account and the link, leaving one user and one link row.
        LoginManager.getInstance().logOut();
        GoogleSignIn.getClient(login, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        LoginActivity again = loginScreen();
        signIn(again, facebook, id, email);
        assertEquals(userId, syncedUserId(again));
        assertEquals(1, BackendStandIn.rows("user").size());
        assertEquals(1, BackendStandIn.rows(links).size());
    }

    @Test
    public void facebookSignInCreatesAndLinksTheAccount() {
        newThenLinkedIdentity(true, "10150001", "fay@example.com", DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void googleSignInCreatesAndLinksTheAccount() {
        newThenLinkedIdentity(false, "104200001", "gus@example.com", DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    @Config(qualifiers = "fr")
    public void socialSignInCreatesTheAccountWhenTheDeviceLanguageHasNoRegion() {
        // The fr qualifier gives a locale without a region. Both providers must still create an
        // account and reach the sync.
        LoginActivity login = loginScreen();
        signIn(login, true, "10150004", "fay@example.com");
        answer(DialogInterface.BUTTON_POSITIVE);
        String fay = syncedUserId(login);
        assertEquals(row("user", "username", "fay@example.com").get("id"), fay);
        signIn(login, false, "104200004", "gus@example.com");
        answer(DialogInterface.BUTTON_POSITIVE);
        String gus = syncedUserId(login);
        assertEquals(row("user", "username", "gus@example.com").get("id"), gus);
    }

    @Test
    public void identityLinkedOnAnotherDeviceSignsIntoItsAccount() {
        UserEntry fay = registeredUser("fay@example.com");
        UserEntry gus = registeredUser("gus@example.com");
        BackendStandIn.insert("user_facebook_link", Map.of("system_user_id", fay.user_id, "facebook_user_id", "10150002"));
        BackendStandIn.insert("user_google_link", Map.of("system_user_id", gus.user_id, "google_user_id", "104200002"));
        // The links exist only on the server and the local user table is emptied. Each sign-in
        // must find its account through the link, copy the user and link rows locally, and create
        // no server user.
        local("DELETE FROM user");

        LoginActivity login = loginScreen();
        signIn(login, true, "10150002", "fay@example.com");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(fay.user_id, syncedUserId(login));
        signIn(login, false, "104200002", "gus@example.com");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(gus.user_id, syncedUserId(login));
        assertEquals("fay@example.com", UserModel.getLocalUserFromId(fay.user_id).username);
        assertEquals("gus@example.com", UserModel.getLocalUserFromId(gus.user_id).username);
        assertEquals(1, local("SELECT * FROM user_facebook_link").size());
        assertEquals(1, local("SELECT * FROM user_google_link").size());
        assertEquals(2, BackendStandIn.rows("user").size());
    }

    @Test
    public void socialSignInWithAnEmailAlreadyUsedShowsTheError() {
        registeredUser("taken@example.com");
        LoginActivity login = loginScreen();
        signIn(login, true, "10150003", "taken@example.com");
        answer(DialogInterface.BUTTON_POSITIVE);
        // An identity whose e-mail already belongs to an account shows login_error_msg_2 for both
        // providers. It starts no screen and adds neither a user nor a link.
        assertEquals(string(R.string.login_error_msg_2), shownMessage());
        signIn(login, false, "104200003", "taken@example.com");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.login_error_msg_2), shownMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(1, BackendStandIn.rows("user").size());
        assertTrue(BackendStandIn.rows("user_facebook_link").isEmpty());
        assertTrue(BackendStandIn.rows("user_google_link").isEmpty());
    }

    @Test
    public void forgotPasswordSendsTheResetAndForgetsTheLocalUser() {
        registeredUser("reset@example.com");
        LoginActivity login = loginScreen();
        type(login, R.id.usernameField, "reset@example.com");
        click(login, R.id.forgotPasswordButton);
        ResetPassword reset = next(login, ResetPassword.class);
        assertEquals("reset@example.com", text(reset, R.id.editEmail));
        click(reset, R.id.resetPasswordButton);
        assertEquals(string(R.string.reset_password_confirm_msg), dialogMessage());
        // The local user can no longer be found with the old password while the confirmation
        // dialog is still open.
        assertNull(UserModel.getLocalUser("reset@example.com", PASSWORD));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void resetSendsNothingForAnInvalidEmailAndFailsForAnUnknownOne() {
        registeredUser("kept@example.com");
        LoginActivity login = loginScreen();
        type(login, R.id.usernameField, "kept@");
        click(login, R.id.forgotPasswordButton);
        ResetPassword reset = next(login, ResetPassword.class);
        // The first click, with an invalid address, shows no dialog, so the one dialog counted
        // afterwards is the failure for the unknown address. The screen stays open and the local
        // user is kept.
        click(reset, R.id.resetPasswordButton);
        type(reset, R.id.editEmail, "nobody@example.com");
        click(reset, R.id.resetPasswordButton);
        assertEquals(string(R.string.reset_password_error_message), dialogMessage());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(reset.isFinishing());
        assertEquals("kept@example.com", UserModel.getLocalUser("kept@example.com", PASSWORD).username);
    }

    @Test
    public void agreementShowsTheTermsOrThePolicyInTheDeviceLanguage() {
        LoginActivity login = loginScreen();
        click(login, R.id.acceptCGUButton);
        AgreementActivity terms = next(login, AgreementActivity.class);
        // Robolectric's default configuration is en-US, so the terms and the policy load their
        // en-US pages. The close button finishes the screen.
        assertEquals("https://loyalty.acme.example/terms/en-US",
                shadowOf((WebView) terms.findViewById(R.id.myWebView)).getLastLoadedUrl());
        click(terms, R.id.closeButton);
        assertTrue(terms.isFinishing());

        RegisterActivity register = registerForm();
        click(register, R.id.labelPrivacyPolicy);
        AgreementActivity policy = next(register, AgreementActivity.class);
        assertEquals("https://loyalty.acme.example/policy/en-US",
                shadowOf((WebView) policy.findViewById(R.id.myWebView)).getLastLoadedUrl());
    }

    @Test
    public void syncPullsWorldTablesAndPostsLocalRows() throws InterruptedException {
        UserEntry user = registeredUser("sync@example.com");
        String now = "" + System.currentTimeMillis();
        BackendStandIn.insert("clinic", Map.of("qr_code", "VETBE00002", "name", "North Vet", "modified_on", now));
        // Two SKUs with a quote in their reference, one new here, one newer than its copy here.
        long newSku = BackendStandIn.insert("sku", Map.of("sku_app_code", "301", "pelrira_sku", "PLR-0301 Vet's", "modified_on", now));
        long newerSku = BackendStandIn.insert("sku", Map.of("sku_app_code", "302", "pelrira_sku", "PLR-0302 Vet's", "modified_on", now));
        // The local copy of the second SKU has modified_on 1, older than the server's current-time
        // value, so the sync must replace it. After the sync both references end in Vet's.
        local("INSERT INTO sku(id, sku_app_code, pelrira_sku, modified_on) VALUES(?, '302', 'PLR-0302', 1)", "" + newerSku);
        for (long sku : new long[] {newSku, newerSku})
            BackendStandIn.insert("product", Map.of("sku_id", "" + sku, "product_range_id", "1", "name", "Range A pack", "modified_on", now));
        // Rows made here offline carry TEMP_ ids: a pet, a card, and a scan that points to the
        // card by its TEMP_ id.
        local("INSERT INTO pet(id, user_id, type, name, birth_date, breed, gender, weight, neutered, removed, created_on, modified_on)"
                + " VALUES('TEMP_1', ?, 0, 'Rex', 0, 'Labrador', 0, 0, 0, 0, ?, ?)", user.user_id, now, now);
        local("INSERT INTO loyalty_card(id, user_id, product_range_id, current_points, created_on, completed_on, modified_on)"
                + " VALUES('TEMP_2', ?, 1, 1, ?, 0, ?)", user.user_id, now, now);
        local("INSERT INTO scan(id, clinic_id, product_id, loyalty_card_id, qr_code, scanned_on, check_result, modified_on)"
                + " VALUES('TEMP_3', 1, 2, 'TEMP_2', '1010000001', ?, 1, ?)", now, now);

        SynchroActivity sync = loginFromStart(user.username, PASSWORD);
        pauseAndResume(sync); // the screen turned off and on: the one sync goes on
        next(sync, LoyaltyTabActivity.class); // the user has a card

        // In SQL a doubled quote inside a string stands for one quote, so this pattern matches
        // both references ending in Vet's.
        assertEquals(2, local("SELECT id FROM sku WHERE pelrira_sku LIKE '%Vet''s'").size());
        assertEquals("North Vet", local("SELECT name FROM clinic WHERE qr_code = ?", "VETBE00002").get(0).get("name"));
        Map<String, Object> pet = BackendStandIn.rows("pet").get(0);
        assertEquals("Rex", pet.get("name"));
        assertEquals(pet.get("id"), local("SELECT id FROM pet").get(0).get("id"));
        Map<String, Object> card = BackendStandIn.rows("loyalty_card").get(0);
        assertEquals(card.get("id"), local("SELECT id FROM loyalty_card").get(0).get("id"));
        Map<String, Object> scan = BackendStandIn.rows("scan").get(0);
        // After the post each local row holds the id the server gave it, and the local scan's
        // loyalty_card_id follows the card's new id.
        assertEquals(card.get("id"), scan.get("loyalty_card_id"));
        assertEquals(Map.of("id", scan.get("id"), "loyalty_card_id", card.get("id")), local("SELECT id, loyalty_card_id FROM scan").get(0));
        // Progress: the last step's label; the clinic bar gives way to the general one again.
        assertEquals("ending", text(sync, R.id.tableName));
        assertEquals(View.VISIBLE, sync.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.INVISIBLE, sync.findViewById(R.id.clinicProgressBar).getVisibility());
        // The sync screen opened the next one once and closed, so a return doesn't sync again.
        letTheWorkerThreadsEnd();
        shadowOf(Looper.getMainLooper()).idle();
        // The only Intent left is the tabs' permission request, and nothing follows it in the
        // queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(sync).getNextStartedActivity().getAction()); // the tabs'
        assertNull(shadowOf(sync).getNextStartedActivity());
        assertTrue(sync.isFinishing());
    }

    // Sync on a device whose language has no region: the user step passes and the clinics arrive.
    @Test
    @Config(qualifiers = "fr")
    public void syncRunsThroughForALanguageWithoutRegion() {
        UserEntry user = registeredUser("fr@example.com");
        BackendStandIn.insert("clinic", Map.of("qr_code", "VETBE00002", "name", "North Vet", "modified_on", "" + System.currentTimeMillis()));
        next(loginFromStart(user.username, PASSWORD), OldCardActivity.class);
        assertEquals(1, local("SELECT name FROM clinic WHERE qr_code = ?", "VETBE00002").size());
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void syncRunsThroughOnADeviceWithArabicDigits() {
        // Runs the fr test body under the ar-rEG qualifier. The sync must still reach
        // OldCardActivity and store the clinic.
        syncRunsThroughForALanguageWithoutRegion();
    }

    @Test
    public void oldCardIsAskedOnceThenTheSyncGoesToTheTabs() {
        LoyaltyTabActivity tabs = tabsFromStart("card@example.com");
        assertEquals("card@example.com", ((UserEntry) tabs.getIntent().getSerializableExtra("USER")).username);
        // The key is ASKED_FOR_CARD_ followed by the username, as OldCardActivity writes it when
        // Continue is pressed.
        assertTrue(prefs().getBoolean("ASKED_FOR_CARD_card@example.com", false));
        while (shadowOf(tabs).getNextStartedActivity() != null) ; // the tabs' permission request

        // Next start: set up, so the launcher opens login itself.
        LoginActivity login = next(Robolectric.buildActivity(FirstActivity.class).setup().get(), LoginActivity.class);
        tick(login, R.id.acceptConditionsCheckbox);
        logIn(login, "card@example.com", PASSWORD);
        // With the flag set, this sync goes on to the tabs and does not show OldCardActivity
        // again.
        next(next(login, SynchroActivity.class), LoyaltyTabActivity.class);
    }
}
