/*
 * Shows a dialog for picking a date no later than today. The picker starts on the date passed to
 * the constructor, or on its own default when that value is 0. OK broadcasts the chosen day at
 * local midnight, in epoch milliseconds, through LocalBroadcastManager with the action
 * NEW_DATE_AVAILABLE and the extra NEW_DATE; Cancel only dismisses. Callers must register a local
 * receiver for that action to get the result.
 */
package com.pelrira.loyalty.custom_views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;

import java.util.Calendar;
import java.util.Date;

public class MyDatePicker extends Dialog implements View.OnClickListener {

    private Context context;
    /**
     * Epoch milliseconds; 0 means no starting date. Overwritten with the picked value on OK.
     */
    private long date;

    private Button cancelButton, okButton;
    private DatePicker datePicker;

    public MyDatePicker(Context context, long date) {
        super(context);
        this.context = context;
        this.date = date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_picker_dialog);

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(this);

        datePicker = findViewById(R.id.datePicker);
        // Blocks the selection of days after the moment the dialog is created.
        datePicker.setMaxDate(System.currentTimeMillis());
        if(date != 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(date));
            // No change listener is set, because the picked date is read only when OK is pressed.
            datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.equals(cancelButton)){
            this.dismiss();
        }else if(v.equals(okButton)){
            //On renvoie la date choisie, à minuit
            Calendar pickedDate = Calendar.getInstance();
            pickedDate.setTime(new Date());
            // The time fields are zeroed before the date fields are set, so the result is midnight
            // local time on the chosen day, whatever the current time is.
            pickedDate.set(Calendar.HOUR, 0);
            pickedDate.set(Calendar.HOUR_OF_DAY, 0);
            pickedDate.set(Calendar.MINUTE, 0);
            pickedDate.set(Calendar.SECOND, 0);
            pickedDate.set(Calendar.MILLISECOND, 0);
            pickedDate.set(Calendar.YEAR, datePicker.getYear());
            pickedDate.set(Calendar.MONTH, datePicker.getMonth());
            pickedDate.set(Calendar.DATE, datePicker.getDayOfMonth());
            date = pickedDate.getTimeInMillis();
            Intent i = new Intent();
            i.setAction("NEW_DATE_AVAILABLE");
            i.putExtra("NEW_DATE", date);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            this.dismiss();
        }
    }
}
