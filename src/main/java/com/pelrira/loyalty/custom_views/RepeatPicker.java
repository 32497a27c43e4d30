/*
 * Shows a dialog for choosing how often a reminder repeats, as a count plus a unit of days, weeks,
 * months or years. Both fields start from the reminder's repeat_interval and repeat_type strings,
 * and the reminder itself is never modified here. OK broadcasts NEW_REPEAT_VALUES_AVAILABLE with
 * REPEAT_TYPE as the spinner position and REPEAT_VALUE as an integer; Cancel only dismisses. The
 * count never goes out as empty or zero: the focus listener rewrites it to 1 and the OK handler
 * substitutes 1.
 */
package com.pelrira.loyalty.custom_views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.Reminder;

import java.util.ArrayList;

public class RepeatPicker extends Dialog implements View.OnClickListener {

    private Context context;
    private Reminder reminder;

    private EditText repeatValueField;
    private Spinner repeatTypeSpinner;
    private Button okButton;
    private Button cancelButton;

    public RepeatPicker(Context context, Reminder reminder) {
        super(context);
        this.context = context;
        this.reminder = reminder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.repeat_picker_dialog);

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(this);

        repeatValueField = findViewById(R.id.repeatValue);

        // When the count field loses focus, empty text or text that parses to zero, such as "0" or
        // "00", is replaced with "1". Other text is left as typed.
        repeatValueField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.equals(repeatValueField)) {
                    if (!hasFocus) { //Si le champs perd le focus
                        if(repeatValueField.getText().toString().trim().equals("")){
                            repeatValueField.setText("1");
                        }else if(Integer.parseInt(repeatValueField.getText().toString().trim()) == 0){
                            repeatValueField.setText("1");
                        }
                    }
                }
            }
        });

        // The Done key hides the keyboard and clears focus, which fires the focus listener above
        // so the count is normalised. Returning true consumes the action; other actions fall
        // through to the default handling.
        repeatValueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    repeatValueField.clearFocus();
                    return true;
                }
                return false;
            }
        });

        // A missing interval or "0" is shown as 1, in line with the rule that the count is at
        // least 1.
        if(reminder.repeat_interval == null || reminder.repeat_interval.equals("0")){
            repeatValueField.setText("1");
        }else{
            repeatValueField.setText(reminder.repeat_interval);
        }

        repeatTypeSpinner = findViewById(R.id.repeatType);
        // The order of these four entries is the repeat type code: position 0 is days, 1 weeks, 2
        // months and 3 years. The stored repeat_type is used as a position below, and the selected
        // position is sent back on OK.
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add(context.getResources().getString(R.string.repeat_type_days));
        spinnerArray.add(context.getResources().getString(R.string.repeat_type_weeks));
        spinnerArray.add(context.getResources().getString(R.string.repeat_type_month));
        spinnerArray.add(context.getResources().getString(R.string.repeat_type_year));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatTypeSpinner.setAdapter(spinnerAdapter);

        // null or "0" keeps the spinner's first entry, days, selected; any other value is parsed
        // and used directly as the position.
        if(reminder.repeat_type != null && !reminder.repeat_type.equals("0")){
            repeatTypeSpinner.setSelection(Integer.valueOf(reminder.repeat_type));
        }
    }

    @Override
    public void onClick(View v) {
        if(v.equals(cancelButton)){
            this.dismiss();
        }else if(v.equals(okButton)){
            //On renvoie le type et la valeur de répétition choisis
            String repeatValue = repeatValueField.getText().toString().trim();
            Intent i = new Intent();
            i.setAction("NEW_REPEAT_VALUES_AVAILABLE");
            // Sends the position, not the label, so the receiver gets the same 0–3 code that
            // repeat_type holds.
            i.putExtra("REPEAT_TYPE", repeatTypeSpinner.getSelectedItemPosition());
            // An empty or zero field still sends 1, as when the field loses the focus. Any other
            // text is parsed as it stands.
            i.putExtra("REPEAT_VALUE", repeatValue.equals("") || Integer.valueOf(repeatValue) == 0 ? Integer.valueOf(1) : Integer.valueOf(repeatValue));
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            this.dismiss();
        }
    }
}
