/*
 * Shows a dialog listing all of a user's pets so they can be attached to a reminder. onCreate
 * loads the user's pets and the reminder's existing reminder-for-pet entries and gives both to
 * PetPickerAdapter, which owns the list shown and the entries edited. OK takes the adapter's
 * public rfps list, saves each entry through ReminderForPetModel, and broadcasts
 * NEW_PET_SELECTION_AVAILABLE. Cancel dismisses without saving anything.
 */
package com.pelrira.loyalty.custom_views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.adapters.PetPickerAdapter;
import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.classes.Reminder;
import com.pelrira.loyalty.classes.ReminderForPet;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.models.PetModel;
import com.pelrira.loyalty.models.ReminderForPetModel;

import java.util.ArrayList;

public class PetPicker extends Dialog implements View.OnClickListener {
    private Context context;
    private UserEntry user;
    private Reminder reminder;

    /**
     * Every pet of the user; the adapter gets this list together with the reminder's entries
     * below.
     */
    private ArrayList<Pet> fullPetList;
    /**
     * Filled from the database in onCreate, then replaced on OK by the adapter's list before
     * saving.
     */
    private ArrayList<ReminderForPet> remindersForPets;

    private Button okButton;
    private Button cancelButton;

    private ListView petListView;

    public PetPicker(Context context, UserEntry user, Reminder reminder) {
        super(context);
        this.context = context;
        this.user = user;
        this.reminder = reminder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pet_picker_dialog);

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(this);

        petListView = findViewById(R.id.petListView);
        fullPetList = PetModel.getPetListForUser(user.user_id); //On get tout les animaux de l'utilisateur
        remindersForPets = ReminderForPetModel.getRFPEntriesForReminder(reminder.reminder_id); //On get les RFP relatifs au rappel en cours qui existent déja

        petListView.setAdapter(new PetPickerAdapter(context, reminder.reminder_id, fullPetList, remindersForPets)); //Puis on y colle l'adapter
    }

    @Override
    public void onClick(View v) {
        if(v.equals(cancelButton)){
            this.dismiss();
        }else if(v.equals(okButton)){
            //On récupère la sélection de l'adapter et on la sauvegarde dans la base.
            remindersForPets = ((PetPickerAdapter)petListView.getAdapter()).rfps;

            // Each entry is saved one at a time, in list order.
            for(ReminderForPet rfp : remindersForPets){
                ReminderForPetModel.save(rfp);
            }

            //Ensuite on prévient que la nouvelle sélection est disponible dans la base de données.
            Intent i = new Intent();
            // Carries no extras, so receivers must read the new selection back from the database;
            // the saves above finish before this is sent.
            i.setAction("NEW_PET_SELECTION_AVAILABLE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

            this.dismiss();
        }
    }
}
