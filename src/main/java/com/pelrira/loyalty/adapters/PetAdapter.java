/*
 * Fills one pet_custom_cell row per Pet in data, reusing recycled rows. Each bind sets the label
 * colons, the formatted birth date, breed, gender and neutered text, the name and a photo. The
 * photo comes from a saved JPEG in the app's external files directory, or else from a dog or cat
 * drawable. The editable flag is read only while a row is bound. In edit mode the edit and delete
 * buttons send local broadcasts that carry the Pet, and this adapter never changes data itself.
 */
package com.pelrira.loyalty.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.miscellaneous.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class PetAdapter extends BaseAdapter {

    /*************  CUSTOM STRUCTURES ************/
    private static LayoutInflater inflater = null;

    /*************  CLASS DECLARATIONS ************/
    public ArrayList<Pet> data;    //Array of pet data
    private Context context;
    /**
     * Read only inside getView, so a change through setEditable shows only on rows that are bound
     * again.
     */
    private boolean editable;

    /*************  CONSTRUCTOR ************/
    public PetAdapter(Context context, ArrayList<Pet> data){

        this.data = data;
        this.context = context;

        //Get the layout inflater used to create the cells
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //By default - deactivate edit mode
        this.editable = false;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, with id 0 below, so item-click callbacks get no item from the adapter and
        // must index data themselves.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        if(convertView == null) {
            vi = inflater.inflate(R.layout.pet_custom_cell, null);
        }

        //Get the pet data from the data array
        final Pet myPet = this.data.get(position);

        //Field labels
        TextView nameLabel = vi.findViewById(R.id.nameLabel);
        TextView birthDateLabel = vi.findViewById(R.id.birthDateLabel);
        TextView breedLabel = vi.findViewById(R.id.breedLabel);
        TextView genderLabel = vi.findViewById(R.id.genderLabel);
        TextView neuteredLabel = vi.findViewById(R.id.neuteredLabel);

        //Append ":" suffix if needed
        if(!nameLabel.getText().toString().contains(":")) nameLabel.setText(nameLabel.getText().toString() + ":");
        // A recycled row keeps the colon from an earlier bind, and the contains check stops a
        // second one from being added.
        if(!birthDateLabel.getText().toString().contains(":")) birthDateLabel.setText(birthDateLabel.getText().toString() + ":");
        if(!breedLabel.getText().toString().contains(":")) breedLabel.setText(breedLabel.getText().toString() + ":");
        if(!genderLabel.getText().toString().contains(":")) genderLabel.setText(genderLabel.getText().toString() + ":");
        if(!neuteredLabel.getText().toString().contains(":")) neuteredLabel.setText(neuteredLabel.getText().toString() + ":");

        TextView birthDateValue = vi.findViewById(R.id.birthDateValue);
        // birth_date is a numeric string parsed with Long.valueOf; a non-numeric value throws
        // NumberFormatException while the row binds.
        birthDateValue.setText(DateUtils.convertEpochToString(Long.valueOf(myPet.birth_date), true, false));

        TextView breedValue = vi.findViewById(R.id.breedValue);
        breedValue.setText(myPet.breed);

        TextView genderValue = vi.findViewById(R.id.genderValue);
        // Only "0" shows female; any other gender value shows male.
        if(myPet.gender.equals("0")) {
            genderValue.setText(this.context.getString(R.string.gender_female));
        }
        else {
            genderValue.setText(this.context.getString(R.string.gender_male));
        }

        TextView neuteredValue = vi.findViewById(R.id.neuteredValue);
        // Only "0" shows no; any other neutered value shows yes.
        if(myPet.neutered.equals("0")) {
            neuteredValue.setText(this.context.getString(R.string.no_button));
        }
        else {
            neuteredValue.setText(this.context.getString(R.string.yes_button));
        }

        //Populate pet name
        TextView petName = vi.findViewById(R.id.petNameValue);
        petName.setText(myPet.name);

        //Tag and assign the correct listener for the buttons
        ImageView editButton = vi.findViewById(R.id.editButton);
        ImageView deleteButton = vi.findViewById(R.id.deleteButton);

        // Listeners are attached only in edit mode; in view mode both buttons are GONE, so they
        // take no space and can't be clicked.
        if(this.editable) {
            //Show the edit button
            editButton.setVisibility(View.VISIBLE);
            // The click handler reads the Pet from the tag, which each bind overwrites, so a
            // recycled row acts on the pet it shows now.
            editButton.setTag(myPet);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Pet p = (Pet)view.getTag();
                    editPet(p);
                }
            });

            //Show the delete button
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setTag(myPet);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Pet p = (Pet)view.getTag();
                    deletePet(p);
                }
            });
        }
        else {
            //Hide the edit button
            editButton.setVisibility(View.GONE);

            //Hide the delete button
            deleteButton.setVisibility(View.GONE);
        }

        //Assign the pet's photo or the default dog/cat image
        ImageView petImage = vi.findViewById(R.id.imageView7);
        // A null result, from a missing or undecodable file, falls back to the type drawable: "0"
        // gives the dog, any other type the cat.
        Bitmap bitmap = readPetImage(myPet);
        if(bitmap != null) {
            petImage.setImageBitmap(bitmap);
        }
        else {
            if (myPet.type.equals("0")) {
                //Dog
                petImage.setImageDrawable(this.context.getDrawable(R.drawable.pet_dog));
            } else {
                //Cat
                petImage.setImageDrawable(this.context.getDrawable(R.drawable.pet_cat));
            }
        }

        return vi;
    }

    /**
     * Looks up <external files dir>/saved_images/PET_<pet_id>.jpg; for example pet_id 12 gives
     * PET_12.jpg. It returns null when the file is absent or cannot be decoded.
     */
    private Bitmap readPetImage(Pet myPet) {
        Bitmap bitmap = null;

        //Load in the filename from the pet object
        String filename = "PET_" + myPet.pet_id + ".jpg";

        //Define and open the photo file (as input source)
        String root = context.getExternalFilesDir(null).getAbsolutePath();

        File photoDirectory = new File(root + "/saved_images");
        File photoFile = new File(photoDirectory, filename);

        // Returning early skips opening a stream for pets that have no saved photo.
        if(!photoFile.exists()) {
            return null; //No need to read the file - does not exist
        }

        // try-with-resources closes the stream even if decoding throws; any exception is swallowed
        // and bitmap stays null.
        try (FileInputStream photoStream = new FileInputStream(photoFile)) {
            //Retrieve the image file
            bitmap = BitmapFactory.decodeStream(photoStream);
        } catch (Exception ex) {
            //No user image - use default image
        }

        return bitmap;
    }

    private void editPet(Pet myPet) {
        // Sent through LocalBroadcastManager, so it reaches only receivers registered in this
        // process for "EDIT_PET". Those receivers handle the edit.
        Intent localIntent = new Intent("EDIT_PET");
        localIntent.putExtra("PET", myPet);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
    }

    private void deletePet(Pet myPet) {
        // The adapter only announces the request; a "DELETE_PET" receiver must remove the pet and
        // refresh data.
        Intent localIntent = new Intent("DELETE_PET");
        localIntent.putExtra("PET", myPet);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
    }

    public boolean getEditable() {
        return this.editable;
    }

    /**
     * Only sets the flag; the caller must trigger a rebind, for example notifyDataSetChanged,
     * before the buttons appear or hide.
     */
    public void setEditable(boolean value) {
        this.editable = value;
    }
}
