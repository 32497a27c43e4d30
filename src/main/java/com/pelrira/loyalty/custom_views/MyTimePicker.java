package com.pelrira.loyalty.custom_views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;

import java.util.Calendar;
import java.util.Date;

public class MyTimePicker extends Dialog implements View.OnClickListener {

    /**
     * Shows a dialog for picking an hour and minute, starting from the constructor's time unless
     * it is 0. OK broadcasts the result in epoch milliseconds through LocalBroadcastManager with
     * the action NEW_TIME_AVAILABLE and the extra NEW_TIME; Cancel only dismisses. The broadcast
     * value keeps the calendar day of the original time and replaces only the time of day, with
     * seconds and milliseconds zeroed.
     */
    private Context context;
    /**
     * Epoch milliseconds; 0 means no starting time, so the picker shows its default and the day of
     * the result falls on the epoch's local date.
     */
    private long time;

    private Button okButton;
    private Button cancelButton;
    private TimePicker timePicker;

    public MyTimePicker(Context context, long time) {
        super(context);
        this.context = context;
        this.time = time;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker_dialog);

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(this);

        timePicker = findViewById(R.id.timePicker);
        if(time != 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(time));
            timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        }
        // Follows the device's 12- or 24-hour setting; this changes only the display, not the
        // values read on OK.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
    }

    @Override
    public void onClick(View v) {
        if(v.equals(cancelButton)){
            this.dismiss();
        }else if(v.equals(okButton)){
            //On renvoie l'heure choisie
            Calendar pickedTime = Calendar.getInstance();
            // Starts from the original time so its year, month and day carry over into the result.
            pickedTime.setTime(new Date(time));
            pickedTime.set(Calendar.HOUR, 0);
            // HOUR_OF_DAY is set after HOUR so the picker's 0–23 hour decides the result. For
            // example, 14:30 picked on a value dated some day yields 14:30:00.000 on that same
            // day.
            pickedTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            pickedTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            pickedTime.set(Calendar.SECOND, 0);
            pickedTime.set(Calendar.MILLISECOND, 0);
            time = pickedTime.getTimeInMillis();
            Intent i = new Intent();
            i.setAction("NEW_TIME_AVAILABLE");
            i.putExtra("NEW_TIME", time);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            this.dismiss();
        }
    }
}
