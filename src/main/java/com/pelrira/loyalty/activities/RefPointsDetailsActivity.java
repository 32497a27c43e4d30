/*
 * Shows a user's referral summary (greeting, referral code and available referral points), lets
 * them share the code or open an explanation page, and converts referral points into scans on
 * their current loyalty card. exchangePoints takes the first unfinished card and works out how
 * many whole loyalty points the referral points buy. It lowers that count so the card stays below
 * its gift threshold, then asks for confirmation. On confirmation the dialog listener inserts one
 * scan per point, deducts the spent referral points, saves the user locally and starts a
 * background sync. The fields card and pointsToExchange carry the computed values from
 * exchangePoints to that listener.
 */
package com.pelrira.loyalty.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.ProductRange;
import com.pelrira.loyalty.classes.Scan;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.DisplayMessage;
import com.pelrira.loyalty.models.LoyaltyCardModel;
import com.pelrira.loyalty.models.ProductRangeModel;
import com.pelrira.loyalty.models.ScanModel;
import com.pelrira.loyalty.models.SynchroModel;
import com.pelrira.loyalty.models.UserModel;

import java.util.ArrayList;

public class RefPointsDetailsActivity extends AppCompatActivity {
    private TextView                welcomeTextView;
    private TextView                howTextView;
    private TextView                refCodeTextView;
    private TextView                refPointSentence;
    private Button                  exchangeButton;
    private ConstraintLayout        shareButton;
    private ConstraintLayout        howButton;
    private ImageView               closeButton;
    /**
     * Taken from the USER extra and dereferenced at once in onCreate, so the activity must be
     * started with it.
     */
    private UserEntry               user;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ref_points_details);

        // Get user from intent
        user = (UserEntry)getIntent().getSerializableExtra("USER");

        welcomeTextView = findViewById(R.id.welcomeTextView);
        howTextView     = findViewById(R.id.howTextView);
        refCodeTextView = findViewById(R.id.refCodeTextView);
        refPointSentence = findViewById(R.id.textViewPoints);

        String msg = getString(R.string.myhappyfriend_title);
        welcomeTextView.setText(String.format(msg, user.first_name));

        refCodeTextView.setText(user.referral_code);

        msg = getString(R.string.myhappyfriend_available_points);
        // Referral points are stored as text; Integer.valueOf parses them and throws
        // NumberFormatException if the text is not a whole number.
        refPointSentence.setText(String.format(msg, Integer.valueOf(user.ref_points_earned)));

        // Configure underlined text view
        msg = getString(R.string.myhappyfriend_question);
        SpannableString spanString = new SpannableString(msg);
        // The span covers the full string, so the whole question is underlined.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        howTextView.setText(spanString);

        // Configure how to button
        howButton = findViewById(R.id.howToButton);
        howButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("WHAT_TO_DISPLAY", 2);
                startActivity(intent);
            }
        });

        // Configure close button
        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Configure share button
        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // The shared message is the template with the user's referral code inserted.
                String msg = String.format(getString(R.string.share_code_sentence), user.referral_code);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                intent.setType("text/plain");

                // A chooser with no title lets the user pick any app that handles a plain-text
                // ACTION_SEND.
                startActivity(Intent.createChooser(intent, null));
            }
        });

        // Configure exchange button
        exchangeButton = findViewById(R.id.buttonExchange);
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                exchangePoints();
            }
        });
    }

    /**
     * Fields rather than locals because the dialog listener reads them after exchangePoints has
     * returned; opening a second dialog before answering the first overwrites them.
     */
    private int pointsToExchange;
    private LoyaltyCard card;

    private void exchangePoints()
    {
        ProductRange                productRange;
        ArrayList<Scan>             scanArray;
        String                      message;
        ArrayList<LoyaltyCard>      cardArray;
        DialogInterface.OnClickListener dialogListener;

        // Retrieve unfinished loyalty card
        cardArray = LoyaltyCardModel.getUnfinishedCards(user.user_id);
        // A null or empty list falls through to the same "no active card" error as a null card.
        if ((cardArray != null) && (cardArray.size() > 0)) {

            // Get unfinish card
            card = LoyaltyCardModel.getUnfinishedCards(user.user_id).get(0);

            // Check card
            if (card != null) {

                // Get product range for card
                productRange = ProductRangeModel.getFromId(card.product_range_id);

                // Get scan array
                scanArray = ScanModel.getScansForCard(card.loyalty_card_id);

                // get number of loyalty points earned with ref points
                pointsToExchange = Integer.valueOf(user.ref_points_earned) / Integer.valueOf(productRange.ref_points_per_loyalty_point);

                if (pointsToExchange == 0) {
                    // Not enough points to exchange ref points

                    message = getString(R.string.myhappyfriends_not_enough_points_error_message);

                    DisplayMessage.displayError(this, message);
                } else {
                    // Calculate real number of loyalty points earned
                    while (scanArray.size() + pointsToExchange >= Integer.valueOf(productRange.points_for_gift)) {
                        pointsToExchange--;
                    }

                    // Reached when the card is exactly one scan short of its gift, e.g. 9 scans
                    // with the gift at 10.
                    if (pointsToExchange == 0) {
                        // Card cannot take any exchanged point

                        DisplayMessage.displayError(this, getString(R.string.referral_error_msg_2));
                    } else {
                        // Let's get confirmation before exchanging
                        message = String.format(getString(R.string.myhappyfriends_exchange_confirmation_message),
                                pointsToExchange,
                                (pointsToExchange * Integer.valueOf(productRange.ref_points_per_loyalty_point)));

                        dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Scan  scan;
                                long    timestamp;

                                // The same listener serves both buttons; only the positive button
                                // changes anything, and the negative one just lets the dialog
                                // close.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // One base time is taken for the batch; each scan uses it
                                        // and then advances it, so three scans get t, t+500 and
                                        // t+1000.
                                        timestamp = System.currentTimeMillis();

                                        // Add n scans to card
                                        for (int i = 0; i < pointsToExchange; i++) {
                                            scan = new Scan();
                                            scan.scan_id = "TEMP_" + timestamp;
                                            scan.product_id = "1";   // Use fake product ID
                                            scan.clinic_id = "1";   // Use fake clinic ID
                                            scan.loyalty_card_id = card.loyalty_card_id;
                                            scan.qr_code = "0";   // Use fake QR code
                                            scan.check_result = "5";   // Fixed check result for exchanged points
                                            scan.scanned_on = "" + timestamp;
                                            scan.modified_on = "" + timestamp;

                                            ScanModel.insert(scan);

                                            // Advancing the time gives each scan a distinct
                                            // scan_id and scanned_on, because both are built from
                                            // timestamp.
                                            timestamp += 500;       // Space scan timestamps by 500 ms
                                        }

                                        // Remove consumed points from ref points earned by the user
                                        int availableRefPoints = Integer.valueOf(user.ref_points_earned) - (Integer.valueOf(productRange.ref_points_per_loyalty_point) * pointsToExchange);
                                        user.ref_points_earned = "" + availableRefPoints;
                                        user.modified_on = "" + System.currentTimeMillis();

                                        // Save and synchronize user
                                        UserModel.save(user);
                                        new Thread() {
                                            @Override
                                            public void run()
                                            {
                                                new SynchroModel().sync(getContext(), user);
                                            }
                                        }.start();

                                        // Update sentence
                                        String msg = getString(R.string.myhappyfriend_available_points);
                                        // Re-renders the sentence from the updated user so the
                                        // remaining referral points show at once.
                                        refPointSentence.setText(String.format(msg, Integer.valueOf(user.ref_points_earned)));
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };
                        new AlertDialog.Builder(this)
                                .setMessage(message)
                                .setPositiveButton(getString(R.string.yes_button), dialogListener)
                                .setNegativeButton(getString(R.string.no_button), dialogListener)
                                .show();
                    }
                }
            } else {
                // No active loyalty card - Exit

                DisplayMessage.displayError(this, getString(R.string.referral_error_msg_1));
            }
        } else {
            // No active loyalty card - Exit

            DisplayMessage.displayError(this, getString(R.string.referral_error_msg_1));
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back simply closes this screen.
        finish();
    }

    private Context getContext()
    {
        return this;
    }
}
