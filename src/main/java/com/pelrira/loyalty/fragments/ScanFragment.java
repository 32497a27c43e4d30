/*
 * Runs the clinic-then-product scanning session of the loyalty app. A clinic QR scan opens a
 * session that lives in the default SharedPreferences (LAST_CLINIC_SCAN_TIME, LAST_CLINIC_ID,
 * SCAN_LEFT), so it survives the view being rebuilt. A Timer task ticks every second: it rereads
 * those keys, updates the buttons and the remaining-time label, and cancels itself once the 300000
 * ms window passes or no scans are left. receivedProductCode turns each product code into a local
 * Scan under a loyalty card, giving both temporary TEMP_ ids. Background threads then send them to
 * the server and write the returned ids back into the local database.
 */
package com.pelrira.loyalty.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.activities.AfterScanActivity;
import com.pelrira.loyalty.activities.LoyaltyTabActivity;
import com.pelrira.loyalty.classes.Clinic;
import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.Product;
import com.pelrira.loyalty.classes.Scan;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.Constants;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.miscellaneous.DisplayMessage;
import com.pelrira.loyalty.miscellaneous.QRCodeScanner;
import com.pelrira.loyalty.models.ClinicModel;
import com.pelrira.loyalty.models.LoyaltyCardModel;
import com.pelrira.loyalty.models.ProductModel;
import com.pelrira.loyalty.models.ProductRangeModel;
import com.pelrira.loyalty.models.ScanModel;
import com.pelrira.loyalty.models.UserModel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Locale;

/**
 * Holds the views that the countdown updates, together with the session start time and the token
 * used by the upload threads.
 */
public class ScanFragment extends Fragment {
    private ConstraintLayout scanClinicButton;
    private ConstraintLayout scanProductButton;
    private TextView scanLeftLabel;
    private TextView clinicName;
    /**
     * Millisecond time of the clinic scan that opened the session, or 0 when none is open; each
     * countdown tick reloads it from preferences.
     */
    private long lastClinicScanTime;
    /**
     * Set by the background thread started in scanProductButtonClicked and read by the upload
     * threads in receivedProductCode; it is null until that thread has stored a value.
     */
    private String token;


    /**
     * Non-null while a countdown runs; callers check it before scheduling so only one task ticks,
     * and the task sets it back to null when the session ends.
     */
    private Timer countdownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_scan, container, false);

        // Get the Views from the interface
        scanClinicButton = rootView.findViewById(R.id.scanClinicButton);

        scanClinicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan(Constants.SCAN_CLINIC_RESULT);
            }
        });

        scanProductButton = rootView.findViewById(R.id.scanProductButton);

        scanProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanProductButtonClicked();
            }
        });


        scanLeftLabel = rootView.findViewById(R.id.textViewScanLeft);
        // The clinic name stays hidden until a countdown tick shows it together with the product
        // button.
        clinicName = rootView.findViewById(R.id.textViewClinicName); clinicName.setVisibility(View.INVISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Reads the stored session so a session opened earlier is still shown after the view is
        // rebuilt.
        lastClinicScanTime = prefs.getLong("LAST_CLINIC_SCAN_TIME", 0);
        int numberScansLeft = prefs.getInt("SCAN_LEFT", 0);
        long currentTime = System.currentTimeMillis();

        // Closed look by default; when a session is open, the first tick runs at once and
        // overrides it.
        scanProductButton.setVisibility(View.INVISIBLE);
        scanClinicButton.setBackgroundColor(getContext().getResources().getColor(R.color.dark_gray));

        //If a clinic scan session is still active, start the countdown to show the correct interface.
        // A countdown still running from an earlier view of this fragment goes on, and its next
        // tick shows the session on the new view.
        if(countdownTimer == null && currentTime > lastClinicScanTime && currentTime < lastClinicScanTime + 300000L && numberScansLeft > 0) {
            // Example: session opened at T, now T+120000 with 3 scans left; 120000 < 300000 and 3
            // > 0, so a timer is created.
            countdownTimer = new Timer();
            // Delay 0 and a 1000 ms period, so the label is filled at once and then refreshed
            // every second.
            countdownTimer.schedule(new SessionCountdownTask(), 0, 1000);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The countdown's task needs the activity, so it stops with the fragment.
        if (countdownTimer != null) {
            // Cancelling stops later ticks but does not interrupt a tick that is already running.
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Starts the token fetch on a background thread without waiting for it, then opens the scanner
     * only when preferences hold a non-zero start time, a clinic id and at least one scan;
     * otherwise the tap does nothing.
     */
    public void scanProductButtonClicked() {
        final UserEntry user = ((LoyaltyTabActivity) getActivity()).getCurrentUser();
        Thread myThread = new Thread(){
            @Override
            public void run() {
                // Stored in the field so the upload threads of the next product scan can use it.
                token = UserModel.handleTokenForUser(user.user_id);
            }
        };
        myThread.start();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        long lastClinicScanTime = prefs.getLong("LAST_CLINIC_SCAN_TIME", 0);
        String lastClinicId = prefs.getString("LAST_CLINIC_ID", "");
        int numberScansLeft = prefs.getInt("SCAN_LEFT", 0);
        if(lastClinicScanTime != 0 && !lastClinicId.equals("") && numberScansLeft > 0) {
            //User still in correct window: So begin product scanning.
            scan(Constants.SCAN_PRODUCT_RESULT);
        }
    }

    /**
     * The request code is passed to the activity's startActivityForResult, so the scan result
     * comes back to the activity tagged with that code. When the camera permission is missing,
     * this call only asks for it and does not open the scanner.
     */
    private void scan(int scanRequest) {

        // checkSelfPermission returns either granted or denied, so anything other than denied
        // counts as granted.
        boolean permissionGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_DENIED;
        if (!permissionGranted) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, Constants.REQUEST_CAMERA_PERMISSION);
        } else {
            Intent myIntent = new Intent(getActivity(), QRCodeScanner.class);
            getActivity().startActivityForResult(myIntent, scanRequest);
        }
    }

    /**
     * Validates a scanned clinic code, looks up the clinic, opens a fresh session in preferences
     * and makes sure a countdown is running.
     */
    public void receivedClinicCode(String clinicCode) {
        //If qr code is of distributor type, extract the actual qr code from it.
        if(clinicCode.trim().length() > 15 && clinicCode.contains("?qr_code=")) {
            // Example: a distributor string ending in ?qr_code=ABCDEFGHIJ yields ABCDEFGHIJ; the
            // length test uses the trimmed string, but the cut is taken from the untrimmed one.
            clinicCode = clinicCode.substring(clinicCode.indexOf("?qr_code=") + "?qr_code=".length());
        }

        // Exactly 10 characters are accepted, so an extracted part of any other length is rejected
        // here too.
        if (clinicCode.length() != 10) {
            DisplayMessage.displayError(getActivity(), getString(R.string.clinic_scan_error_1));
        } else {
            Clinic myClinic = ClinicModel.getFromQrCode(clinicCode);
            if (myClinic != null) {
                // The name is set while still hidden; the next tick makes it visible.
                clinicName.setText(myClinic.name);

                long scanDate = System.currentTimeMillis();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = prefs.edit();

                // Opening a session always resets SCAN_LEFT to Constants.SCAN_PER_SESSION, even if
                // a previous session still had scans left; commit writes synchronously, so the
                // next tick reads the new values.
                editor.putLong("LAST_CLINIC_SCAN_TIME", scanDate);
                editor.putString("LAST_CLINIC_ID", myClinic.clinic_id);
                editor.putInt("SCAN_LEFT", Constants.SCAN_PER_SESSION);
                editor.commit();

                // Also kept in the field, although each tick reloads it from preferences.
                lastClinicScanTime = scanDate;



                // If a countdown is already running, it picks up the new session on its next tick
                // instead of a second timer being created.
                if (countdownTimer == null) {
                    countdownTimer = new Timer();
                    countdownTimer.schedule(new SessionCountdownTask(), 0, 1000);
                }
            } else {
                DisplayMessage.displayError(getActivity(), getString(R.string.clinic_scan_error_2));
            }
        }
    }

    /**
     * Opens the result screen. receivedProductCode passes -1 for rejected codes and otherwise the
     * value from its validity check.
     */
    private void displayAfterScanResult(int scanResult) {
        Intent afterScanIntent = new Intent(getContext(), AfterScanActivity.class);
        afterScanIntent.putExtra("SCAN_RESULT", scanResult);
        afterScanIntent.putExtra("USER", ((LoyaltyTabActivity) getActivity()).getCurrentUser());
        // Launched from the activity with AFTER_SCAN_STARTED, so the result is delivered to the
        // activity rather than to this fragment.
        getActivity().startActivityForResult(afterScanIntent, Constants.AFTER_SCAN_STARTED);
    }

    //Doubles single quotes so a value can be placed inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // Null passes through as null; for example O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Classifies the code as a tag or a no-tag code, finds the product, rejects repeated codes,
     * then finds or creates the user's card for the product range and builds a Scan. Depending on
     * the card's points, it either asks before completing the card or saves the scan and uploads
     * it.
     */
    public void receivedProductCode(String productCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        int scansLeft = prefs.getInt("SCAN_LEFT", 0);
        String lastClinicId = prefs.getString("LAST_CLINIC_ID", "");
        // The clinic from the stored session supplies the no-tag marker and the country used for
        // the points target.
        Clinic myClinic = ClinicModel.getFromId(lastClinicId);
        final boolean isNoTagScan;
        final UserEntry user = ((LoyaltyTabActivity) getActivity()).getCurrentUser();




        //Check if qr is a TAG or a No Tag; If neither of them, respond with invalid QR.
        if(productCode.length() == 10 &&
                scansLeft > 0 && !lastClinicId.trim().equals(""))  {
            // Tag path: exactly 10 characters with an open session in preferences.
            isNoTagScan = false;
        } else {
            //Checking if qr is no tag
            if(productCode.contains(myClinic.qr_code) && productCode.contains("_NOSTICKER")) {
                // No-tag path: any length, containing the clinic's qr_code and _NOSTICKER;
                // scansLeft is not checked on this path.
                isNoTagScan = true;
            } else {
                // -1 tells the result screen that the code was rejected.
                displayAfterScanResult(-1);
                return;
            }
        }


        final Product myProduct;
        if (isNoTagScan) {
            // Every no-tag scan looks up the same fixed product code rather than the scanned
            // string, and the result is not null-checked as it is on the tag path.
            myProduct = ProductModel.getProductFromQrCode("0010000000");
        } else {
            myProduct = ProductModel.getProductFromQrCode(productCode);
            if(myProduct == null) {
                displayAfterScanResult(-1);
                return;
            }
        }

        //Check if qr code already scanned
        if(ScanModel.checkIfQrCodeAlreadyScanned(productCode)) {
            // The raw scanned string is checked for both kinds, so a repeated no-tag string is
            // rejected as well.
            displayAfterScanResult(-1);
            return;
        }

        // One timestamp feeds both temporary ids and all timestamps, so a card and a scan created
        // in the same call share the suffix, for example TEMP_12345.
        final long now = System.currentTimeMillis();

        //Get the loyalty card for that particular product.
        LoyaltyCard currentLc = LoyaltyCardModel.getCurrentCardForUser(user.user_id, myProduct.product_range_id);
        if(currentLc == null) {
            //First time getting this particular product;
            LoyaltyCard newMyLc = new LoyaltyCard();
            // Locale.ROOT keeps the digits ASCII whatever the device locale is.
            newMyLc.loyalty_card_id = String.format(Locale.ROOT, "TEMP_%d", now);
            newMyLc.user_id = user.user_id;
            newMyLc.product_range_id = myProduct.product_range_id;
            newMyLc.current_points = "0";
            newMyLc.created_on = ""+now;
            newMyLc.completed_on = "0";
            newMyLc.modified_on = newMyLc.created_on;
            // The card is saved before the scan is built, so the scan can refer to its id.
            LoyaltyCardModel.save(newMyLc);
            currentLc = newMyLc;
        }
        final LoyaltyCard myLc = currentLc;


        //Creating Scan
        final Scan myScan = new Scan();
        // This TEMP_ id is later matched with LIKE to swap in the server id.
        myScan.scan_id = String.format(Locale.ROOT, "TEMP_%d", now);
        myScan.product_id = myProduct.product_id;
        myScan.clinic_id = lastClinicId;
        myScan.loyalty_card_id = myLc.loyalty_card_id;
        myScan.qr_code = productCode;
        myScan.scanned_on = String.valueOf(now);
        myScan.modified_on = String.valueOf(now);

        // Default target; only the country-2 branches below change it.
        int requiredPoints = 6;

        // The range id is parsed from the range record that the product points to.
        long productRangeId = Long.valueOf(ProductRangeModel.getFromId(myProduct.product_range_id).product_range_id);

        // Range 1 and every no-tag scan use the clinic's country: country 2 gives 5 points, while
        // country 1 or any other country keeps 6.
        if(productRangeId == 1) {
            int countryId = Integer.valueOf(myClinic.country_id);

            if(countryId == 1) {
                requiredPoints = 6;
            } else if (countryId == 2) {
                requiredPoints = 5;
            }
        } else if(isNoTagScan) {
            int countryId = Integer.valueOf(myClinic.country_id);

            if(countryId == 1) {
                requiredPoints = 6;
            } else if (countryId == 2) {
                requiredPoints = 5;
            }
        }


        // Read before this scan is stored, so the comparison asks whether this scan is the card's
        // last point.
        int pointsOnCard = LoyaltyCardModel.getPointsOnLoyaltyCard(myLc.loyalty_card_id);
        // Example: a target of 5 with 4 points on the card takes this branch.
        if (pointsOnCard == requiredPoints-1) {
            //Last point of the card: ask before completing it and creating a new active card.

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog);

            builder.setTitle("")
                    .setMessage(getString(R.string.redeem_warning_message))
                    .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The check_result values here differ from those set on the regular
                            // path.
                            if(isNoTagScan) {
                                myScan.qr_code = "NO_STICKER";
                                myScan.check_result = "7";
                            } else {
                                myScan.qr_code = productCode;
                                myScan.check_result = "2";
                            }

                            // The completed card is stamped with the scan time.
                            myLc.completed_on = String.valueOf(now);
                            myLc.modified_on = String.valueOf(now);

                            // The scan and the completed card are stored locally before any upload
                            // starts.
                            ScanModel.insert(myScan);
                            LoyaltyCardModel.save(myLc);

                            //Update remote
                            Thread myThread = new Thread(){
                                @Override
                                public void run() {
                                    // Sends the completed card using the token field as it stands
                                    // when this thread runs.
                                    LoyaltyCardModel.updateRemote(myLc, token);
                                }
                            };
                            myThread.start();

                            // currentTimeMillis is at least now, so adding 1234 keeps this card's
                            // TEMP_ id different from the one created earlier in this call.
                            long newDate = System.currentTimeMillis() + 1234;

                            final LoyaltyCard newLc = new LoyaltyCard();
                            newLc.loyalty_card_id = "TEMP_" + newDate;
                            newLc.user_id = user.user_id;
                            newLc.product_range_id = myLc.product_range_id;
                            newLc.current_points = "0";
                            newLc.created_on = "" + newDate;
                            newLc.completed_on = "0";
                            newLc.modified_on = "" + newDate;
                            // Opens an empty active card for the same range, so later scans have a
                            // card to attach to.
                            LoyaltyCardModel.insert(newLc);

                            //Insert new lc on remote
                            myThread = new Thread(){
                                @Override
                                public void run() {
                                    String newCardServerId = LoyaltyCardModel.insertRemote(newLc, token);

                                    // insertRemote returning 0 is treated as failure, and the
                                    // temporary id is then kept.
                                    if(!newCardServerId.equals("0")) {
                                        LoyaltyCardModel.updateLoyaltyCard(newLc.loyalty_card_id, newCardServerId);
                                    }
                                }
                            };
                            myThread.start();


                            // A card that still has a TEMP_ id must get its server id first,
                            // because the scan is sent with that id.
                            if(myLc.loyalty_card_id.contains("TEMP")) {
                                myThread = new Thread() {
                                    @Override
                                    public void run() {
                                        String cardServerId = LoyaltyCardModel.insertRemote(myLc, token);

                                        if(!cardServerId.equals("0")) {
                                            LoyaltyCardModel.updateLoyaltyCard(myLc.loyalty_card_id, cardServerId);
                                            myScan.loyalty_card_id = cardServerId;
                                            String scanServerId = ScanModel.insertRemote(myScan, token);

                                            if(!scanServerId.equals("0")) {
                                                // The local scan row, found by its temporary id,
                                                // receives both server ids; escaping keeps any
                                                // quotes inside the literals.
                                                DBManager.executeQuery(String.format("UPDATE scan SET id = '%s', loyalty_card_id = '%s' WHERE id LIKE '%s'", escapeSql(scanServerId), escapeSql(myScan.loyalty_card_id), escapeSql(myScan.scan_id)));
                                            }
                                            // In this branch the user's scans are checked only
                                            // after the card's server id has arrived.
                                            ScanModel.checkScansForUser(user);
                                        }
                                    }
                                };myThread.start();
                            } else {
                                myThread = new Thread() {
                                    @Override
                                    public void run() {
                                        // An existing card is updated remotely in this thread too,
                                        // and the scan is then inserted.
                                        LoyaltyCardModel.updateRemote(myLc, token);

                                        String scanServerId = ScanModel.insertRemote(myScan, token);

                                        if(!scanServerId.equals("0")) {
                                            DBManager.executeQuery(String.format("UPDATE scan SET id = '%s' WHERE id LIKE '%s'", escapeSql(scanServerId), escapeSql(myScan.scan_id)));
                                        }

                                        ScanModel.checkScansForUser(user);
                                    }
                                };myThread.start();
                            }


                            ((LoyaltyTabActivity) getActivity()).displayCongratsMessage();
                        }
                    })
                    .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                        // Choosing No stores nothing and sends nothing.
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();



            //Clear shared preferences to mark the end of the scan cycle.
            SharedPreferences.Editor editor = prefs.edit();
            // show does not wait for an answer, so the session is cleared whether the user picks
            // Yes or No, and the next tick resets the interface.
            editor.putLong("LAST_CLINIC_SCAN_TIME", 0);
            editor.putString("LAST_CLINIC_ID", "");
            editor.putInt("SCAN_LEFT", 0);
            editor.commit();
        } else {
            // Regular point: the scan is saved and one scan is taken off the session.
            if(isNoTagScan) {
                myScan.qr_code = "NO_STICKER";
                myScan.check_result = "6";
            } else {
                myScan.qr_code = productCode;
                myScan.check_result = "0";
            }

            ScanModel.save(myScan);

            // No-tag scans get 1 without a remote check; tag scans call checkSpecificScanValidity
            // on the calling thread with the current token.
            int scanReviewResult = 0;
            if(isNoTagScan) {
                scanReviewResult = 1;
            } else {
                scanReviewResult = ScanModel.checkSpecificScanValidity(myScan.scan_id, token);
            }


            // Example: 3 scans left becomes 2; at 0 the next tick closes the session.
            int newScansLeft = scansLeft - 1;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("SCAN_LEFT", newScansLeft);
            editor.commit();



            if(myLc.loyalty_card_id.contains("TEMP")) {
                Thread myThread = new Thread() {
                    @Override
                    public void run() {
                        // This thread fetches its own token instead of relying on the field.
                        String currToken = UserModel.handleTokenForUser(user.user_id);
                        String cardServerId = LoyaltyCardModel.insertRemote(myLc, currToken);

                        if(!cardServerId.equals("0")) {
                            LoyaltyCardModel.updateLoyaltyCard(myLc.loyalty_card_id, cardServerId);
                            myScan.loyalty_card_id = cardServerId;
                            String scanServerId = ScanModel.insertRemote(myScan, currToken);
                            if(!scanServerId.equals("0")) {
                                DBManager.executeQuery(String.format("UPDATE scan SET id = '%s', loyalty_card_id = '%s' WHERE id LIKE '%s'", escapeSql(scanServerId), escapeSql(myScan.loyalty_card_id), escapeSql(myScan.scan_id)));
                            }
                        }

                        // Runs even when the card insert returned 0, unlike the completion branch.
                        ScanModel.checkScansForUser(user);
                    }
                };myThread.start();
            } else {
                Thread myThread = new Thread() {
                    @Override
                    public void run() {
                        String scanServerId = ScanModel.insertRemote(myScan, token);
                        if(!scanServerId.equals("0")) {
                            DBManager.executeQuery(String.format("UPDATE scan SET id = '%s' WHERE id LIKE '%s'", escapeSql(scanServerId), escapeSql(myScan.scan_id)));
                        }
                        ScanModel.checkScansForUser(user);
                    }
                };myThread.start();
            }



            // The points are read again after the save; if only one point is now missing, for
            // example 5 of 6, the activity's warning about the last scan is shown instead of the
            // result screen.
            if (LoyaltyCardModel.getPointsOnLoyaltyCard(myLc.loyalty_card_id) == requiredPoints-1) {
                ((LoyaltyTabActivity) getActivity()).displayMessageBeforeLastScan();
            } else {
                displayAfterScanResult(scanReviewResult);
            }
        }

    }

    /**
     * Runs on the Timer's thread, recomputes the session state from preferences and posts every
     * view change to the UI thread.
     */
    private class SessionCountdownTask extends TimerTask {

        @Override
        public void run() {

            //Refresh shared variables
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            final int numberScansLeft = prefs.getInt("SCAN_LEFT", 0);
            // Reloaded on every tick so that changes written by receivedClinicCode and
            // receivedProductCode take effect.
            lastClinicScanTime = prefs.getLong("LAST_CLINIC_SCAN_TIME", 0);

            long currentTime = System.currentTimeMillis();
            final long sessionEndTime = lastClinicScanTime + 300000L;

            //If the clinic scan session is still active, show the correct interface.
            if (lastClinicScanTime > 0 && currentTime > lastClinicScanTime && currentTime < sessionEndTime && numberScansLeft > 0) {
                //Show the time left as min:sec.
                long millisecondsLeft = sessionEndTime - currentTime;
                // Example: 125500 ms left gives 2 minutes and 125 - 120 = 5 seconds, shown as
                // 2:05.
                int minutes = (int) (millisecondsLeft / 1000.f / 60.f);
                int seconds = (int) ((millisecondsLeft / 1000) - (minutes * 60));
                // The string resource holds MAX_PRODUCT and TIME_LEFT placeholders, which are
                // replaced here.
                String interfaceTextString = getString(R.string.scan_time_left).replace("MAX_PRODUCT", numberScansLeft + "");
                // Seconds below 10 are zero-padded so the label reads 2:05, not 2:5.
                if(seconds < 10) {
                    interfaceTextString = interfaceTextString.replace("TIME_LEFT", String.format("%d:0%d", minutes, seconds));
                } else {
                    interfaceTextString = interfaceTextString.replace("TIME_LEFT", String.format("%d:%d", minutes, seconds));
                }

                final String toDisplay = interfaceTextString;
                // Views may only be changed on the UI thread, so the update is posted there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanClinicButton.setBackgroundColor(getContext().getResources().getColor(R.color.vetGreen));
                        scanProductButton.setVisibility(View.VISIBLE);
                        scanLeftLabel.setText(toDisplay);
                        clinicName.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                //Session over: reset the interface and stop the timer.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanClinicButton.setBackgroundColor(getContext().getResources().getColor(R.color.dark_gray));
                        scanProductButton.setVisibility(View.INVISIBLE);
                        scanLeftLabel.setText("");
                        clinicName.setVisibility(View.INVISIBLE);
                    }
                });
                // Cancelling from inside its own task stops later runs, and clearing the field
                // lets the next clinic scan or view creation start a new timer.
                countdownTimer.cancel();
                countdownTimer = null;

            }
        }
    }
}
