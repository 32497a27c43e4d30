/*
 * Lets the user create a new reminder, or edit one passed in the intent, by setting a time, a
 * label, pets, a repeat rule and notes. The time, pet and repeat fields open picker dialogs when
 * they gain focus. New values come back as local broadcasts, which MyReceiver handles while the
 * activity is resumed; it updates both the selected* fields and the shown text. A Reminder with a
 * TEMP_ id is created lazily the first time the pet picker, the repeat picker or save needs one,
 * so the pet picker has a reminder id before anything is stored. Save validates the fields, copies
 * them into the reminder and stores it; cancel drops the pet links of a reminder that was never
 * stored.
 */
package com.pelrira.loyalty.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.classes.Reminder;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.custom_views.MyTimePicker;
import com.pelrira.loyalty.custom_views.PetPicker;
import com.pelrira.loyalty.custom_views.RepeatPicker;
import com.pelrira.loyalty.miscellaneous.DateUtils;
import com.pelrira.loyalty.miscellaneous.DisplayMessage;
import com.pelrira.loyalty.models.ReminderForPetModel;
import com.pelrira.loyalty.models.ReminderModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReminderCreateEditActivity extends AppCompatActivity {

    private EditText timeField, nameField, petListField, repeatField, notesField;
    private Button cancelButton, saveButton, deleteButton;
    private Reminder reminderToEdit;
    private UserEntry user;
    private MyReceiver receiver;
    /**
     * Epoch millis of the chosen time; 0 means no time is chosen and fails checkData.
     */
    private long selectedTime;
    private ImageView clearRepeatButton;
    private MyTimePicker timePicker;
    /**
     * Stays null until pets are loaded from ReminderForPetModel, either in edit mode or after a
     * pet-selection broadcast.
     */
    private ArrayList<Pet> selectedPetList;
    /**
     * Indexed by repeat type, so a repeat type must be 0 to 3.
     */
    private ArrayList<String> repeatTypeLabels;
    /**
     * An interval of 0 means no repeat: the clear button resets it to 0, and initData shows repeat
     * text only for a non-zero interval.
     */
    private int selectedRepeatType, selectedRepeatInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_create_edit);

        // A null reminderToEdit means create mode, and non-null means edit mode.
        user = (UserEntry)getIntent().getSerializableExtra("USER");
        reminderToEdit = (Reminder)getIntent().getSerializableExtra("REMINDER");
        repeatTypeLabels = new ArrayList<>();
        repeatTypeLabels.add(getString(R.string.repeat_type_days));
        repeatTypeLabels.add(getString(R.string.repeat_type_weeks));
        repeatTypeLabels.add(getString(R.string.repeat_type_month));
        repeatTypeLabels.add(getString(R.string.repeat_type_year));
        timeField = findViewById(R.id.editTextTime);
        // Focus is used as a tap: clearing focus after opening the picker lets the next tap gain
        // focus again and reopen it.
        timeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.equals(timeField) && hasFocus){
                    timePicker = new MyTimePicker(getContext(), selectedTime);
                    timePicker.show();
                    timeField.clearFocus();
                }
            }
        });
        nameField = findViewById(R.id.editTextReminderName);
        nameField.setHint(getString(R.string.reminder_view_label));

        petListField = findViewById(R.id.editTextPetList);
        petListField.setHint(getString(R.string.reminder_view_pets));
        petListField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.equals(petListField) && hasFocus){
                    // Gives the pet picker a reminder with an id to attach pets to, marked enabled
                    // and not removed.
                    if (reminderToEdit == null){
                        reminderToEdit = new Reminder();
                        reminderToEdit.reminder_id = "TEMP_"+System.currentTimeMillis();
                        reminderToEdit.enabled = "1";
                        reminderToEdit.removed = "0";
                    }
                    new PetPicker(getContext(), user, reminderToEdit).show();
                    petListField.clearFocus();
                }
            }
        });
        repeatField = findViewById(R.id.editTextRepeat);
        repeatField.setHint(getString(R.string.reminder_view_repeat_label));
        repeatField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.equals(repeatField) && hasFocus){
                    // Only a newly made reminder is seeded with the current repeat selection, so
                    // the picker starts from it; an existing reminder keeps its own values.
                    if (reminderToEdit == null){
                        reminderToEdit = new Reminder();
                        reminderToEdit.reminder_id = "TEMP_"+System.currentTimeMillis();
                        reminderToEdit.enabled = "1";
                        reminderToEdit.removed = "0";
                        reminderToEdit.repeat_type = selectedRepeatType+"";
                        reminderToEdit.repeat_interval = selectedRepeatInterval+"";
                    }
                    new RepeatPicker(getContext(), reminderToEdit).show();
                    repeatField.clearFocus();
                }
            }
        });
        notesField = findViewById(R.id.editTextNotes);
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Covers a save made before any picker created the reminder.
                if (reminderToEdit == null){
                    reminderToEdit = new Reminder();
                    reminderToEdit.reminder_id = "TEMP_"+System.currentTimeMillis();
                    reminderToEdit.enabled = "1";
                    reminderToEdit.removed = "0";
                }

                saveReminder(reminderToEdit);
            }
        });
        deleteButton = findViewById(R.id.deleteButton);
        // The button appears only for a reminder passed in the intent; a reminder created lazily
        // later in this activity does not show it, because visibility is set only here.
        deleteButton.setVisibility(View.GONE);
        if (reminderToEdit != null){
            deleteButton.setVisibility(View.VISIBLE);
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteReminder(reminderToEdit);
            }
        });
        clearRepeatButton = findViewById(R.id.clearButton);
        clearRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values go to 0 (no repeat) and are mirrored into the reminder, so a
                // reopened repeat picker starts from the cleared values.
                selectedRepeatInterval = 0;
                selectedRepeatType = 0;
                if (reminderToEdit != null){
                    reminderToEdit.repeat_interval = selectedRepeatInterval+"";
                    reminderToEdit.repeat_type = selectedRepeatType+"";
                }
                repeatField.setText("");
            }
        });
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (receiver == null){
            receiver = new MyReceiver();
        }
        // The same receiver is registered once per action, and all three registrations are undone
        // by the single unregister in onPause.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("NEW_TIME_AVAILABLE"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("NEW_PET_SELECTION_AVAILABLE"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("NEW_REPEAT_VALUES_AVAILABLE"));
    }

    @Override
    protected void onPause() {
        if (receiver != null){
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            // Nulling the receiver makes onResume build and register a fresh one.
            receiver = null;
        }
        super.onPause();
    }

    private void initData(){
        if (reminderToEdit == null) {
            // New reminders default to 09:00 today, local time, with seconds and millis zeroed,
            // e.g. now 14:37:12.345 gives today 09:00:00.000, even if that time has already
            // passed.
            timeField.setText("09:00");
            Calendar calendar = Calendar.getInstance();
            Date now = new Date();
            calendar.setTime(now);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            selectedTime = calendar.getTimeInMillis();
            selectedRepeatType = 0;
            selectedRepeatInterval = 0;
        }
        else
        {
            nameField.setText(reminderToEdit.label);
            notesField.setText(reminderToEdit.note);
            // The reminder stores its time as an epoch-millis string, which is parsed both for
            // display and for selectedTime.
            timeField.setText(DateUtils.convertEpochToString(Long.valueOf(reminderToEdit.time), false, true));
            selectedTime = Long.valueOf(reminderToEdit.time);
            selectedRepeatInterval = Integer.valueOf(reminderToEdit.repeat_interval);
            selectedRepeatType = Integer.valueOf(reminderToEdit.repeat_type);
            selectedPetList = ReminderForPetModel.getPetsForReminder(reminderToEdit.reminder_id);
            String petNames = "";
            if (selectedPetList.size()>0){
                for(Pet p:selectedPetList){
                    petNames = petNames + p.name +", ";
                }
                // Drops the trailing ", ", e.g. "Rex, Tom, " becomes "Rex, Tom"; this runs only
                // for a non-empty list, so the substring end never goes negative.
                petNames = petNames.substring(0, petNames.length()-2);
            }
            petListField.setText(petNames);
            if (!reminderToEdit.repeat_interval.equals("0")){
                // repeat_type must be 0 to 3 to index repeatTypeLabels.
                String repeatChoice = repeatTypeLabels.get(Integer.valueOf(reminderToEdit.repeat_type));
                // The format string gets the interval, then the unit label, e.g. interval "2" with
                // type "1" passes the weeks label.
                String repeatText = String.format(getString(R.string.repeat_field_string_value), reminderToEdit.repeat_interval, repeatChoice);
                repeatField.setText(repeatText);
            }
        }
    }

    private boolean checkData(){
        // Checks run in order, and the first failure shows its single error and stops.
        if (selectedTime == 0){
            DisplayMessage.displayError(ReminderCreateEditActivity.this, getString(R.string.reminder_time_missing_error_msg));
            return false;
        }
        else if (nameField.getText().toString().trim().equals("")){
            DisplayMessage.displayError(ReminderCreateEditActivity.this, getString(R.string.reminder_label_missing_error_msg));
            return false;
        }
        else if (selectedPetList == null || selectedPetList.size() == 0){
            DisplayMessage.displayError(ReminderCreateEditActivity.this, getString(R.string.reminder_pet_missing_error_msg));
            return false;
        }
        else
            return true;
    }

    /**
     * Receives the activity's reminderToEdit, which the save click handler has already made
     * non-null.
     */
    private void saveReminder(Reminder reminderToEdit){
        if (checkData()){
            reminderToEdit.user_id = user.user_id;
            // Every value is stored as a string, matching how initData parses them back.
            reminderToEdit.time = ""+selectedTime;
            reminderToEdit.repeat_type = ""+selectedRepeatType;
            reminderToEdit.repeat_interval = ""+selectedRepeatInterval;
            reminderToEdit.label = nameField.getText().toString().trim();
            reminderToEdit.note = notesField.getText().toString().trim();
            reminderToEdit.modified_on = ""+System.currentTimeMillis();
            reminderToEdit.by_user_id = user.user_id;
            ReminderModel.save(reminderToEdit);
            // The activity finishes only after a successful save; a failed check keeps the screen
            // open with the error.
            finish();
        }
    }

    private void cancel(){
        // A reminder with no stored record, such as a new TEMP_ one, may already have pet links
        // under its id, and they are removed so they are not left without a reminder.
        if (reminderToEdit != null && ReminderModel.getReminderFromId(reminderToEdit.reminder_id) == null){
            ReminderForPetModel.deleteRFPForReminder(reminderToEdit.reminder_id);
        }

        finish();
    }

    /**
     * Asks for confirmation; only the positive button removes the reminder by id with the current
     * time and closes the screen.
     */
    private void deleteReminder(final Reminder reminder){
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE){
                    ReminderModel.removeReminder(reminder.reminder_id, System.currentTimeMillis());
                    finish();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.reminder_delete_question));
        builder.setPositiveButton(getString(R.string.yes_button), listener).setNegativeButton(getString(R.string.no_button), listener).show();
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "NEW_TIME_AVAILABLE"){
                selectedTime = intent.getExtras().getLong("NEW_TIME");
                timeField.setText(DateUtils.convertEpochToString(selectedTime, false, true));
            }
            if (intent.getAction() == "NEW_PET_SELECTION_AVAILABLE"){
                // The pets are read back from the model by reminder id rather than from the
                // intent, which relies on the pet field handler having set reminderToEdit before
                // opening the picker.
                selectedPetList = ReminderForPetModel.getPetsForReminder(reminderToEdit.reminder_id);
                String petNames = "";
                if (selectedPetList.size() > 0){
                    for(Pet p:selectedPetList){
                        petNames = petNames + p.name +", ";
                    }
                    petNames = petNames.substring(0, petNames.length()-2);
                }
                petListField.setText(petNames);
            }
            if (intent.getAction() == "NEW_REPEAT_VALUES_AVAILABLE"){
                selectedRepeatType = intent.getExtras().getInt("REPEAT_TYPE");
                selectedRepeatInterval = intent.getExtras().getInt("REPEAT_VALUE");
                // The new values are mirrored into the reminder so a reopened repeat picker starts
                // from them; REPEAT_TYPE must be 0 to 3 to index repeatTypeLabels.
                reminderToEdit.repeat_interval = selectedRepeatInterval+"";
                reminderToEdit.repeat_type = selectedRepeatType+"";
                String repeatChoice = repeatTypeLabels.get(Integer.valueOf(reminderToEdit.repeat_type));
                String repeatText = String.format(getString(R.string.repeat_field_string_value), reminderToEdit.repeat_interval, repeatChoice);
                repeatField.setText(repeatText);
            }
        }
    }

    /**
     * Returns the activity itself for use inside anonymous listeners, where this refers to the
     * listener.
     */
    private Context getContext(){
        return this;
    }
}
