/*
 * Lists the given user's reminders and is the entry point for adding, editing, deleting and
 * enabling or disabling them. The list is reloaded from ReminderModel on every resume, so changes
 * made in ReminderCreateEditActivity show on return. List rows send EDIT_REMINDER, DELETE_REMINDER
 * and CHANGE_REMINDER_STATE as local broadcasts, which MyReceiver handles while the activity is
 * resumed. Leaving through the close button or back starts a background thread that makes sure a
 * calendar exists and then updates all of the user's reminders in it, while the activity finishes
 * at once.
 */
package com.pelrira.loyalty.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.adapters.ReminderAdapter;
import com.pelrira.loyalty.classes.Reminder;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.CalendarHelper;
import com.pelrira.loyalty.models.ReminderModel;

import java.util.ArrayList;

public class ReminderListActivity extends AppCompatActivity {

    private TextView noReminderLabel;
    private TextView editButton;
    private ImageView addButton;
    private ImageView closeButton;
    private ArrayList<Reminder> reminderList;
    private UserEntry user;
    private ListView reminderListView;
    /**
     * Tracks only the edit button label; the adapter keeps its own editable flag, and each click
     * flips both.
     */
    private boolean editMode;
    private MyReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_list);

        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editButtonClicked();
            }
        });

        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addButtonClicked();
            }
        });

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread t = new Thread(){
                    @Override
                    public void run() {
                        // If no calendar id above 0 is found, a calendar is created and the id is
                        // checked once more; if it is still not above 0, nothing is updated.
                        if (CalendarHelper.getCalendarId(getContext()) > 0 ){
                            Reminder.updateAllReminders(getContext(), user.user_id);
                        }
                        else
                        {
                            CalendarHelper.createCalendar(getContext());
                            if (CalendarHelper.getCalendarId(getContext()) > 0 ){
                                Reminder.updateAllReminders(getContext(), user.user_id);
                            }
                        }
                    }
                };
                t.start();
                // Finishes without waiting for the thread, which keeps using this activity as its
                // context.
                finish();
            }
        });

        noReminderLabel = findViewById(R.id.noReminderLabel);
        user = (UserEntry)getIntent().getSerializableExtra("USER");
        reminderListView = findViewById(R.id.reminderListView);
        // Starts empty; refreshList fills the adapter in onResume.
        reminderListView.setAdapter(new ReminderAdapter(this, new ArrayList<Reminder>()));
    }

    private void editButtonClicked(){
        editMode = !editMode;
        if (editMode){
            editButton.setText(getString(R.string.done_button));
        }
        else
        {
            editButton.setText(getString(R.string.edit_button));
        }

        ((ReminderAdapter) reminderListView.getAdapter()).setEditable(!((ReminderAdapter) reminderListView.getAdapter()).getEditable());
        ((ReminderAdapter) reminderListView.getAdapter()).notifyDataSetChanged();
    }

    private void addButtonClicked(){
        // With no REMINDER extra, the editor opens in create mode.
        Intent intent = new Intent(getContext(), ReminderCreateEditActivity.class);
        intent.putExtra("USER", user);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        if (receiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            // A single unregister removes all three action registrations.
            receiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads before the receivers are registered, so the list is current whenever row
        // broadcasts can arrive.
        refreshList();
        if (receiver == null){
            receiver = new MyReceiver();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("EDIT_REMINDER"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("DELETE_REMINDER"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("CHANGE_REMINDER_STATE"));
    }

    @Override
    public void onBackPressed() {
        // Runs the same calendar sync as the close button.
        Thread t = new Thread(){
            @Override
            public void run() {
                if (CalendarHelper.getCalendarId(getContext()) > 0 ){
                    Reminder.updateAllReminders(getContext(), user.user_id);
                }
                else
                {
                    CalendarHelper.createCalendar(getContext());
                    if (CalendarHelper.getCalendarId(getContext()) > 0 ){
                        Reminder.updateAllReminders(getContext(), user.user_id);
                    }
                }
            }
        };
        t.start();
        finish();
    }

    private void refreshList(){
        reminderList = ReminderModel.getRemindersForUser(user.user_id);
        // With no reminders, the empty label shows and the list and edit button are hidden;
        // INVISIBLE keeps their layout space.
        if (reminderList.size()<1){
            noReminderLabel.setVisibility(View.VISIBLE);
            reminderListView.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            noReminderLabel.setVisibility(View.INVISIBLE);
            reminderListView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
        }

        ((ReminderAdapter) reminderListView.getAdapter()).data = reminderList;
        ((ReminderAdapter) reminderListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Stores the state as "1" or "0", stamps the change time and user, and saves; the list is not
     * reloaded afterwards.
     */
    private void changeReminderState(Reminder reminder, boolean enabled){
        if (enabled){
            reminder.enabled = "1";
        }
        else
        {
            reminder.enabled = "0";
        }
        reminder.modified_on = ""+System.currentTimeMillis();
        reminder.by_user_id = user.user_id;

        ReminderModel.save(reminder);
    }

    /**
     * Asks for confirmation; on yes the reminder is removed with the current time and the list is
     * reloaded so its row disappears.
     */
    private void deleteReminder(final Reminder reminder){
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE){
                    ReminderModel.removeReminder(reminder.reminder_id, System.currentTimeMillis());
                    refreshList();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.reminder_delete_question));
        builder.setPositiveButton(getString(R.string.yes_button), listener).setNegativeButton(getString(R.string.no_button), listener).show();
    }

    private class MyReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "EDIT_REMINDER"){
                // Flips edit mode and the adapter flag through editButtonClicked before opening
                // the editor with the row's reminder and the user.
                editButtonClicked();
                Reminder r = (Reminder) intent.getSerializableExtra("REMINDER");
                Intent detailIntent = new Intent(getContext(), ReminderCreateEditActivity.class);
                detailIntent.putExtra("REMINDER", r);
                detailIntent.putExtra("USER", user);
                startActivity(detailIntent);
            }
            if (intent.getAction() == "DELETE_REMINDER"){
                Reminder r = (Reminder) intent.getSerializableExtra("REMINDER");
                deleteReminder(r);
            }
            if (intent.getAction() == "CHANGE_REMINDER_STATE"){
                Reminder r = (Reminder) intent.getSerializableExtra("REMINDER");
                // A missing ENABLED extra defaults to false, which disables the reminder.
                boolean enabled = intent.getBooleanExtra("ENABLED", false);
                changeReminderState(r, enabled);
            }
        }
    }

    private Context getContext(){
        return this;
    }
}
