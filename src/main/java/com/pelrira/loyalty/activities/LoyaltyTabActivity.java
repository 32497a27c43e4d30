/*
 * Hosts the app's three main tabs (home, scan, account details) in a ViewPager tied to a
 * TabLayout, shows the installed version name, and asks for calendar permissions one at a time.
 * The signed-in user arrives as a serialized intent extra and is used for background
 * synchronization. onSaveInstanceState stores a timestamp in the default SharedPreferences, and
 * onResume reads it to start a sync after more than 30 minutes away. Scan results come back
 * through onActivityResult and go to the scan fragment, which the adapter keeps in the
 * scanFragment field.
 */
package com.pelrira.loyalty.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.fragments.AccountDetailsFragment;
import com.pelrira.loyalty.fragments.HomeFragment;
import com.pelrira.loyalty.fragments.ScanFragment;
import com.pelrira.loyalty.miscellaneous.CalendarHelper;
import com.pelrira.loyalty.miscellaneous.Constants;
import com.pelrira.loyalty.miscellaneous.DisplayMessage;
import com.pelrira.loyalty.models.SynchroModel;

import java.util.ArrayList;
import java.util.List;

public class LoyaltyTabActivity extends AppCompatActivity {

    /**
     * Result code checked only for AFTER_SCAN_STARTED; its value 1 is the same as
     * Activity.RESULT_FIRST_USER, so a child activity returning RESULT_OK (-1) or RESULT_CANCELED
     * (0) does not restart a scan.
     */
    public static int RESTART_SCAN = 1;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Null when the launching intent has no "USER" extra; onResume then returns at once, skipping
     * both the sync and the new-version message.
     */
    private UserEntry user;
    private HomeFragment homeFragment;
    private ScanFragment scanFragment;
    private AccountDetailsFragment accountDetailsFragment;
    private TextView versionNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_tab);
        user = (UserEntry) getIntent().getSerializableExtra("USER");
        viewPager = findViewById(R.id.viewPager);
        // Must run before tabLayout.setupWithViewPager, because the tabs are built from the
        // adapter's page count.
        setupViewPager(viewPager);
        versionNameView = findViewById(R.id.versionNameTextView);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            versionNameView.setText("v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Display NOTHING otherwise
            e.printStackTrace();
        }
        tabLayout = findViewById(R.id.myTabLayout);

        tabLayout.setupWithViewPager(viewPager);
        // getTabAt(0..2) relies on exactly the three fragments added in setupViewPager; the text
        // set here is what the tabs show, since the adapter's getPageTitle returns null.
        tabLayout.getTabAt(0).setIcon(R.drawable.home).setText(getString(R.string.tab_0));
        tabLayout.getTabAt(1).setIcon(R.drawable.qr_code_button).setText(getString(R.string.tab_1));
        tabLayout.getTabAt(2).setIcon(R.drawable.settings_icon).setText(getString(R.string.tab_3));

        checkPermissions();
    }

    public void checkPermissions() {
        // Only one permission is requested per call: read is asked for here only if write is
        // already granted, otherwise onRequestPermissionsResult chains to the read request after
        // write is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR}, Constants.REQUEST_WRITE_CALENDAR_PERMISSION);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, Constants.REQUEST_READ_CALENDAR_PERMISSION);
        }
    }

    // Save the state when the app is going to the Background
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        long now = System.currentTimeMillis();
        // Just to check what time it was paused
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("app_paused_at", now);
        // commit writes synchronously, so the timestamp is on disk before the process can be
        // stopped in the background.
        editor.commit();
    }

    public void onResume() {
        super.onResume();
        if (user == null) {
            return;
        }
        // Just to check if we should synchronize or not
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // 30 minutes in milliseconds, i.e. 1,800,000.
        long lastPauseGapLimit = 30 * 60 * 1000;
        long pausedAt = prefs.getLong("app_paused_at", 0);
        // A value of 0 means no pause was recorded or it was already used. Example: saved at T and
        // resumed at T + 31 min gives a gap of 1,860,000 ms, above the limit, so a sync starts; a
        // resume after 10 min does not.
        if (pausedAt > 0 && (System.currentTimeMillis() - pausedAt) > (lastPauseGapLimit)) {
            SharedPreferences.Editor editor = prefs.edit();
            // Resetting to 0 stops a second sync on the next resume until another
            // onSaveInstanceState records a new time.
            editor.putLong("app_paused_at", 0);
            editor.commit();
            // Sync runs off the main thread so onResume does not block; getContext is used because
            // inside the anonymous Thread "this" is the Thread, not the activity.
            new Thread() {
                public void run() {
                    SynchroModel synchro = new SynchroModel();
                    synchro.sync(getContext(), user);
                }
            }.start();
        }

        // One-shot message: the flag is cleared right after the dialog is shown, so it appears on
        // a single resume only.
        if (prefs.getBoolean("DISPLAY_NEW_VERSION_MESSAGE_1", false)) {
            DisplayMessage.displayMessage(this, getResources().getString(R.string.information_title), getResources().getString(R.string.new_app_version_msg_1));

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("DISPLAY_NEW_VERSION_MESSAGE_1", false);
            editor.commit();
        }

    }

    private void setupViewPager(ViewPager viewPager) {
        // Insertion order fixes the positions: 0 home, 1 scan, 2 account details;
        // setCurrentItem(1) elsewhere depends on the scan tab being second.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        homeFragment = new HomeFragment();
        scanFragment = new ScanFragment();
        accountDetailsFragment = new AccountDetailsFragment();
        adapter.addFrag(homeFragment, getString(R.string.tab_0));
        adapter.addFrag(scanFragment, getString(R.string.tab_1));
        adapter.addFrag(accountDetailsFragment, getString(R.string.tab_3));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case Constants.REQUEST_CAMERA_PERMISSION: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        int nb = 0;
                    }
                }
                break;
            }

            // When write access is granted, read access is requested next if still missing; once
            // both are held the calendar is rebuilt by deleting and then creating it. A denial or
            // an empty result array does nothing.
            case Constants.REQUEST_WRITE_CALENDAR_PERMISSION: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, Constants.REQUEST_READ_CALENDAR_PERMISSION);
                        } else {
                            CalendarHelper.deleteCalendar(this);
                            CalendarHelper.createCalendar(this);
                        }
                    }
                }
                break;
            }

            // Reached after the chained read request; on grant the calendar is rebuilt the same
            // way as in the write case.
            case Constants.REQUEST_READ_CALENDAR_PERMISSION: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        CalendarHelper.deleteCalendar(this);
                        CalendarHelper.createCalendar(this);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the returned intent is read without a null check, so the scanner must
        // always return data carrying "SCANNED_QR_CODE".
        if (requestCode == Constants.SCAN_CLINIC_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                String clinicCode = data.getStringExtra("SCANNED_QR_CODE");
                scanFragment.receivedClinicCode(clinicCode);
            }
        } else if (requestCode == Constants.SCAN_PRODUCT_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                String productCode = data.getStringExtra("SCANNED_QR_CODE");
                scanFragment.receivedProductCode(productCode);
            }
        } else if (requestCode == Constants.AFTER_SCAN_STARTED) {
            // The post-scan screen asks for another scan by returning RESTART_SCAN: the pager
            // moves to the scan tab and the product scan starts again.
            if (resultCode == RESTART_SCAN) {
                viewPager.setCurrentItem(1);
                scanFragment.scanProductButtonClicked();
            }
        }
    }

    /**
     * Moves to the home tab and asks about the free gift; "yes" switches to the scan tab and
     * starts a product scan, "no" only closes the dialog.
     */
    public void displayMessageBeforeLastScan() {
        viewPager.setCurrentItem(0);
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog)
                .setTitle("")
                .setMessage(getString(R.string.free_gift_available_message))
                .setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        viewPager.setCurrentItem(1);
                        scanFragment.scanProductButtonClicked();
                    }
                })
                .setNegativeButton(getString(R.string.no_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Moves to the home tab to show the redeem success message; confirming moves the pager to the
     * scan tab.
     */
    public void displayCongratsMessage() {
        viewPager.setCurrentItem(0);
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog)
                .setTitle("")
                .setMessage(getString(R.string.redeem_success_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        viewPager.setCurrentItem(1);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Does not call super, so the back button neither finishes this activity nor returns to the
     * previous screen.
     */
    @Override
    public void onBackPressed() {
        // disable go back to home page
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning false reports the up navigation as not handled.
        return false;
    }

    public Context getContext() {
        return this;
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists indexed by page position; titles are stored but never returned, because
         * getPageTitle yields null.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /** A recreated screen gets back the fragments it had, not the new ones: the scan tab is the one shown. */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The update of scanFragment keeps onActivityResult and the dialog buttons calling the
            // fragment that is actually attached, not the unattached one created in
            // setupViewPager.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof ScanFragment) {
                scanFragment = (ScanFragment) fragment;
            }
            return fragment;
        }

        /**
         * Must be called before the adapter is set on the pager, since getCount and getItem read
         * these lists directly.
         */
        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Null leaves the tab text to the setText calls in onCreate, which setupWithViewPager
            // would otherwise replace with these titles.
            return null;
        }
    }

    public UserEntry getCurrentUser() {
        return user;
    }

    /**
     * Replaces the user that later onResume calls pass to the background sync.
     */
    public void setUser(UserEntry user) {
        this.user = user;
    }
}
