/*
 * Shows the outcome of a scan whose code arrives in the "SCAN_RESULT" int extra, choosing the
 * image, title and subtitle from it. The passed user is kept only to be forwarded to the loyalty
 * card screen. Continue hands RESTART_SCAN back to the caller and closes; close just finishes.
 */
package com.pelrira.loyalty.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.UserEntry;

public class AfterScanActivity extends AppCompatActivity {

    private Button continueScanButton;
    private ImageView closeButton;
    private ImageView resultImage;
    private TextView titleLabel;
    private TextView subtitleLabel;
    private TextView goToLoyaltyCardsButton;
    private int result;
    private UserEntry user = null;          // user data

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_scan);

        resultImage = findViewById(R.id.resultImage);
        titleLabel = findViewById(R.id.titleLabel);
        subtitleLabel = findViewById(R.id.subtitleLabel);

        // get User object from the calling activity
        Intent intent = getIntent();
        // May be null if the caller put no "USER" extra; it is forwarded unchanged.
        user = (UserEntry) intent.getSerializableExtra("USER");

        // Continue scanning: tell the caller to restart the scan
        continueScanButton = findViewById(R.id.continueScanButton);
        continueScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data intent is attached, so the result code alone carries the request.
                setResult(LoyaltyTabActivity.RESTART_SCAN,null);
                finish();
            }
        });

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller,
                // unlike the continue button.
                finish();
            }
        });

        goToLoyaltyCardsButton = findViewById(R.id.goToLoyaltyCardButton);
        // ORing the underline flag into the current flags keeps any paint flags already set.
        goToLoyaltyCardsButton.setPaintFlags(goToLoyaltyCardsButton.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        goToLoyaltyCardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the loyalty card screen
                Intent intent = new Intent(getContext(), LoyaltyCardActivity.class);
                intent.putExtra("USER", user);
                intent.putExtra("COMES_FROM_SCAN", true);
                // This screen is not finished, so going back from the card screen returns here.
                startActivity(intent);
            }
        });


        // scan result passed by the caller
        result = intent.getIntExtra("SCAN_RESULT",0);

        // A missing extra reads as 0 and shows the invalid QR case; any other value, such as 2,
        // hits default and leaves the layout's initial image and texts.
        switch (result) {
            case 0: // invalid QR code
                resultImage.setImageDrawable(getDrawable(R.mipmap.scan_unknown));
                titleLabel.setText(getString(R.string.afterscan_error_1));
                subtitleLabel.setVisibility(View.VISIBLE);
                subtitleLabel.setText("");
                break;
            case 1: // Success
                resultImage.setImageDrawable(getDrawable(R.mipmap.scan_check_ok));
                titleLabel.setText(getString(R.string.scan_successful));
                // INVISIBLE keeps the subtitle's space, so the layout does not shift.
                subtitleLabel.setVisibility(View.INVISIBLE);
                break;
            case -1: // Scan Error
                resultImage.setImageDrawable(getDrawable(R.mipmap.scan_error));
                titleLabel.setText(getString(R.string.error_msg_title));
                subtitleLabel.setVisibility(View.VISIBLE);
                subtitleLabel.setText(getString(R.string.clinic_scan_error_1));
                break;
            default: break;
        }
    }

    /**
     * Inside the anonymous listeners `this` is the listener, so this method supplies the activity
     * as Context.
     */
    private Context getContext() { return this; }
}
