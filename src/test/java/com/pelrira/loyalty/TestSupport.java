package com.pelrira.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.pelrira.loyalty.activities.FirstActivity;
import com.pelrira.loyalty.activities.LoginActivity;
import com.pelrira.loyalty.activities.LoyaltyTabActivity;
import com.pelrira.loyalty.activities.SynchroActivity;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.models.UserModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.BackendStandIn;

/**
 * Each test starts as a fresh install: no database file, the backend stand-in at its seed, nobody
 * signed in. Helpers drive the app's screens and wait for its worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    protected static final String PASSWORD = "secret12";

    @Before
    public void freshInstall() {
        BackendStandIn.start();
        BackendStandIn.reset();
        DBManager.closeDB();
        new File("/data/data/com.pelrira.loyalty/databases/new_loyalty.db").delete();
        LoginManager.getInstance().logOut();
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        // LocalBroadcastManager is a static singleton: without this, the receivers of earlier tests'
        // activities (never paused) would still get this test's broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's worker threads (syncs, pushes, checks, and those they start) end before the next fresh install. */
    @After
    public void letTheWorkerThreadsEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        for (boolean busy = true; busy && System.currentTimeMillis() < end; ) {
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().startsWith("Thread-") && thread.isAlive()) {
                    busy = true;
                    thread.join(1000);
                }
        }
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the activity to start another one, checks its class and runs it. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The message of the dialog shown last, once one is shown. */
    protected static String dialogMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** Clicks a button of the dialog shown last and runs what it posts. */
    protected static void answer(int button) {
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The backend's row whose column holds that value, or null. */
    protected static Map<String, Object> row(String table, String column, String value) {
        for (Map<String, Object> row : BackendStandIn.rows(table))
            if (value.equals(String.valueOf(row.get(column))))
                return row;
        return null;
    }

    /** An account created on the backend through the app's registration call. */
    protected static UserEntry registeredUser(String email) {
        DBManager.initDB(RuntimeEnvironment.getApplication());
        UserEntry user = new UserEntry();
        user.user_id = "TEMP_1";
        user.role_id = "1";
        user.country_id = "1";
        user.username = email;
        user.email_address = email;
        user.password = PASSWORD;
        user.first_name = "Ann";
        user.last_name = "Smith";
        user.birth_date = "0";
        user.god_user_id = "0";
        user.ref_points_earned = "0";
        user.created_on = "" + System.currentTimeMillis();
        String id = UserModel.syncNewUser(user, "1");
        assertTrue(Long.valueOf(id) > 0);
        user.user_id = id;
        return user;
    }

    /** From the launcher: login screen, e-mail login, sync, up to the screen after the sync. */
    protected static SynchroActivity loginFromStart(String email, String password) {
        Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        click(first, R.id.loginButton);
        LoginActivity login = next(first, LoginActivity.class);
        type(login, R.id.usernameField, email);
        type(login, R.id.passwordField, password);
        ((CheckBox) login.findViewById(R.id.acceptConditionsCheckbox)).setChecked(true);
        click(login, R.id.loginButton);
        return next(login, SynchroActivity.class);
    }

    /** A registered user logged in and synced, on the tabs. */
    protected static LoyaltyTabActivity tabsFromStart(String email) {
        registeredUser(email);
        SynchroActivity sync = loginFromStart(email, PASSWORD);
        Activity after = next(sync, com.pelrira.loyalty.activities.OldCardActivity.class);
        click(after, R.id.continueButton);
        return next(after, LoyaltyTabActivity.class);
    }

    protected static void pauseAndResume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    protected static View view(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull(v);
        return v;
    }
}
