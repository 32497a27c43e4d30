/*
 * Shows one reminder_custom_cell row per Reminder with its label, comma-joined pet names, repeat
 * sentence and an enable switch. Pet names and sentence are looked up from ReminderForPetModel and
 * ReminderModel on every bind. The editable flag picks the mode: edit mode shows the edit and
 * delete buttons and hides the switch, and normal mode does the reverse. User actions don't change
 * the reminder here. Each sends a local broadcast ("CHANGE_REMINDER_STATE", "EDIT_REMINDER" or
 * "DELETE_REMINDER") carrying the Reminder, for a receiver to act on.
 */
package com.pelrira.loyalty.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.classes.Reminder;
import com.pelrira.loyalty.models.ReminderForPetModel;
import com.pelrira.loyalty.models.ReminderModel;

import java.util.ArrayList;

public class ReminderAdapter extends BaseAdapter {

    /*************  CUSTOM STRUCTURES ************/
    private static LayoutInflater inflater = null;

    /*************  CLASS DECLARATIONS ************/
    public ArrayList<Reminder> data;    //Array of reminder data
    private Context context;
    /**
     * Read only during getView, so after setEditable the list must be rebound before the mode
     * changes on screen.
     */
    private boolean editable;

    /*************  CONSTRUCTOR ************/
    public ReminderAdapter(Context context, ArrayList<Reminder> data) {

        this.data = data;
        this.context = context;

        //Get the layout inflater used to create the cells
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //By default - deactivate edit mode
        this.editable = false;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, with id 0 below; callers that need the reminder index data directly.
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
            vi = inflater.inflate(R.layout.reminder_custom_cell, null);

        //Get the reminder data from the data array
        final Reminder myReminder = this.data.get(position);

        //Define fields
        TextView name = vi.findViewById(R.id.reminderName);
        TextView pets = vi.findViewById(R.id.reminderPetList);
        TextView details = vi.findViewById(R.id.reminderDetails);
        Switch reminderSwitch = vi.findViewById(R.id.reminderSwitch);
        ImageView editButton = vi.findViewById(R.id.editButton);
        ImageView deleteButton = vi.findViewById(R.id.deleteButton);

        //Populate the reminder name
        name.setText(myReminder.label);

        // Detaching first stops setChecked from firing a recycled row's old listener, which would
        // broadcast a state change the user never made.
        reminderSwitch.setOnCheckedChangeListener(null);
        // Only "1" counts as enabled; any other value shows the switch off.
        if(myReminder.enabled.equals("1")) {
            //Show the switch as checked
            reminderSwitch.setChecked(true);
        }
        else {
            //Show the switch as unchecked
            reminderSwitch.setChecked(false);
        }

        //Populate the list of pets
        ArrayList<Pet> relatedPets = ReminderForPetModel.getPetsForReminder(myReminder.reminder_id);


        // Joins names with a trailing comma, then drops the last one; for example Rex and Tom give
        // "Rex,Tom,", then "Rex,Tom". No pets leave "".
        String petNames = "";
        for(Pet pet: relatedPets) {
            petNames += pet.name + ",";
        }

        if(petNames.length() > 0) petNames = petNames.substring(0, petNames.length() - 1);
        pets.setText(petNames);

        //Get and populate the reminder repeat details
        String reminderRepeatSentence = ReminderModel.getReminderRepeatSentence(this.context, myReminder);
        details.setText(reminderRepeatSentence);

        //Tag and assign the correct listener for the buttons
        if(this.editable) {
            // INVISIBLE rather than GONE keeps the button's space, so the row layout stays the
            // same in both modes.
            editButton.setVisibility(View.VISIBLE);
        }
        else {
            editButton.setVisibility(View.INVISIBLE);
        }

        // Each bind retags the button, so the shared handler reads the reminder the row shows now.
        editButton.setTag(myReminder);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Reminder r = (Reminder)view.getTag();
                editReminder(r);
            }
        });

        if(this.editable) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        else {
            deleteButton.setVisibility(View.INVISIBLE);
        }

        deleteButton.setTag(myReminder);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Reminder r = (Reminder)view.getTag();
                deleteReminder(r);
            }
        });

        // The switch is shown in the opposite mode to the buttons and hidden during editing.
        if(this.editable) {
            reminderSwitch.setVisibility(View.INVISIBLE);
        }
        else {
            reminderSwitch.setVisibility(View.VISIBLE);
        }

        reminderSwitch.setTag(myReminder);
        // Attached only after setChecked above, so only a later toggle broadcasts.
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Reminder r = (Reminder)compoundButton.getTag();
                changeReminderState(r, isChecked);
            }
        });

        return vi;
    }

    private void changeReminderState(Reminder myReminder, Boolean enabled) {
        // Carries the reminder and the requested state; the reminder's own enabled field is left
        // unchanged for the receiver to update.
        Intent localIntent = new Intent("CHANGE_REMINDER_STATE");
        localIntent.putExtra("REMINDER", myReminder);
        localIntent.putExtra("ENABLED", enabled);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
    }

    private void editReminder(Reminder myReminder) {
        Intent localIntent = new Intent("EDIT_REMINDER");
        localIntent.putExtra("REMINDER", myReminder);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
    }

    private void deleteReminder(Reminder myReminder) {
        Intent localIntent = new Intent("DELETE_REMINDER");
        localIntent.putExtra("REMINDER", myReminder);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
    }

    public boolean getEditable() {
        return this.editable;
    }

    public void setEditable(boolean value) {
        // Only stores the flag; no rebind is triggered here.
        this.editable = value;
    }
}
