/*
 * Opens each of the app's screens under Robolectric with the intent extras it reads and asserts
 * that every listed view id is found in it. A single registered user, created at the start of the
 * test, is stored in a field and handed to the screens that take one. The tab screen is checked in
 * two steps: first the views present at launch, then the account page's views after the pager
 * moves to its third page and the page has been built.
 */
package com.pelrira.loyalty;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.pelrira.loyalty.activities.AfterScanActivity;
import com.pelrira.loyalty.activities.AgreementActivity;
import com.pelrira.loyalty.activities.FirstActivity;
import com.pelrira.loyalty.activities.HistoryActivity;
import com.pelrira.loyalty.activities.LoginActivity;
import com.pelrira.loyalty.activities.LoyaltyCardActivity;
import com.pelrira.loyalty.activities.LoyaltyTabActivity;
import com.pelrira.loyalty.activities.OldCardActivity;
import com.pelrira.loyalty.activities.PetCreateEditActivity;
import com.pelrira.loyalty.activities.PetListActivity;
import com.pelrira.loyalty.activities.RefCodeActivity;
import com.pelrira.loyalty.activities.RefPointsDetailsActivity;
import com.pelrira.loyalty.activities.RefQuestionActivity;
import com.pelrira.loyalty.activities.RegisterActivity;
import com.pelrira.loyalty.activities.ReminderCreateEditActivity;
import com.pelrira.loyalty.activities.ReminderListActivity;
import com.pelrira.loyalty.activities.ResetPassword;
import com.pelrira.loyalty.activities.SynchroActivity;
import com.pelrira.loyalty.activities.WebActivity;
import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.QRCodeScanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Extending TestSupport gives each test a fresh install before it runs and waits for the app's
 * worker threads after it ends.
 */
public class ScreensTest extends TestSupport {

    /**
     * Set at the start of the test; withUser reads it when called, so any call made before it is
     * set would put null under "USER".
     */
    private UserEntry user;

    /**
     * Points the intent at the screen class, builds the activity through setup (create, start,
     * resume), then asserts through view that each id is found. With no ids given, it only proves
     * that the screen opens.
     */
    private Activity open(Class<? extends Activity> screen, Intent intent, int... ids) {
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        for (int id : ids)
            view(activity, id);
        return activity;
    }

    /**
     * A new intent on each call, so extras added to one screen's intent do not carry over to the
     * next.
     */
    private Intent withUser() {
        return new Intent().putExtra("USER", user);
    }

    /**
     * A single test walks through every screen in turn, so the first missing view fails the test
     * and the screens after it are not checked.
     */
    @Test
    public void everyScreenOpensWithItsViews() {
        // Must come first: it opens the database and creates the account through the app's
        // registration call, so the user passed to later screens carries its assigned id instead
        // of "TEMP_1".
        user = registeredUser("screens@example.com");
        open(FirstActivity.class, new Intent(), R.id.loginButton, R.id.registerButton);
        open(LoginActivity.class, new Intent(), R.id.loginButton, R.id.registerButton, R.id.forgotPasswordButton,
                R.id.acceptCGUButton, R.id.rememberMeCheckbox, R.id.acceptConditionsCheckbox, R.id.usernameField,
                R.id.passwordField, R.id.facebookButton, R.id.googleButton);
        open(RefQuestionActivity.class, new Intent(), R.id.yesButton, R.id.noButton);
        open(RefCodeActivity.class, new Intent(), R.id.backButton, R.id.nextButton, R.id.refCodeField);
        open(RegisterActivity.class, new Intent().putExtra("REF_ID", 0L), R.id.firstNameField, R.id.lastNameField,
                R.id.usernameField, R.id.passwordField, R.id.confirmPasswordField, R.id.birthdateField,
                R.id.acceptEmailsCheckbox, R.id.spinner, R.id.backButton, R.id.nextButton, R.id.labelPrivacyPolicy);
        open(ResetPassword.class, new Intent().putExtra("EMAIL", ""), R.id.editEmail, R.id.resetPasswordButton, R.id.backButton);
        open(AgreementActivity.class, new Intent().putExtra("displayCGU", true), R.id.closeButton, R.id.myWebView, R.id.progressBar2);
        // SynchroActivity takes the user under "CURRENT_USER", not the "USER" key that withUser
        // sets.
        open(SynchroActivity.class, new Intent().putExtra("CURRENT_USER", user), R.id.tableName, R.id.progressBar, R.id.clinicProgressBar);
        open(OldCardActivity.class, withUser(), R.id.continueButton);
        open(WebActivity.class, new Intent().putExtra("WHAT_TO_DISPLAY", 0), R.id.myWebView, R.id.myProgressBar,
                R.id.prevButton, R.id.nextButton, R.id.closeButton);
        open(AfterScanActivity.class, withUser().putExtra("SCAN_RESULT", 1), R.id.resultImage, R.id.titleLabel,
                R.id.subtitleLabel, R.id.continueScanButton, R.id.closeButton, R.id.goToLoyaltyCardButton);
        open(LoyaltyCardActivity.class, withUser(), R.id.closeButton, R.id.loyaltyListView, R.id.noCardsLabel);
        // HistoryActivity gets a newly constructed LoyaltyCard and no user.
        open(HistoryActivity.class, new Intent().putExtra("LOYALTY_CARD", new LoyaltyCard()), R.id.scanListView, R.id.closeButton);
        open(RefPointsDetailsActivity.class, withUser(), R.id.welcomeTextView, R.id.howTextView, R.id.refCodeTextView,
                R.id.textViewPoints, R.id.howToButton, R.id.shareButton, R.id.closeButton, R.id.buttonExchange);
        open(PetListActivity.class, withUser(), R.id.editButton, R.id.addButton, R.id.closeButton, R.id.noPetLabel, R.id.petListView);
        open(PetCreateEditActivity.class, withUser(), R.id.editTextPetName, R.id.editTextPetBirthdate, R.id.editTextPetBreed,
                R.id.dogButton, R.id.catButton, R.id.femaleButton, R.id.maleButton, R.id.notNeuteredButton,
                R.id.neuteredButton, R.id.saveButton, R.id.cancelButton, R.id.deleteButton, R.id.petPicture, R.id.editPetPicture);
        open(ReminderListActivity.class, withUser(), R.id.editButton, R.id.addButton, R.id.closeButton,
                R.id.noReminderLabel, R.id.reminderListView);
        open(ReminderCreateEditActivity.class, withUser(), R.id.editTextTime, R.id.editTextReminderName,
                R.id.editTextPetList, R.id.editTextRepeat, R.id.editTextNotes, R.id.cancelButton, R.id.saveButton,
                R.id.deleteButton, R.id.clearButton);
        // No ids are passed here, so the only check is that the scanner's window has a decor view.
        assertNotNull(open(QRCodeScanner.class, new Intent()).getWindow().getDecorView());

        // The three tabs: Home, Scan, Account.
        Activity tabs = open(LoyaltyTabActivity.class, withUser(), R.id.viewPager, R.id.versionNameTextView, R.id.myTabLayout,
                R.id.homeButton1, R.id.homeButton2, R.id.homeButton3, R.id.homeButton4, R.id.homeButton5, R.id.homeButton6,
                R.id.scanClinicButton, R.id.scanProductButton, R.id.textViewScanLeft, R.id.textViewClinicName);
        ((ViewPager) tabs.findViewById(R.id.viewPager)).setCurrentItem(2);
        // setCurrentItem(2) selects the third tab, whose views are not there straight away;
        // waitFor runs the main looper until saveButton appears and fails after 20 seconds.
        waitFor(() -> tabs.findViewById(R.id.saveButton) != null);
        // Looked up on the tab activity itself, because the account page's views sit in its view
        // hierarchy once the page is shown.
        for (int id : new int[]{R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextUserName, R.id.editTextPassword,
                R.id.editTextConfirmPassword, R.id.editTextBirthDate, R.id.offlineModeSwitch, R.id.logoutButton,
                R.id.deleteAccountButton, R.id.acceptEmailsCheckbox, R.id.usernameLabel, R.id.passwordLabel,
                R.id.confirmPasswordLabel, R.id.birthdateLabel})
            view(tabs, id);
    }
}
