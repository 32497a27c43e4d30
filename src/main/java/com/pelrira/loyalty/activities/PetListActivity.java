/*
 * Lists the pets of the user passed under USER and opens the create/edit screen for adding or
 * editing. The list is reloaded from PetModel on every resume, so changes made on
 * PetCreateEditActivity appear on return. Edit and delete requests arrive as local EDIT_PET and
 * DELETE_PET broadcasts carrying a Pet under PET. A receiver registered only between onResume and
 * onPause handles them. The edit button toggles both a local flag and the adapter's editable mode.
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
import com.pelrira.loyalty.adapters.PetAdapter;
import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.models.PetModel;

import java.util.ArrayList;

public class PetListActivity extends AppCompatActivity {

    private TextView editButton;
    /**
     * This flag drives only the button label; the adapter keeps its own editable flag.
     */
    private boolean editModeOn;
    private ImageView addButton, closeButton;
    private TextView noPetLabel;
    private ArrayList<Pet> petList;
    private ListView petListView;
    private MyReceiver receiver;
    private UserEntry user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_list);

        editButton = findViewById(R.id.editButton);
        editButton.setText(getString(R.string.edit_button));
        this.editModeOn = false;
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
                finish();
            }
        });

        noPetLabel = findViewById(R.id.noPetLabel);

        // Get the data from the calling activity
        user = (UserEntry)getIntent().getSerializableExtra("USER");

        // Set the listView adapter
        petListView = findViewById(R.id.petListView);
        // The adapter starts empty and refreshList in onResume fills it. The casts to PetAdapter
        // elsewhere rely on this adapter.
        petListView.setAdapter(new PetAdapter(this, new ArrayList<Pet>()));

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The adapter's flag is flipped from its own value rather than copied from editModeOn, so the
     * two stay in step only while they started equal.
     */
    private void editButtonClicked(){
        // Change the flag
        this.editModeOn = !this.editModeOn;
        // Change the title
        if(this.editModeOn){
            this.editButton.setText(getString(R.string.done_button));
        }else{
            this.editButton.setText(getString(R.string.edit_button));
        }
        //Inform the adapter of the editable flag
        ((PetAdapter)petListView.getAdapter()).setEditable(!((PetAdapter)petListView.getAdapter()).getEditable());
        // refresh the list
        ((PetAdapter)petListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Only USER is passed, so the create/edit screen builds a new pet.
     */
    private void addButtonClicked(){
        // Open the activity to create a new pet
        Intent createEditIntent = new Intent(getContext(), PetCreateEditActivity.class);
        createEditIntent.putExtra("USER", user);
        startActivity(createEditIntent);
    }

    @Override
    protected void onPause() {
        if (receiver != null) {
            // unregister the receiver
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded before registering the receiver, so it reflects any save or delete
        // done on the create/edit screen.
        refreshList();

        // Initialize the receiver
        if(receiver == null){
            receiver = new MyReceiver();
        }
        // Register the receiver with all the broadcasts we want to receive
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("EDIT_PET"));
        // One receiver is registered for both actions, and the single unregister in onPause
        // removes it for both.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("DELETE_PET"));
    }

    private void refreshList(){
        // Get the list of pets
        petList = PetModel.getPetListForUser(user.user_id);
        // Display the appropriate views
        if(petList.size() < 1){
            noPetLabel.setVisibility(View.VISIBLE);
            petListView.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
        }else{
            noPetLabel.setVisibility(View.INVISIBLE);
            petListView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
        }
        ((PetAdapter)petListView.getAdapter()).data = petList;
        ((PetAdapter)petListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Unlike the create/edit screen's version, confirming here refreshes the list in place instead
     * of closing the screen.
     */
    private void deletePet(final Pet pet) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Delete confirmed
                    PetModel.removePet(pet.pet_id, System.currentTimeMillis());
                    refreshList();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.pet_delete_question)).setPositiveButton(getString(R.string.yes_button), dialogClickListener)
                .setNegativeButton(getString(R.string.no_button), dialogClickListener).show();
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The toggle flips edit mode, so a request sent while editing leaves edit mode before
            // the create/edit screen opens.
            if(intent.getAction() == "EDIT_PET") {
                // To edit an existing pet
                // First toggle the editable mode of the list
                editButtonClicked();
                // Get the pet data from the intent and open the create / edit activity with this pet
                Pet pet = (Pet)intent.getSerializableExtra("PET");
                // Passing PET makes the create/edit screen open in editing mode with delete shown.
                Intent createEditIntent = new Intent(getContext(), PetCreateEditActivity.class);
                createEditIntent.putExtra("PET", pet);
                createEditIntent.putExtra("USER", user);
                startActivity(createEditIntent);
            }
            // A delete request asks for confirmation first, and nothing is removed until the
            // positive button is pressed.
            if(intent.getAction() == "DELETE_PET") {
                Pet pet = (Pet)intent.getSerializableExtra("PET");
                deletePet(pet);
            }
        }
    }

    /**
     * Returns the activity itself, used inside listeners and the receiver where this is not a
     * Context.
     */
    private Context getContext(){
        return this;
    }
}
