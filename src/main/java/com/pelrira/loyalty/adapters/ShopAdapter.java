/*
 * Shows offers in a list, one row per Offer, each with its loyalty and referral point counts and a
 * buy button, and turns a tap on that button into a purchase. getView links each button to its
 * Offer through the button's tag. buyButtonTapped reads that tag back and credits the user's first
 * unfinished loyalty card with temporary scans. It then deducts the referral points from the user,
 * saves the user, starts a sync on a new thread and broadcasts UPDATE_REF_POINTS. The static
 * inflater is set by the constructor, so getView depends on an adapter having been built first.
 */
package com.pelrira.loyalty.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.Offer;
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

public class ShopAdapter extends BaseAdapter {

    /**
     * Static, so it is shared by every adapter and replaced by each new adapter's constructor.
     */
    private static LayoutInflater inflater = null;
    // The first time that no purchase has used yet for a temporary scan id.
    private static long nextScanTime = 0;
    public ArrayList<Offer> data;
    private Context context;
    /**
     * Its ref_points_earned must parse as an integer, because getView and buyButtonTapped both
     * pass it to Integer.valueOf.
     */
    private UserEntry user;

    public ShopAdapter(Context context, final UserEntry user, ArrayList<Offer> data) {
        this.data = data;
        this.context = context;
        this.user = user;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, so a row's Offer reaches the purchase code through the buy button's tag,
        // not through this method.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View vi = view;
        // A recycled row is reused as it is, so its labels, tag, listener and button visibility
        // are set again below.
        if (view == null)
            vi = inflater.inflate(R.layout.shop_custom_cell, null);

        Offer offer = data.get(position);

        TextView loyalty_points_label = vi.findViewById(R.id.loyaltyPointsLabel);
        TextView ref_points_label = vi.findViewById(R.id.refPointsLabel);

        loyalty_points_label.setText(String.format(context.getString(R.string.ref_loyalty_points), offer.nbOfLoyaltyPoints + ""));
        ref_points_label.setText(String.format(context.getString(R.string.ref_ref_point), offer.nbOfRefPoints + ""));

        // The button stays visible when the offer costs exactly the user's points: with 50 earned,
        // a 50-point offer shows it and a 51-point offer hides it. INVISIBLE keeps the button's
        // space in the row.
        Button btn = vi.findViewById(R.id.buyButton);
        // The listener only receives the button, so this tag is how buyButtonTapped finds which
        // offer was tapped.
        btn.setTag(offer);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyButtonTapped((Button) v);
            }
        });

        // Hide the buy button when the user cannot afford the offer
        btn.setVisibility(offer.nbOfRefPoints > Integer.valueOf(user.ref_points_earned) ? View.INVISIBLE : View.VISIBLE);

        return vi;
    }

    /**
     * With no unfinished card it shows referral_error_msg_1. If the offer's loyalty points would
     * bring the first card's scan count to points_for_gift or more, it shows referral_error_msg_2
     * and changes nothing. Otherwise it adds the scans, charges the referral points and syncs.
     */
    private void buyButtonTapped(Button btn) {
        Offer offer = (Offer) btn.getTag();

        int nb_of_loyalty_points = offer.nbOfLoyaltyPoints;
        int nb_of_ref_points = offer.nbOfRefPoints;

        ArrayList<LoyaltyCard> unfinishedCards = LoyaltyCardModel.getUnfinishedCards(user.user_id);
        // Only the first unfinished card is credited, and a null list and an empty list both lead
        // to the error branch.
        LoyaltyCard cardToCredit = (unfinishedCards != null && !unfinishedCards.isEmpty()) ? unfinishedCards.get(0) : null;

        if (cardToCredit != null) {
            ProductRange product_range = ProductRangeModel.getFromId(cardToCredit.product_range_id);
            ArrayList<Scan> scans = ScanModel.getScansForCard(cardToCredit.loyalty_card_id);

            // Example: points_for_gift 10, 7 scans on the card and an offer of 3 points give 7 + 3
            // = 10, which reaches the limit, so the purchase is refused. points_for_gift must
            // parse as an integer.
            if ((scans.size() + nb_of_loyalty_points) >= Integer.valueOf(product_range.points_for_gift)){
                // diff adds one scan, not the offer's points: with 10 and 7 scans it is 10 - 8 =
                // 2.
                int diff = Integer.valueOf(product_range.points_for_gift) - (scans.size() + 1);
                DisplayMessage.displayError(context,
                        String.format(context.getString(R.string.referral_error_msg_2),
                                diff + ""));
            } else {
                // Base timestamp for each scan's id and dates, past the ids that an earlier
                // purchase took ahead of the clock.
                long scanTime = Math.max(System.currentTimeMillis(), nextScanTime);

                // Insert one temporary scan per bought loyalty point, 500 ms apart to keep ids unique
                for (int i =0; i < nb_of_loyalty_points; i++) {
                    Scan scan = new Scan();
                    // Example: a clock at 1000 and 3 points give TEMP_1000, TEMP_1500 and
                    // TEMP_2000, each with matching scanned_on and modified_on.
                    scan.scan_id = "TEMP_" + scanTime;
                    scan.product_id = "1";
                    scan.clinic_id = "1";
                    scan.loyalty_card_id = cardToCredit.loyalty_card_id;
                    scan.qr_code = "0";
                    scan.check_result = "3";
                    scan.scanned_on = scanTime + "";
                    scan.modified_on = scanTime + "";
                    ScanModel.insert(scan);
                    scanTime += 500;
                }
                // With the example above this stores 2500, so a purchase made before the clock
                // passes 2500 starts there instead of reusing an id. Being static, it is shared by
                // all adapters.
                nextScanTime = scanTime;

                // Points are charged only after the scans are inserted. An offer with zero loyalty
                // points inserts no scans but still charges its referral points.
                int current_points = Integer.valueOf(user.ref_points_earned);
                user.ref_points_earned = (current_points - nb_of_ref_points) + "";
                user.modified_on = System.currentTimeMillis() + "";
                UserModel.save(user);

                // The sync thread receives this same user object, already holding the new balance
                // and modified_on.
                Thread accountsThread = new Thread() {
                    @Override
                    public void run() {
                        SynchroModel sm = new SynchroModel();
                        sm.sync(context, user);
                    }
                };
                accountsThread.start();

                // Sent without waiting for the sync thread, so listeners hear of the change as
                // soon as the local save is done.
                Intent intent = new Intent("UPDATE_REF_POINTS");
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            }
        } else {
            DisplayMessage.displayError(context,
                    context.getString(R.string.referral_error_msg_1));
        }
    }

    /**
     * Rows already drawn keep the old user's button visibility until getView runs for them again,
     * and later taps charge the new user.
     */
    public void setUser(UserEntry user) {
        this.user = user;
    }
}
