/*
 * Creates a new pet or edits the one passed under PET, working on a single Pet object, petToEdit,
 * that the segment buttons and text fields fill in before savePet persists it. onCreate must set
 * petToEdit before calling readImage, because the picture file is named from its pet_id. The birth
 * date arrives through a local NEW_DATE_AVAILABLE broadcast, caught by a receiver that is
 * registered only between onResume and onPause. A picture is chosen from the gallery after a
 * storage permission check and held in imageToStore. It is written to a JPEG only on a successful
 * save, after which the user's calendar is deleted and reminders are rebuilt.
 */
package com.pelrira.loyalty.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.classes.Reminder;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.custom_views.MyDatePicker;
import com.pelrira.loyalty.miscellaneous.CalendarHelper;
import com.pelrira.loyalty.miscellaneous.DateUtils;
import com.pelrira.loyalty.miscellaneous.DisplayMessage;
import com.pelrira.loyalty.models.PetModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity handles the six segment buttons itself through onClick. Each pair is a two-state
 * toggle, styled with left and right selected or unselected drawables and white or black text.
 */
public class PetCreateEditActivity extends AppCompatActivity implements View.OnClickListener{

    // Views
    private Button dogButton, catButton, femaleButton, maleButton, neuteredButton, notNeuteredButton;
    private EditText petNameEdit, petBirthDateEdit, petBreedEdit;
    private Button saveButton, cancelButton, deleteButton;
    private MyDatePicker datePicker;
    private ImageView petPicture;
    private MyReceiver receiver;

    // Variables
    private UserEntry user;
    /**
     * Picture to write on save. It stays null until a stored file is read, a gallery image is
     * picked or a type button is tapped, and saveImage writes nothing while it is null.
     */
    private Bitmap imageToStore;
    /**
     * Birth date in epoch milliseconds. It is 0 for a new pet until the date broadcast arrives,
     * and savePet stores it as a string.
     */
    private long birthDate;
    private boolean editing; // Indicates if the current view is for editing or creating a new pet
    /**
     * Non-null after onCreate: either the deserialized PET extra or a fresh Pet with default
     * codes. The buttons and savePet change it in place.
     */
    private Pet petToEdit;
    /**
     * Request code that onActivityResult matches for the gallery pick.
     */
    private static int SELECT_PICTURE = 234;
    /**
     * Request code that onRequestPermissionsResult matches for the storage permission.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_create_edit);

        // Get the data from the calling activity
        user = (UserEntry)getIntent().getSerializableExtra("USER");

        // Link the views
        petNameEdit = findViewById(R.id.editTextPetName);
        petBirthDateEdit = findViewById(R.id.editTextPetBirthdate);
        // The picker opens on focus and starts at birthDate, which is 0 for a new pet. Clearing
        // focus right after show lets the field gain focus again, so a later tap fires this
        // listener and reopens the picker.
        petBirthDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(v.equals(petBirthDateEdit)){
                    if(hasFocus) {
                        // Open the date picker
                        datePicker = new MyDatePicker(getContext(), birthDate);
                        datePicker.show();
                        petBirthDateEdit.clearFocus();
                    }
                }
            }
        });
        petBreedEdit = findViewById(R.id.editTextPetBreed);
        dogButton = findViewById(R.id.dogButton);
        dogButton.setOnClickListener(this);
        catButton = findViewById(R.id.catButton);
        catButton.setOnClickListener(this);

        // Style type buttons
        dogButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_left));
        catButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_right));
        dogButton.setTextColor(getResources().getColor(R.color.white));
        catButton.setTextColor(getResources().getColor(R.color.black));

        // Set gender buttons
        femaleButton = findViewById(R.id.femaleButton);
        femaleButton.setOnClickListener(this);
        maleButton = findViewById(R.id.maleButton);
        maleButton.setOnClickListener(this);
        femaleButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_left));
        maleButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_right));
        femaleButton.setTextColor(getResources().getColor(R.color.white));
        maleButton.setTextColor(getResources().getColor(R.color.black));

        // neutered button
        notNeuteredButton = findViewById(R.id.notNeuteredButton);
        notNeuteredButton.setOnClickListener(this);
        neuteredButton = findViewById(R.id.neuteredButton);
        neuteredButton.setOnClickListener(this);
        notNeuteredButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_left));
        neuteredButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_right));
        notNeuteredButton.setTextColor(getResources().getColor(R.color.white));
        neuteredButton.setTextColor(getResources().getColor(R.color.black));

        // Check if the activity was called for a new entry or to edit an existing one
        if(getIntent().getSerializableExtra("PET")!= null){
            // Editing a entry
            petToEdit = (Pet) getIntent().getSerializableExtra("PET");
            // An edited pet must carry a numeric birth_date string, since Long.valueOf throws on
            // an empty or non-numeric value.
            birthDate = Long.valueOf(petToEdit.birth_date);
            // Display initial data
            petBirthDateEdit.setText(DateUtils.convertEpochToString(birthDate, true, false));
            petNameEdit.setText(petToEdit.name);

            petBreedEdit.setText(petToEdit.breed);
            // set type
            if(petToEdit.type.equals("0")){
                dogButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_left));
                catButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_right));
                dogButton.setTextColor(getResources().getColor(R.color.white));
                catButton.setTextColor(getResources().getColor(R.color.black));
            }else{
                // Cat
                dogButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_left));
                catButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_right));
                dogButton.setTextColor(getResources().getColor(R.color.black));
                catButton.setTextColor(getResources().getColor(R.color.white));
            }

            // set gender
            if(petToEdit.gender.equals("0")){
                femaleButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_left));
                maleButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_right));
                femaleButton.setTextColor(getResources().getColor(R.color.white));
                maleButton.setTextColor(getResources().getColor(R.color.black));
            }else{
                femaleButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_left));
                maleButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_right));
                femaleButton.setTextColor(getResources().getColor(R.color.black));
                maleButton.setTextColor(getResources().getColor(R.color.white));
            }

            // Neutered "0" selects not neutered and any other value selects neutered.
            if(petToEdit.neutered.equals("0")){
                notNeuteredButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_left));
                neuteredButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_right));
                notNeuteredButton.setTextColor(getResources().getColor(R.color.white));
                neuteredButton.setTextColor(getResources().getColor(R.color.black));
            }else{
                notNeuteredButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_left));
                neuteredButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_right));
                notNeuteredButton.setTextColor(getResources().getColor(R.color.black));
                neuteredButton.setTextColor(getResources().getColor(R.color.white));
            }

            this.editing = true;
        }else{
            // A new pet gets a provisional id of TEMP_ plus the current milliseconds, e.g.
            // TEMP_1234, and that id also names its picture file.
            petToEdit = new Pet();
            petToEdit.pet_id = "TEMP_" + System.currentTimeMillis();
            petToEdit.user_id = user.user_id;
            petToEdit.type = "0";
            petToEdit.name = "";
            petToEdit.birth_date = "";
            petToEdit.breed = "";
            petToEdit.gender = "0";
            petToEdit.weight = "0";
            petToEdit.neutered = "0";
            petToEdit.removed = "0";
            // created_on is stamped now, while modified_on stays "0" until savePet stamps it.
            petToEdit.created_on = "" + System.currentTimeMillis();
            petToEdit.modified_on = "0";
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            this.editing = false;
        }

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePet(petToEdit);
            }
        });
        // Delete is hidden for a new pet, which has no stored record to remove.
        if(!editing){
            deleteButton.setVisibility(View.GONE);
        }

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePet(petToEdit);
            }
        });

        // The image view and its click event
        petPicture = findViewById(R.id.petPicture);
        // This must run after petToEdit is set, because readImage builds the file name from
        // pet_id. A new pet therefore falls back to the default drawable unless a file with that
        // id already exists.
        Bitmap image = readImage();
        if(image != null){
            imageToStore = image;
            petPicture.setImageBitmap(imageToStore);
        }else{
            // Default picture for dog or cat
            if(petToEdit != null){
                // Only the drawable is shown here and imageToStore stays null. Saving without
                // picking a picture or tapping a type button therefore writes no file.
                if(petToEdit.type.equals("0")){
                    // Dog
                    petPicture.setImageDrawable(getDrawable(R.drawable.pet_dog));
                }else{
                    petPicture.setImageDrawable(getDrawable(R.drawable.pet_cat));
                }
            }else{
                petPicture.setImageDrawable(getDrawable(R.drawable.pet_dog));
            }
        }

        // Takes care of opening the picture selection
        findViewById(R.id.editPetPicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               selectPetPicture();
            }
        });
    }

    /**
     * When permission is missing, isStoragePermissionGranted requests it and this returns without
     * opening the gallery. Once the permission is granted, onRequestPermissionsResult calls back
     * here.
     */
    private void selectPetPicture(){
        if(isStoragePermissionGranted()){
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, SELECT_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored, so the current picture is kept.
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
            if (null != data) { // checking empty selection
                Uri uri = data.getData();
                // Keep the image as member variable to store it when saving the pet
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = this.getContentResolver().query(uri, filePathColumn, null, null, null);
                // A provider that answers no cursor, no row or no DATA column leaves the picture unchanged.
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0) {
                    String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Requests a full-colour bitmap with an alpha channel.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    imageToStore = BitmapFactory.decodeFile(picturePath, options);
                    petPicture.setImageBitmap(imageToStore);
                }
                // The cursor is closed whether or not a row was read.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Choosing a type also replaces imageToStore with that type's default drawable. Any
        // picture picked earlier is dropped, and the default is what savePet writes.
        if(v == dogButton){
            this.dogButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_left));
            this.catButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_right));
            this.dogButton.setTextColor(getResources().getColor(R.color.white));
            this.catButton.setTextColor(getResources().getColor(R.color.black));
            this.petToEdit.type = "0";
            this.imageToStore = BitmapFactory.decodeResource(this.getResources(), R.drawable.pet_dog);
            petPicture.setImageDrawable(getDrawable(R.drawable.pet_dog));
        }
        if(v == catButton){
            this.dogButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_left));
            this.catButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_right));
            this.dogButton.setTextColor(getResources().getColor(R.color.black));
            this.catButton.setTextColor(getResources().getColor(R.color.white));
            this.petToEdit.type = "1";
            this.imageToStore = BitmapFactory.decodeResource(this.getResources(), R.drawable.pet_cat);
            petPicture.setImageDrawable(getDrawable(R.drawable.pet_cat));
        }

        // The gender and neutered buttons only change the code and the styling; the picture is
        // left untouched.
        if(v == femaleButton){
            this.femaleButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_left));
            this.maleButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_right));
            this.femaleButton.setTextColor(getResources().getColor(R.color.white));
            this.maleButton.setTextColor(getResources().getColor(R.color.black));
            this.petToEdit.gender = "0";
        }
        if(v == maleButton){
            this.femaleButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_left));
            this.maleButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_right));
            this.femaleButton.setTextColor(getResources().getColor(R.color.black));
            this.maleButton.setTextColor(getResources().getColor(R.color.white));
            this.petToEdit.gender = "1";
        }

        if(v == notNeuteredButton){
            this.notNeuteredButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_left));
            this.neuteredButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_right));
            this.notNeuteredButton.setTextColor(getResources().getColor(R.color.white));
            this.neuteredButton.setTextColor(getResources().getColor(R.color.black));
            this.petToEdit.neutered = "0";
        }
        if(v == neuteredButton){
            this.notNeuteredButton.setBackground(getResources().getDrawable(R.drawable.unselected_segment_left));
            this.neuteredButton.setBackground(getResources().getDrawable(R.drawable.selected_segment_right));
            this.notNeuteredButton.setTextColor(getResources().getColor(R.color.black));
            this.neuteredButton.setTextColor(getResources().getColor(R.color.white));
            this.petToEdit.neutered = "1";
        }

    }

    /**
     * Both dialog buttons share one listener. Only the positive button removes the pet, passing
     * the current time as the removal stamp, and then closes the screen. The negative button does
     * nothing beyond closing the dialog.
     */
    private void deletePet(final Pet pet) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Delete confirmed
                    PetModel.removePet(pet.pet_id, System.currentTimeMillis());
                    finish();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.pet_delete_question)).setPositiveButton(getString(R.string.yes_button), dialogClickListener)
                .setNegativeButton(getString(R.string.no_button), dialogClickListener).show();
    }

    /**
     * Returns false if the name, birth date text or breed is empty after trimming; for example, a
     * name of three spaces fails. The segment codes and the weight are not checked.
     */
    private boolean checkData(){
        if(petNameEdit.getText().toString().trim().equals("")){
            return false;
        }else if(petBirthDateEdit.getText().toString().trim().equals("")){
            return false;
        }else if(petBreedEdit.getText().toString().trim().equals("")){
            return false;
        }else{
            // All good
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage request is handled. If it is granted, the picker is reopened so the
        // user need not tap again, and a denial leaves the picture unchanged.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    selectPetPicture();
                }
            }
        }
    }

    /**
     * Reads saved_images/PET_<pet_id>.jpg under the app's external files directory, the same path
     * saveImage writes. Returns null when the file is absent or decoding throws.
     */
    private Bitmap readImage(){
        // Load the image from the app's external files directory if it exists on the device
        String root = this.getExternalFilesDir(null).getAbsolutePath();
        File imagesDir = new File(root + "/saved_images");
        String filename = "PET_" + petToEdit.pet_id + ".jpg";
        File file = new File(imagesDir, filename);
        if(!file.exists()){
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Overwrites by deleting any existing file first, then writes a JPEG at quality 90. A null
     * bitmap returns early, so an existing picture file is kept. Errors are printed and swallowed,
     * so a failed write does not stop savePet.
     */
    private void saveImage(Bitmap bitmap){
        if(bitmap == null){
            return;
        }
        String root = this.getExternalFilesDir(null).getAbsolutePath();
        File imagesDir = new File(root + "/saved_images");
        if(!imagesDir.exists()){
            imagesDir.mkdirs();
        }
        String filename = "PET_" + petToEdit.pet_id + ".jpg";
        File file = new File (imagesDir, filename);
        if (file.exists ()){
            file.delete ();
        }
        try {
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the write permission. When it is missing, this starts the request and returns
     * false at once, and the answer arrives later in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST);
            return false;
        }
    }


    /**
     * Works on petToEdit directly. Name and breed are stored untrimmed, even though checkData
     * trims them to validate.
     */
    private void savePet(Pet pet){

        if(checkData()){
            petToEdit.name = petNameEdit.getText().toString();
            petToEdit.breed = petBreedEdit.getText().toString();
            petToEdit.birth_date = "" + birthDate;

            petToEdit.removed = "0";
            petToEdit.modified_on = "" + System.currentTimeMillis();

            // The pet record is saved before the picture, and both use the current pet_id.
            PetModel.save(petToEdit);
            saveImage(imageToStore);

            // Delete the calendar
            CalendarHelper.deleteCalendar(getContext());
            // Update the reminders for this user
            Reminder.updateAllReminders(getContext(), petToEdit.user_id);

            // The screen closes only after the calendar and reminders have been rebuilt. On failed
            // validation it stays open and shows the error.
            finish();

        }else{
            // Display error
            DisplayMessage.displayError(this, getString(R.string.reminder_missing_data_error_msg));
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Initialize the receiver
        if(receiver == null){
            // A fresh receiver is created on each resume, because onPause drops the old one.
            receiver = new MyReceiver();
        }
        // Register the receiver with all the broadcasts we want to receive
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("NEW_DATE_AVAILABLE"));

    }

    @Override
    protected void onPause() {
        // Because the receiver is unregistered here, a date broadcast sent while the activity is
        // paused is not received.
        if (receiver != null) {
            // unregister the receiver
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
        super.onPause();
    }

    /**
     * Takes the epoch-milliseconds long under NEW_DATE, stores it in birthDate for savePet and
     * shows it formatted in the field.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() == "NEW_DATE_AVAILABLE") {
                // Get the time from the intent and set it to the birth date edit field
                birthDate = intent.getExtras().getLong("NEW_DATE");
                petBirthDateEdit.setText(DateUtils.convertEpochToString(birthDate, true, false));
            }

        }
    }

    /**
     * Returns the activity itself, used inside anonymous listeners where this is not a Context.
     */
    private Context getContext(){
        return this;
    }

}
