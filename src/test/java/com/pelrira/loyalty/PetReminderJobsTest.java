package com.pelrira.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelrira.loyalty.activities.LoyaltyTabActivity;
import com.pelrira.loyalty.activities.OldCardActivity;
import com.pelrira.loyalty.activities.PetCreateEditActivity;
import com.pelrira.loyalty.activities.PetListActivity;
import com.pelrira.loyalty.activities.SynchroActivity;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.models.PetModel;
import com.pelrira.loyalty.models.ReminderModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.BackendStandIn;
import stubs.HostProviderStandIn;

/** Jobs 19-25: pets, reminders, calendar events, the Flexadin event and the alarm notification. */
public class PetReminderJobsTest extends TestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private UserEntry user;

    @Before
    public void hostProviders() {
        Robolectric.setupContentProvider(HostProviderStandIn.class, "com.android.calendar");
        Robolectric.setupContentProvider(HostProviderStandIn.class, "media");
    }

    /** The registered user logged in and synced, on the tabs. */
    private LoyaltyTabActivity tabs(String email) {
        SynchroActivity sync = loginFromStart(email, PASSWORD);
        Activity old = next(sync, OldCardActivity.class);
        click(old, R.id.continueButton);
        LoyaltyTabActivity tabs = next(old, LoyaltyTabActivity.class);
        // The tabs ask for the calendar permissions: the system's request screen is left pending.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(tabs).getNextStartedActivity().getAction());
        return tabs;
    }

    private long serverRow(String table, String spec) {
        return BackendStandIn.insert(table, row(spec));
    }

    /** "key=value;key=value", with USER standing for the user's id. */
    private Map<String, String> row(String spec) {
        Map<String, String> row = new HashMap<>();
        for (String pair : spec.split(";"))
            row.put(pair.split("=")[0], pair.split("=", 2)[1].replace("USER", user.user_id));
        return row;
    }

    private static String pet(String name, String breed, String gender, String neutered) {
        return "user_id=USER;type=0;breed=" + breed + ";name=" + name + ";gender=" + gender + ";birth_date=1500000000000;weight=0;neutered="
                + neutered + ";removed=0;created_on=1;modified_on=" + System.currentTimeMillis();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View cell(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void answer(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(button).performClick();
        waitFor(() -> true);
    }

    @Test
    public void petListShowsEditsAndDeletesPets() {
        user = registeredUser("pets@example.com");
        long rex = serverRow("pet", pet("Rex", "Beagle", "1", "1"));
        long walk = serverRow("reminder", "user_id=USER;time=1500000000000;repeat_type=0;repeat_interval=1;label=Walk;note=n;enabled=1;removed=0;by_user_id=USER;modified_on=" + System.currentTimeMillis());
        serverRow("reminder_for_pet", "reminder_id=" + walk + ";pet_id=" + rex + ";active=1;modified_on=" + System.currentTimeMillis());
        LoyaltyTabActivity tabs = tabs("pets@example.com");
        click(tabs, R.id.homeButton1);
        PetListActivity list = next(tabs, PetListActivity.class);
        ListView pets = list.findViewById(R.id.petListView);
        assertEquals(1, pets.getAdapter().getCount());
        View cell = cell(pets, 0);
        assertEquals("Rex", ((TextView) cell.findViewById(R.id.petNameValue)).getText().toString());
        assertEquals("Beagle", ((TextView) cell.findViewById(R.id.breedValue)).getText().toString());
        assertEquals(string(R.string.gender_male), ((TextView) cell.findViewById(R.id.genderValue)).getText().toString());
        assertEquals(string(R.string.yes_button), ((TextView) cell.findViewById(R.id.neuteredValue)).getText().toString());
        assertEquals(1, ReminderModel.getRemindersForUser(user.user_id).size());

        // Edit mode: the cell's edit button opens the form with the pet.
        click(list, R.id.editButton);
        assertEquals(string(R.string.done_button), text(list, R.id.editButton));
        assertTrue(cell(pets, 0).findViewById(R.id.editButton).performClick());
        PetCreateEditActivity form = next(list, PetCreateEditActivity.class);
        assertEquals("Rex", text(form, R.id.editTextPetName));
        assertEquals("Beagle", text(form, R.id.editTextPetBreed));

        // Delete asks, then removes the pet and its reminder (Rex was its only pet).
        click(list, R.id.editButton);
        assertTrue(cell(pets, 0).findViewById(R.id.deleteButton).performClick());
        assertEquals(string(R.string.pet_delete_question), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, pets.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.noPetLabel).getVisibility());
        assertTrue(PetModel.getPetListForUser(user.user_id).isEmpty());
        assertTrue(ReminderModel.getRemindersForUser(user.user_id).isEmpty());
    }

    @Test
    public void petFormSavesAPetWithItsPictureAndTheNextSyncPostsIt() throws Exception {
        user = registeredUser("newpet@example.com");
        LoyaltyTabActivity tabs = tabs("newpet@example.com");
        click(tabs, R.id.homeButton1);
        PetListActivity list = next(tabs, PetListActivity.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.noPetLabel).getVisibility());
        click(list, R.id.addButton);
        PetCreateEditActivity form = next(list, PetCreateEditActivity.class);

        click(form, R.id.saveButton);
        assertEquals(string(R.string.reminder_missing_data_error_msg), dialogMessage());

        type(form, R.id.editTextPetName, "Mia");
        type(form, R.id.editTextPetBreed, "Siamese");
        assertTrue(form.findViewById(R.id.editTextPetBirthdate).requestFocus());
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2020, 4, 17);
        assertTrue(picker.findViewById(R.id.okButton).performClick());
        waitFor(() -> !text(form, R.id.editTextPetBirthdate).isEmpty());
        click(form, R.id.catButton);
        click(form, R.id.maleButton);
        click(form, R.id.neuteredButton);

        // The picture comes from the gallery: a row of the media provider pointing at a PNG.
        File png = new File(app.getCacheDir(), "mia.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues media = new ContentValues();
        media.put(MediaStore.Images.Media.DATA, png.getAbsolutePath());
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(form, R.id.editPetPicture);
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        click(form, R.id.saveButton);
        assertTrue(form.isFinishing());
        List<Pet> saved = PetModel.getPetListForUser(user.user_id);
        assertEquals(1, saved.size());
        Pet mia = saved.get(0);
        assertEquals("Mia|Siamese|1|1|1", mia.name + "|" + mia.breed + "|" + mia.type + "|" + mia.gender + "|" + mia.neutered);
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(Long.parseLong(mia.birth_date));
        assertEquals("2020-4-17", birth.get(Calendar.YEAR) + "-" + birth.get(Calendar.MONTH) + "-" + birth.get(Calendar.DAY_OF_MONTH));
        File pictures = new File(app.getExternalFilesDir(null), "saved_images");
        assertTrue(new File(pictures, "PET_" + mia.pet_id + ".jpg").exists());

        // The next sync posts the pet and renames it (and its picture) to the server id.
        SynchroActivity sync = Robolectric.buildActivity(SynchroActivity.class,
                new Intent().putExtra("CURRENT_USER", tabs.getUser_2())).setup().get();
        next(sync, LoyaltyTabActivity.class);
        Map<String, Object> posted = BackendStandIn.rows("pet").get(0);
        assertEquals("Mia", posted.get("name"));
        assertEquals(user.user_id, posted.get("user_id"));
        String serverId = posted.get("id").toString();
        assertEquals(serverId, PetModel.getPetListForUser(user.user_id).get(0).pet_id);
        assertTrue(new File(pictures, "PET_" + serverId + ".jpg").exists());
        assertFalse(new File(pictures, "PET_" + mia.pet_id + ".jpg").exists());
    }
}
