/*
 * Lists every pet in data with a switch showing whether that pet is linked to the reminder
 * reminderId. The switch state comes from the ReminderForPet entry in rfps with the same pet_id;
 * if no entry exists, the switch is off. Toggling a switch changes that entry in place, or appends
 * a new one with a "TEMP_" id. Nothing is saved here, so the caller reads the public rfps list
 * afterwards to store the changes.
 */
package com.pelrira.loyalty.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.classes.ReminderForPet;

import java.util.ArrayList;

public class PetPickerAdapter extends BaseAdapter {

    /*************  CUSTOM STRUCTURES ************/
    private static LayoutInflater inflater = null;

    /*************  CLASS DECLARATIONS ************/
    public ArrayList<Pet> data;    //Array of pet data
    /**
     * Shared, mutable link list: the switch listeners write their changes straight into it for the
     * caller to collect.
     */
    public ArrayList<ReminderForPet> rfps;
    private Context context;
    /**
     * Copied onto every link this adapter creates for a pet that had none.
     */
    private String reminderId;

    /*************  CONSTRUCTOR ************/
    public PetPickerAdapter(Context context, String reminderId, ArrayList<Pet> data, ArrayList<ReminderForPet> rfps) {

        this.data = data;
        this.rfps = rfps;
        this.context = context;

        //Get the layout inflater used to create the cells
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //The reminder parent for the RFP object
        this.reminderId = reminderId;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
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
            vi = inflater.inflate(R.layout.pet_picker_custom_cell, null);

        //Get the pet data from the data array
        final Pet myPet = this.data.get(position);

        TextView petName = vi.findViewById(R.id.petName);
        petName.setText(myPet.name);

        //Populate the switch state
        Switch petSwitch = vi.findViewById(R.id.petSwitch);

        //Use the RFP collection to populate the switch state
        boolean enabled = false;
        // The first entry matching the pet decides; only active "1" turns the switch on, and a pet
        // with no entry shows off.
        for(ReminderForPet rfp: this.rfps) {
            if(rfp.pet_id.equals(myPet.pet_id)) {
                if (rfp.active.equals("1")) {
                    enabled = true;
                }
                break;
            }
        }
        // A recycled row's switch still holds the listener of the pet it showed before, which
        // setChecked would call for that pet.
        petSwitch.setOnCheckedChangeListener(null);
        petSwitch.setChecked(enabled);

        petSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                boolean found = false;

                //Try and locate the RFP object for this pet
                for(ReminderForPet rfp: rfps) {
                    if(rfp.pet_id.equals(myPet.pet_id)) {
                        found = true;
                        // Toggling an existing entry keeps it in the list and flips active between
                        // "1" and "0" instead of removing it.
                        if(isChecked) {
                            rfp.active = "1";
                        }
                        else {
                            rfp.active = "0";
                        }
                        // Stamps the change time as a string of current epoch milliseconds.
                        rfp.modified_on = "" + System.currentTimeMillis();
                        break;
                    }
                }

                if(!found) {
                    if(rfps == null) {
                        rfps = new ArrayList<ReminderForPet>();
                    }

                    ReminderForPet rfp = new ReminderForPet();
                    // "TEMP_" plus epoch milliseconds marks a link that has not been stored yet.
                    rfp.reminder_for_pet_id = "TEMP_" + System.currentTimeMillis();
                    rfp.reminder_id = reminderId;
                    rfp.pet_id = myPet.pet_id;
                    if(isChecked) {
                        rfp.active = "1";
                    }
                    else {
                        rfp.active = "0";
                    }
                    rfp.modified_on = "" + System.currentTimeMillis();
                    // Once appended, the entry is found by the search above, so later toggles of
                    // this pet edit it rather than add another.
                    rfps.add(rfp);
                }
            }
        });

        return vi;
    }
}
