package com.pelrira.loyalty.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.activities.HistoryActivity;
import com.pelrira.loyalty.classes.Clinic;
import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.ProductRange;
import com.pelrira.loyalty.classes.Scan;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.custom_views.LoyaltyCardView;
import com.pelrira.loyalty.miscellaneous.Constants;
import com.pelrira.loyalty.models.ClinicModel;
import com.pelrira.loyalty.models.ProductRangeModel;
import com.pelrira.loyalty.models.ScanModel;

import java.util.ArrayList;

/**
 * One cell per loyalty card: the product logo, a row of point marks built from the card's scans,
 * and a tap area that opens the card's history.
 */
public class LoyaltyCardAdapter extends BaseAdapter {

    /*************  CUSTOM STRUCTURES ************/
    private static LayoutInflater inflater = null;

    /*************  CLASS DECLARATIONS ************/
    public ArrayList<LoyaltyCard> data;    //Array of loyalty card data
    Context context;

    private UserEntry user;

    /*************  CONSTRUCTOR ************/
    public LoyaltyCardAdapter(Context context, ArrayList<LoyaltyCard> data, UserEntry user){

        this.data = data;
        this.context = context;
        this.user = user;

        // The inflater is static, so each new adapter replaces the one that all instances share.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever data is reordered or shrinks.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        if(convertView == null)
            vi = inflater.inflate(R.layout.loyalty_card_custom_cell, null);

        //Get the loyalty card object from the data array
        final LoyaltyCard loyaltyCard = this.data.get(position);

        //Info - get all scans performed for this card
        ArrayList<Scan> scans = ScanModel.getScansForCard(loyaltyCard.loyalty_card_id);

        //Info - get the product range
        ProductRange productRange = ProductRangeModel.getFromId(loyaltyCard.product_range_id);

        ConstraintLayout historyContainer = vi.findViewById(R.id.history);
        ImageView productLogo = vi.findViewById(R.id.productLogo);

        // Set on every bind so a recycled cell opens the card it now shows, not the one it was
        // first built for.
        historyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Launch the history screen for that loyalty card
                Intent i = new Intent(context, HistoryActivity.class);
                // LoyaltyCard has to be Serializable or Parcelable to travel as this extra.
                i.putExtra("LOYALTY_CARD", loyaltyCard);
                context.startActivity(i);
            }
        });

        //Get the LoyaltyCardView
        LoyaltyCardView loyaltyCardView = vi.findViewById(R.id.loyaltyCardView);

        String sourceImage = productRange.bitmap_name;
        // bitmap_name must contain ".png", or indexOf gives -1 and substring throws. For example,
        // "range_a.png" becomes the drawable name "range_a".
        String strippedImage = sourceImage.substring(0, sourceImage.indexOf(".png"));
        // getIdentifier returns 0 when no drawable has that name in this package.
        int id = context.getResources().getIdentifier(strippedImage, "drawable", "com.pelrira.loyalty");
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        productLogo.setImageBitmap(bitmap);

        //Determine which country to use
        Clinic clinic = null;
        Integer country = null;
        // The last element of scans decides the clinic. Every branch below sets country, which the
        // switch relies on when it unboxes.
        if (scans.size() > 0) {
            clinic = ClinicModel.getFromId(scans.get(scans.size() - 1).clinic_id);
            if (clinic == null) {
                //A clinic was not found for the last scan database record - use the country id from the user account
                country = Integer.valueOf(user.country_id);
            }
            else {
                //A clinic was found for the last scan database record - retrieve the country id from the clinic object
                country = Integer.valueOf(clinic.country_id);
            }
        }
        else {
            //No scan records yet - use the country id from the user account
            country = Integer.valueOf(user.country_id);
        }

        // A Long compared with an int literal unboxes, so this compares values. clinic is non-null
        // only when the last scan's clinic was found.
        if ((clinic != null) && (Long.valueOf(clinic.clinic_id) == 1)) {
            //Clinic id 1 - use the country id from the user account
            country = Integer.valueOf(user.country_id);
        }

        //Complete the card with the correct number of "empty" points (based on the user's country and the rules of the product range)
        int maximumPoints = Integer.valueOf(productRange.points_for_gift);
        // Product range 1 ignores points_for_gift. Country 2 gets 5 slots and any other country
        // gets 6.
        if (Long.valueOf(productRange.product_range_id) == 1L) {
            maximumPoints = 6;
            switch(country) {
                case 1:
                    maximumPoints = 6;
                    break;

                case 2:
                    maximumPoints = 5;
                    break;

                default:
                    maximumPoints = 6;
                    break;
            }
        }

        //Iterate the scans and create a points list for the loyalty card view
        ArrayList<Integer> points = new ArrayList<>();
        for(Scan scan: scans) {
            // Check results 0 and 2 draw mark 1. Every other result draws mark 2.
            if (Integer.valueOf(scan.check_result) == 0 || Integer.valueOf(scan.check_result) == 2) {
                points.add(Constants.POINT_STATUS_PENDING);
            }
            else {
                points.add(Constants.POINT_STATUS_VALIDATED);
            }
        }

        //If the points list does not completely fill the card
        int filledPoints = points.size();
        // Pads with 0 marks up to maximumPoints. With 6 slots and 4 scans, two are added. With 8
        // scans none are added and the list keeps all 8.
        for(int counter = filledPoints; counter < maximumPoints; counter++) {
            //Add "non-checked" points
            points.add(Constants.POINT_STATUS_NOT_THERE);
        }

        //Set the points on the loyalty card view
        loyaltyCardView.points = points;
        // points is a plain field, so the view must be invalidated to redraw.
        loyaltyCardView.invalidate();

        return vi;
    }

}
