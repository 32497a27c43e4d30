/*
 * Robolectric tests for the account page of the tabs screen: editing the account, offline mode,
 * logging out and deleting the account. Each test reaches the tabs through a TestSupport login
 * path, moves the pager to the account page with accountTab, then clicks, types and answers
 * dialogs. Each shown message is compared with its string resource. Results are checked in three
 * places that the tests share: the backend rows read through row(), the local database read
 * through UserModel, and the preferences. accountTab and socialTabsFromStart empty the
 * application's queue of started activities, so that each next() call sees only starts made after
 * them.
 */
package com.pelrira.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.pelrira.loyalty.activities.FirstActivity;
import com.pelrira.loyalty.activities.LoginActivity;
import com.pelrira.loyalty.activities.LoyaltyTabActivity;
import com.pelrira.loyalty.activities.OldCardActivity;
import com.pelrira.loyalty.activities.SynchroActivity;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.custom_views.MyDatePicker;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.miscellaneous.DateUtils;
import com.pelrira.loyalty.models.UserModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.BackendStandIn;

/** The Account tab (edit account, offline mode, log out, delete account). */
public class AccountTabJobsTest extends TestSupport {

    // ------------------------------------------------------------------ job 26: edit account

    @Test
    public void editAccountSavesLocallyAndOnTheBackend() {
        // accountTab switches the pager to its third page and drops earlier activity starts, so
        // later next() calls see only starts from this test's own actions.
        LoyaltyTabActivity tabs = accountTab(tabsFromStart("edit@example.com"));
        type(tabs, R.id.editTextFirstName, "Berta");
        type(tabs, R.id.editTextLastName, "Jones");
        type(tabs, R.id.editTextPassword, "newpass77");
        type(tabs, R.id.editTextConfirmPassword, "newpass77");
        // clear() removes the time of day and the milliseconds, so the expected epoch is the very
        // start of that date; the saved birth_date must equal exactly this value.
        Calendar birth = Calendar.getInstance();
        birth.clear();
        birth.set(1990, Calendar.MAY, 17);
        // Giving the birth date field focus is what opens the MyDatePicker dialog; the test then
        // takes it as the latest shown dialog.
        assertTrue(view(tabs, R.id.editTextBirthDate).requestFocus());
        MyDatePicker picker = (MyDatePicker) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(1990, Calendar.MAY, 17);
        assertTrue(picker.findViewById(R.id.okButton).performClick());
        // The expected text is built with the same DateUtils call and flags as the field uses.
        // waitFor allows for the field being filled some time after the OK click.
        String shown = DateUtils.convertEpochToString(birth.getTimeInMillis(), true, false);
        waitFor(() -> ((EditText) view(tabs, R.id.editTextBirthDate)).getText().toString().equals(shown));
        // The birth date is stored as the epoch in milliseconds, written as a decimal string.
        String birthDate = "" + birth.getTimeInMillis();
        ((CheckBox) view(tabs, R.id.acceptEmailsCheckbox)).setChecked(true);
        click(tabs, R.id.saveButton);

        assertEquals(string(R.string.save_success), dialogMessage());
        // The backend write is waited for rather than assumed to be instant; the remaining checks
        // read the row only after the new first name has arrived.
        waitFor(() -> "Berta".equals(row("user", "username", "edit@example.com").get("first_name")));
        Map<String, Object> remote = row("user", "username", "edit@example.com");
        UserEntry local = UserModel.getLocalUserFromId((String) remote.get("id"));
        // emails_optin is "1" because the checkbox was ticked. The backend row and the local user
        // must hold the same five values in the same order.
        List<String> saved = Arrays.asList("Berta", "Jones", "newpass77", birthDate, "1");
        assertEquals(saved, Arrays.asList(remote.get("first_name"), remote.get("last_name"), remote.get("password"),
                remote.get("birth_date"), remote.get("emails_optin")));
        assertEquals(saved, Arrays.asList(local.first_name, local.last_name, local.password, local.birth_date, local.emails_optin));
    }

    @Test
    public void editAccountRefusesAMismatchAndInvalidData() {
        // Three refused saves run in turn, and each one shows its own dialog; none of them may
        // change anything.
        LoyaltyTabActivity tabs = accountTab(tabsFromStart("rules@example.com"));
        type(tabs, R.id.editTextFirstName, "Berta");
        type(tabs, R.id.editTextConfirmPassword, "other123");
        click(tabs, R.id.saveButton);
        // A confirmation that differs from the password is refused before the fields are checked
        // for validity.
        assertEquals(string(R.string.wrong_password_confirm), dialogMessage());

        // With the confirmation matching again, an empty first name is refused with
        // account_info_error_0.
        type(tabs, R.id.editTextConfirmPassword, PASSWORD);
        type(tabs, R.id.editTextFirstName, "");
        click(tabs, R.id.saveButton);
        assertEquals(string(R.string.account_info_error_0), dialogMessage());

        type(tabs, R.id.editTextFirstName, "Berta");
        // A three-character password, even when confirmed, is refused with the same message as the
        // empty name.
        type(tabs, R.id.editTextPassword, "abc");
        type(tabs, R.id.editTextConfirmPassword, "abc");
        click(tabs, R.id.saveButton);
        assertEquals(string(R.string.account_info_error_0), dialogMessage());

        // After the three refusals, the backend and the local user still hold the first name and
        // the password they were registered with.
        Map<String, Object> remote = row("user", "username", "rules@example.com");
        assertEquals("Ann", remote.get("first_name"));
        assertEquals(PASSWORD, remote.get("password"));
        assertEquals("Ann", UserModel.getLocalUserFromId((String) remote.get("id")).first_name);
    }

    /** A Facebook or a Google user has no password field: saving keeps the password it has, and logging out signs it out. */
    @Test
    public void facebookAndGoogleUsersKeepTheirPasswordAndAreSignedOut() {
        // The same steps run twice: first for Facebook (false), then for Google (true).
        for (boolean google : new boolean[]{false, true}) {
            String email = google ? "go@example.com" : "fb@example.com";
            LoyaltyTabActivity tabs = accountTab(socialTabsFromStart(google, email));
            // A social user still has a non-empty password on the backend. Saving from a form with
            // no password field must leave that password unchanged.
            String password = (String) row("user", "username", email).get("password");
            assertFalse(password.isEmpty());
            type(tabs, R.id.editTextFirstName, "Carla");
            click(tabs, R.id.saveButton);
            assertEquals(string(R.string.save_success), dialogMessage());
            waitFor(() -> "Carla".equals(row("user", "username", email).get("first_name")));
            assertEquals(password, row("user", "username", email).get("password"));
            assertEquals(password, UserModel.getLocalUserFromId((String) row("user", "username", email).get("id")).password);

            // Logging out must also end the SDK session, so afterwards neither a Google account
            // nor a Facebook access token is left.
            logOut(tabs);
            assertNull(google ? GoogleSignIn.getLastSignedInAccount(tabs) : AccessToken.getCurrentAccessToken());
        }
    }

    // ------------------------------------------------------------------ job 27: offline mode

    @Test
    public void offlineModeStopsTheSyncOnceASyncMarkExists() {
        // Turning the switch on shows the warning dialog and writes OFFLINE_MODE as true into the
        // preferences.
        LoyaltyTabActivity tabs = accountTab(tabsFromStart("offline@example.com"));
        ((Switch) view(tabs, R.id.offlineModeSwitch)).setChecked(true);
        assertEquals(string(R.string.offline_mode_warning), dialogMessage());
        assertTrue(prefs().getBoolean("OFFLINE_MODE", false));

        // A pet added on the backend after the first sync: a sync that calls the backend pulls it.
        String userId = backendPet("offline@example.com");
        // A user who already has a sync mark goes straight from the sync to the tabs. The pet
        // added on the backend is not pulled, so the local count is 0.
        LoyaltyTabActivity again = next(logIn(logOut(tabs), "offline@example.com"), LoyaltyTabActivity.class);
        assertEquals(0, pets(userId));

        // Another user, never synced here, has no sync mark: the sync runs, offline mode or not.
        registeredUser("second@example.com");
        // This user never synced on this device, so no sync mark exists for them.
        String secondId = backendPet("second@example.com");
        // A first sync goes on to OldCardActivity, and it does pull the backend pet even in
        // offline mode, so the local count is 1.
        next(logIn(logOut(accountTab(again)), "second@example.com"), OldCardActivity.class);
        assertEquals(1, pets(secondId));
    }

    // ------------------------------------------------------------------ job 28: log out

    @Test
    public void logOutOpensLoginWithAutoLoginOff() {
        // Logging in with "remember me" ticked must store AUTO_LOGIN as true, and logging out must
        // then turn it off.
        registeredUser("out@example.com");
        Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        click(first, R.id.loginButton);
        LoginActivity login = next(first, LoginActivity.class);
        ((CheckBox) view(login, R.id.rememberMeCheckbox)).setChecked(true);
        SynchroActivity sync = logIn(login, "out@example.com");
        assertTrue(prefs().getBoolean("AUTO_LOGIN", false));
        Activity card = next(sync, OldCardActivity.class);
        // Continue on the old card screen leads to the tabs.
        click(card, R.id.continueButton);
        LoyaltyTabActivity tabs = accountTab(next(card, LoyaltyTabActivity.class));

        logOut(tabs);
        // The default here is true, so the check passes only if logging out actually stored false,
        // not if the key is simply missing.
        assertFalse(prefs().getBoolean("AUTO_LOGIN", true));
    }

    // ------------------------------------------------------------------ job 29: delete account

    @Test
    public void deleteAccountRemovesItOnTheBackendAndLocallyThenLogsOut() {
        LoyaltyTabActivity tabs = accountTab(tabsFromStart("gone@example.com"));
        String userId = (String) row("user", "username", "gone@example.com").get("id");
        // Deleting asks for confirmation first. Only after a positive answer does the success
        // dialog appear.
        click(tabs, R.id.deleteAccountButton);
        assertEquals(string(R.string.delete_account_confirmation), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.delete_account_success), dialogMessage());
        // Both the backend row and the local user are gone before the success dialog is dismissed.
        assertNull(row("user", "username", "gone@example.com"));
        assertNull(UserModel.getLocalUserFromId(userId));
        // Dismissing the success dialog opens the login screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        next(tabs, LoginActivity.class);
        assertTrue(tabs.isFinishing()); // back from the login screen can't reach the deleted user's tabs
    }

    @Test
    public void deleteAccountRefusedShowsItsCode() {
        LoyaltyTabActivity tabs = accountTab(tabsFromStart("kept@example.com"));
        String userId = (String) row("user", "username", "kept@example.com").get("id");
        // After the reset, the delete request fails on the backend.
        BackendStandIn.reset();   // the backend no longer knows the account: removeUser.php answers -1
        click(tabs, R.id.deleteAccountButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The failure message is formatted with the returned code, and the local user is kept.
        assertEquals(string(R.string.delete_account_failed, -2), dialogMessage());
        assertNotNull(UserModel.getLocalUserFromId(userId));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> true);
        // Dismissing the failure dialog starts no activity, so the user stays on the tabs.
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    private static LoyaltyTabActivity accountTab(LoyaltyTabActivity tabs) {
        ((ViewPager) view(tabs, R.id.viewPager)).setCurrentItem(2);
        // setCurrentItem(2) may build the account page's views later, so the test waits until the
        // save button exists before using the page.
        waitFor(() -> tabs.findViewById(R.id.saveButton) != null);
        forgetStartedActivities();
        return tabs;
    }

    /** Drops the starts already made (the tabs' calendar permission request, a sign-in screen), so next() sees only new ones. */
    private static void forgetStartedActivities() {
        // Each call removes one entry from the queue of started activities; the empty loop repeats
        // until the queue returns null, which means it is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
    }

    private static SynchroActivity logIn(LoginActivity login, String email) {
        // The conditions checkbox must be ticked for the login to proceed. A successful login
        // always goes to SynchroActivity.
        type(login, R.id.usernameField, email);
        type(login, R.id.passwordField, PASSWORD);
        ((CheckBox) view(login, R.id.acceptConditionsCheckbox)).setChecked(true);
        click(login, R.id.loginButton);
        return next(login, SynchroActivity.class);
    }

    private static LoginActivity logOut(LoyaltyTabActivity tabs) {
        // Logout asks a question; the positive answer opens the login screen, which is returned so
        // that callers can chain logIn onto it.
        click(tabs, R.id.logoutButton);
        assertEquals(string(R.string.logout_question), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        return next(tabs, LoginActivity.class);
    }

    /** Signs in through the Facebook or Google stand-in on LoginActivity as a new user, then sync and tabs. */
    private static LoyaltyTabActivity socialTabsFromStart(boolean google, String email) {
        Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        click(first, R.id.loginButton);
        LoginActivity login = next(first, LoginActivity.class);
        ((CheckBox) view(login, R.id.acceptConditionsCheckbox)).setChecked(true);
        click(login, google ? R.id.googleButton : R.id.facebookButton);
        // The social button starts the SDK's sign-in screen for a result; the test takes that
        // request so it can answer it.
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        // The result carries the account id, the email and the given and family names under the
        // SDK's own extra keys.
        Intent result = google
                ? new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-42").putExtra(GoogleSignIn.EXTRA_EMAIL, email)
                        .putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Gil").putExtra(GoogleSignIn.EXTRA_FAMILY_NAME, "Green")
                : new Intent().putExtra(LoginManager.EXTRA_ID, "fb-42").putExtra(LoginManager.EXTRA_EMAIL, email)
                        .putExtra(LoginManager.EXTRA_FIRST_NAME, "Fay").putExtra(LoginManager.EXTRA_LAST_NAME, "Ford");
        // Starts made before the result arrives are dropped, so that the next() calls below see
        // only the sync and what follows it.
        forgetStartedActivities();
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, result);
        // A new social user is asked about emails before the sync starts.
        assertEquals(string(R.string.accept_emails), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // For a new user, the sync is followed by the old card screen, whose continue button leads
        // to the tabs.
        Activity card = next(next(login, SynchroActivity.class), OldCardActivity.class);
        click(card, R.id.continueButton);
        return next(card, LoyaltyTabActivity.class);
    }

    /** Adds a pet of that user on the backend, newer than any sync mark; returns the user's id. */
    private static String backendPet(String email) {
        String userId = (String) row("user", "username", email).get("id");
        Map<String, Object> pet = new HashMap<>();
        pet.put("user_id", userId);
        pet.put("name", "Rex");
        // A modified_on set one second in the future is later than any sync mark taken up to now,
        // so only a sync that actually calls the backend can pull this pet.
        pet.put("modified_on", System.currentTimeMillis() + 1000);
        BackendStandIn.insert("pet", pet);
        return userId;
    }

    private static int pets(String userId) {
        // Counts the pet rows in the local database for the user; a plain id with no wildcard
        // characters makes LIKE match it exactly.
        return DBManager.executeQuery("SELECT id FROM pet WHERE user_id LIKE ?", userId).size();
    }

}
