/*
 * Renders one scan_history_custom_cell row per Scan, driven by its numeric check_result string.
 * Product name and scan date are always set. The clinic name is looked up only for results below
 * 4, and other results show the unknown-clinic string. Visibility is reset on every bind. Product
 * and clinic rows then appear only for results 0 to 3, and the status text comes from a fixed
 * mapping of result codes to strings.
 */
package com.pelrira.loyalty.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.Scan;
import com.pelrira.loyalty.miscellaneous.DateUtils;
import com.pelrira.loyalty.models.ClinicModel;
import com.pelrira.loyalty.models.ProductModel;

import java.util.ArrayList;

public class ScanHistoryAdapter extends BaseAdapter {

    /*************  CUSTOM STRUCTURES ************/
    private static LayoutInflater inflater = null;

    /*************  CLASS DECLARATIONS ************/
    public ArrayList<Scan> data;    //Array of scan data
    private Context context;

    /*************  CONSTRUCTOR ************/
    public ScanHistoryAdapter(Context context, ArrayList<Scan> data){

        this.data = data;
        this.context = context;

        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, with id 0 below, so the scan for a row must be read from data.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        if(convertView == null)
            vi = inflater.inflate(R.layout.scan_history_custom_cell, null);

        TextView productName = vi.findViewById(R.id.productLabel);
        TextView clinicName = vi.findViewById(R.id.clinicLabel);
        TextView scanDate = vi.findViewById(R.id.dateLabel);
        TextView scanCheckStatus = vi.findViewById(R.id.statusLabel);

        //Get the scan data from the data array
        Scan myScan = this.data.get(position);

        //Populate the scan data
        productName.setText(ProductModel.getFromId(myScan.product_id).name);

        String unknownClinicString = this.context.getString(R.string.unknown_clinic);
        // Results 0 to 3 show the scan's clinic; 4 and above show the unknown-clinic text without
        // a lookup.
        clinicName.setText((Integer.valueOf(myScan.check_result) < 4 ? ClinicModel.getFromId(myScan.clinic_id).name : unknownClinicString));
        scanDate.setText(DateUtils.convertEpochToString(Long.valueOf(myScan.scanned_on), true, true));

        // Hiding product and clinic first resets a recycled row, because only the 0 to 3 branches
        // below show them again.
        productName.setVisibility(View.GONE);
        clinicName.setVisibility(View.GONE);
        scanDate.setVisibility(View.VISIBLE);
        scanCheckStatus.setVisibility(View.VISIBLE);

        //Populate the status label
        String statusText = "";
        // Mapping: 0 gives result_0, 1 gives result_1, 2 or 3 gives result_2, 4 gives result_3, 5
        // gives result_4, 6 gives result_5 and 7 gives result_2. Any other value leaves the status
        // empty.
        if(Integer.valueOf(myScan.check_result) == 0) {
            statusText = this.context.getResources().getString(R.string.scan_check_result_0);
            productName.setVisibility(View.VISIBLE);
            clinicName.setVisibility(View.VISIBLE);
        }
        else if(Integer.valueOf(myScan.check_result) == 1) {
            statusText = this.context.getResources().getString(R.string.scan_check_result_1);
            productName.setVisibility(View.VISIBLE);
            clinicName.setVisibility(View.VISIBLE);
        }
        else if(Integer.valueOf(myScan.check_result) == 2
                || Integer.valueOf(myScan.check_result) == 3) {
            statusText = this.context.getResources().getString(R.string.scan_check_result_2);
            productName.setVisibility(View.VISIBLE);
            clinicName.setVisibility(View.VISIBLE);

            //Special condition to hide the clinic name if unknown
            if(clinicName.getText().toString().trim().equals("unknown_clinic")) {
                clinicName.setVisibility(View.GONE);
            }
        }
        else if(Integer.valueOf(myScan.check_result) == 4) {
            statusText = this.context.getResources().getString(R.string.scan_check_result_3);
        }
        else if(Integer.valueOf(myScan.check_result) == 5) {
            statusText = this.context.getResources().getString(R.string.scan_check_result_4);
        }
        else if(Integer.valueOf(myScan.check_result) == 6) {
            statusText = this.context.getResources().getString(R.string.scan_check_result_5);
        }
        else if(Integer.valueOf(myScan.check_result) == 7) {
            // Code 7 reuses the result_2 text, but unlike 2 and 3 it leaves product and clinic
            // hidden.
            statusText = this.context.getResources().getString(R.string.scan_check_result_2);
        }

        // Set on every bind, so a code with no match clears text left by a recycled row.
        scanCheckStatus.setText(statusText);

        return vi;
    }
}
