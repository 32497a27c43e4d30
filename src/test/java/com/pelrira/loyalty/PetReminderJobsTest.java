/*
 * Robolectric tests that drive the pet and reminder screens from login onward. Backend rows come
 * from BackendStandIn, and the calendar and media providers are registered in hostProviders. Most
 * tests seed server rows for a registered user, reach the tabs through tabs(), and then work the
 * screens with click, type and the picker helpers. They check what the lists show and what lands
 * in PetModel, ReminderModel and the calendar provider. The user field is shared state that
 * serverRow and saved read, so a test sets it before seeding. The last three tests call
 * LocalCalendar and MyAlarmReceiver directly and set no user.
 */
package com.pelrira.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelrira.loyalty.activities.LoyaltyTabActivity;
import com.pelrira.loyalty.activities.OldCardActivity;
import com.pelrira.loyalty.activities.PetCreateEditActivity;
import com.pelrira.loyalty.activities.PetListActivity;
import com.pelrira.loyalty.activities.ReminderCreateEditActivity;
import com.pelrira.loyalty.activities.ReminderListActivity;
import com.pelrira.loyalty.activities.SynchroActivity;
import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.classes.Reminder;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.LocalCalendar;
import com.pelrira.loyalty.miscellaneous.MyAlarmReceiver;
import com.pelrira.loyalty.models.PetModel;
import com.pelrira.loyalty.models.ReminderForPetModel;
import com.pelrira.loyalty.models.ReminderModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import stubs.BackendStandIn;
import stubs.HostProviderStandIn;

/** Pets, reminders, their calendar events, the Flexadin event, the alarm notification. */
public class PetReminderJobsTest extends TestSupport {

    /**
     * DAY is 24 × 60 × 60 × 1000 = 86,400,000 ms, the step used for the calendar arithmetic below.
     * MORNING is a fixed epoch in milliseconds, used as a reminder time and in the expected detail
     * text.
     */
    private static final long DAY = 86400000L, MORNING = 1500000000000L;
    /**
     * Holds the test application, whose content resolver, permissions and external files directory
     * every test works through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set at the start of each test that seeds rows. serverRow, saved and the model lookups
     * dereference it, so it must be assigned before any of them is called.
     */
    private UserEntry user;

    @Before
    public void hostProviders() {
        // A finger drives the screens: touch mode, as on a phone.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Registers the same provider class under the authorities that CalendarContract and
        // MediaStore use. Calendar queries and media inserts from both the app and the test
        // resolve to it.
        Robolectric.setupContentProvider(HostProviderStandIn.class, "com.android.calendar");
        Robolectric.setupContentProvider(HostProviderStandIn.class, "media");
    }

    /** The registered user logged in and synced, on the tabs. */
    private LoyaltyTabActivity tabs() {
        // Logs in with the shared test password, so the registered user must already exist.
        SynchroActivity sync = loginFromStart(user.username, PASSWORD);
        Activity old = next(sync, OldCardActivity.class);
        // Continuing past OldCardActivity is the only way on to the tabs in this flow.
        click(old, R.id.continueButton);
        LoyaltyTabActivity tabs = next(old, LoyaltyTabActivity.class);
        // The tabs ask for the calendar permissions: the system's request screen stays unanswered.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(tabs).getNextStartedActivity().getAction());
        // The pending permission screen has been consumed by getNextStartedActivity, so later
        // checks of started activities see only what the test triggers.
        return tabs;
    }

    /** A row of the backend from "key=value;...", USER standing for the user's id. */
    private long serverRow(String table, String spec) {
        // Turns the spec into a row map. For example, "name=Rex;removed=0" plus the appended
        // modified_on=<now> gives three entries.
        Map<String, String> row = new HashMap<>();
        // The timestamp is appended to every row, so callers never pass modified_on. Each pair
        // must contain "=", or the value lookup fails with an index error.
        for (String pair : (spec + ";modified_on=" + System.currentTimeMillis()).split(";"))
            row.put(pair.split("=")[0], pair.split("=", 2)[1].replace("USER", user.user_id));
        // Returns the id BackendStandIn assigns, which serverReminder uses to link the pet and
        // which tests pass on as pet ids.
        return BackendStandIn.insert(table, row);
    }

    /**
     * Seeds a neutered male Beagle with the given name for the current user, and returns its
     * server id.
     */
    private long serverPet(String name) {
        return serverRow("pet", "user_id=USER;type=0;breed=Beagle;name=" + name
                + ";gender=1;birth_date=1500000000000;weight=0;neutered=1;removed=0;created_on=1");
    }

    /** A server reminder linked to the pet. */
    private void serverReminder(long pet, String label, long time, int type, int interval, int enabled, String note) {
        // Writes the reminder first, because its returned id is needed for the link row. Every
        // value is interpolated as text, so a label or note must not contain ";" or it would split
        // into extra pairs.
        long id = serverRow("reminder", "user_id=USER;time=" + time + ";repeat_type=" + type + ";repeat_interval=" + interval
                + ";label=" + label + ";note=" + note + ";enabled=" + enabled + ";removed=0;by_user_id=USER");
        // The link row is what makes the reminder show the pet's name in the list and what ties
        // its deletion to the pet's.
        serverRow("reminder_for_pet", "reminder_id=" + id + ";pet_id=" + pet + ";active=1");
    }

    private static String text(View row, int id) {
        // Throws a ClassCastException if the id is not a TextView in that row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View cell(ListView list, int position) {
        // Binds a fresh row with no recycled view, so each call reflects the adapter's current
        // data rather than a cached view.
        return list.getAdapter().getView(position, null, list);
    }

    private static View reminderCell(ListView list, String label) {
        // Scans rows in adapter order and returns the first whose reminderName text equals the
        // label exactly.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.equals(text(cell(list, i), R.id.reminderName)))
                return cell(list, i);
        // Failing here ends the test with the missing label named, instead of a null view failing
        // later.
        throw new AssertionError("no reminder " + label);
    }

    /** Opens a picker dialog the way the form does: the field takes the focus. */
    private static Dialog picker(Activity form, int field) {
        // The forms open their pickers on focus, so focus must actually move. If the field is
        // already focused, requestFocus still returns true, but no new dialog may open.
        assertTrue(form.findViewById(field).requestFocus());
        // Relies on the picker being the most recent dialog. A stale earlier dialog would be
        // returned if the focus opened none.
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog picker) {
        // Confirms through the dialog's own okButton, the path the form uses to copy the picked
        // value into its field.
        assertTrue(picker.findViewById(R.id.okButton).performClick());
    }

    private static void pickTime(Activity form, int hour, int minute) {
        // Both hour and minute are set on the picker before confirming. For example,
        // pickTime(form, 18, 45) later shows up as 18:45 in the saved reminder.
        Dialog picker = picker(form, R.id.editTextTime);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(hour);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(minute);
        ok(picker);
    }

    /**
     * Reads the reminders stored locally for the user, not the list on screen, so it sees what the
     * save or delete persisted.
     */
    private Reminder saved(String label) {
        for (Reminder r : ReminderModel.getRemindersForUser(user.user_id))
            if (r.label.equals(label))
                return r;
        // A null result is how the tests assert a reminder was deleted.
        return null;
    }

    /** Rows of the calendar provider, each the asked columns joined with "|". */
    private List<String> calendarRows(Uri table, String columns, String selection, String... args) {
        // Each row is built from the asked columns in the order given. For example,
        // "dtstart,calendar_id" yields entries like "1500000000000|3".
        List<String> rows = new ArrayList<>();
        // Sorting by _id keeps rows in insertion order, so list equality checks are stable. The
        // cursor is closed by try-with-resources.
        try (Cursor c = app.getContentResolver().query(table, columns.split(","), selection, args, "_id")) {
            while (c.moveToNext()) {
                // Null columns are joined as the text "null" by string concatenation.
                String row = c.getString(0);
                for (int i = 1; i < c.getColumnCount(); i++)
                    row += "|" + c.getString(i);
                rows.add(row);
            }
        }
        return rows;
    }

    private List<String> events(String title) {
        // Returns start, calendar id and description per event. Tests mostly count the result, and
        // the Pill check compares it whole.
        return calendarRows(CalendarContract.Events.CONTENT_URI, "dtstart,calendar_id,description", "title = ?", title);
    }

    /** The one Flexadin event (id, start), which has one alert. */
    private String[] flexadin() {
        // Looks up the event by title. Exactly one must exist, which also checks that moving an
        // event replaces it rather than adding a second.
        List<String> events = calendarRows(CalendarContract.Events.CONTENT_URI, "_id,dtstart", "title = ?", "Flexadin");
        assertEquals(1, events.size());
        // The pipe is escaped because split takes a regex, where a bare "|" would split between
        // every character.
        String[] event = events.get(0).split("\\|");
        // Exactly one alert must hang off the event, so a move that left the old alert or added a
        // second would fail here.
        assertEquals(1, calendarRows(CalendarContract.Reminders.CONTENT_URI, "_id", "event_id = ?", event[0]).size());
        // Element 0 is the event id and element 1 its start in milliseconds.
        return event;
    }

    private static String time(long epoch) {
        // Formats in the device's short time style and appends a space, the form the expected
        // detail text is built from.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(epoch)) + " ";
    }

    /** Home button 4 with both calendar permissions granted. */
    private ReminderListActivity reminderList(LoyaltyTabActivity tabs) {
        // Granting both permissions before the tap keeps the tabs from showing the
        // permission-denied dialog, so the list opens at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        click(tabs, R.id.homeButton4);
        return next(tabs, ReminderListActivity.class);
    }

    @Test
    public void petListShowsEditsAndDeletesPets() {
        // Sets the shared user before any server row, since serverRow substitutes its id.
        user = registeredUser("pets@example.com");
        // The reminder's only pet is Rex, which makes it the case the delete step checks.
        serverReminder(serverPet("Rex"), "Walk", MORNING, Reminder.REPEAT_TYPE_DAY, 1, 1, "n");
        LoyaltyTabActivity tabs = tabs();
        click(tabs, R.id.homeButton1);
        PetListActivity list = next(tabs, PetListActivity.class);
        ListView pets = list.findViewById(R.id.petListView);
        // One row is expected because only one pet was seeded.
        assertEquals(1, pets.getAdapter().getCount());
        View rex = cell(pets, 0);
        // Compares all four fields in one string, so a mismatch shows the whole row. Neutered=1 is
        // expected to show as the "yes" text.
        assertEquals("Rex Beagle " + string(R.string.gender_male) + " " + string(R.string.yes_button), text(rex, R.id.petNameValue) + " "
                + text(rex, R.id.breedValue) + " " + text(rex, R.id.genderValue) + " " + text(rex, R.id.neuteredValue));

        // Edit mode: the cell's edit button opens the form with the pet.
        click(list, R.id.editButton);
        // A freshly bound row is needed after edit mode toggles, because the earlier rex view was
        // bound before the edit button appeared.
        assertTrue(cell(pets, 0).findViewById(R.id.editButton).performClick());
        PetCreateEditActivity form = next(list, PetCreateEditActivity.class);
        assertEquals("Rex Beagle", text(form, R.id.editTextPetName) + " " + text(form, R.id.editTextPetBreed));
        // Opened with the pet alone, as the form allows, it saves the pet too.
        Intent petAlone = new Intent(app, PetCreateEditActivity.class).putExtra("PET", form.getIntent().getSerializableExtra("PET"));
        PetCreateEditActivity alone = Robolectric.buildActivity(PetCreateEditActivity.class, petAlone).setup().get();
        // A successful save finishes the activity, which the next line checks.
        click(alone, R.id.saveButton);
        assertTrue(alone.isFinishing());

        // Delete asks, then removes the pet and the reminder it was the only pet of.
        click(list, R.id.editButton);
        assertTrue(cell(pets, 0).findViewById(R.id.deleteButton).performClick());
        assertEquals(string(R.string.pet_delete_question), dialogMessage());
        // Confirms the delete dialog through its positive button.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, pets.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.noPetLabel).getVisibility());
        assertTrue(PetModel.getPetListForUser(user.user_id).isEmpty());
        // The reminder is gone from local storage too, not only from the list.
        assertNull(saved("Walk"));
    }

    /** How many of this process's open file descriptors are on the file. */
    private static long openDescriptors(File file) throws IOException {
        // Resolves symlinks so the comparison matches what /proc reports for open descriptors.
        Path target = file.toPath().toRealPath();
        // /proc/self/fd holds one symlink per open descriptor of the process, so this check works
        // only on Linux-like hosts.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    // A descriptor can close between listing and reading its link, for example the
                    // directory stream's own, so that case counts as not matching.
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException closed) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void petFormSavesAPetWithItsPictureAndTheNextSyncPostsIt() throws Exception {
        user = registeredUser("newpet@example.com");
        LoyaltyTabActivity tabs = tabs();
        click(tabs, R.id.homeButton1);
        PetListActivity list = next(tabs, PetListActivity.class);
        click(list, R.id.addButton);
        PetCreateEditActivity form = next(list, PetCreateEditActivity.class);
        // An empty form must fail with the missing-data dialog before anything is typed.
        click(form, R.id.saveButton);
        assertEquals(string(R.string.reminder_missing_data_error_msg), dialogMessage());
        type(form, R.id.editTextPetName, "Mia");
        type(form, R.id.editTextPetBreed, "Siamese");
        click(form, R.id.saveButton);
        // The form stays open because the birth date is still empty after name and breed.
        assertFalse("no birth date", form.isFinishing());

        Dialog picker = picker(form, R.id.editTextPetBirthdate);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2020, 4, 17);
        ok(picker);
        // The field is filled after the dialog's OK, so the test waits for it rather than reading
        // at once.
        waitFor(() -> !text(form, R.id.editTextPetBirthdate).isEmpty());
        click(form, R.id.catButton);
        click(form, R.id.maleButton);
        click(form, R.id.neuteredButton);

        // The gallery's pick: a media provider row whose DATA is a PNG file.
        File png = new File(app.getCacheDir(), "mia.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 3×2 bitmap encoded as PNG makes a real image file for the form to load.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues media = new ContentValues();
        media.put(MediaStore.Images.Media.DATA, png.getAbsolutePath());
        // The returned row URI is what the pick result later carries, and the form resolves its
        // DATA path through the registered media provider.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        // Granted before the tap, so the picture button goes straight to the pick intent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(form, R.id.editPetPicture);
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A picker app whose provider is gone answers no cursor: the form keeps its picture.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone.example/images/1")));
        // The second result carries the real row, and this is the picture the save must keep.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        click(form, R.id.saveButton);
        assertTrue(form.isFinishing());
        Pet mia = PetModel.getPetListForUser(user.user_id).get(0);
        // Cat, male and neutered are each expected to be stored as 1.
        assertEquals("Mia Siamese 1 1 1", mia.name + " " + mia.breed + " " + mia.type + " " + mia.gender + " " + mia.neutered);
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(Long.parseLong(mia.birth_date));
        assertEquals("2020 4 17", birth.get(Calendar.YEAR) + " " + birth.get(Calendar.MONTH) + " " + birth.get(Calendar.DAY_OF_MONTH));
        File pictures = new File(app.getExternalFilesDir(null), "saved_images");
        // The picture is stored as a JPEG named after the local pet id in the saved_images folder.
        File picture = new File(pictures, "PET_" + mia.pet_id + ".jpg");
        assertTrue(picture.exists());
        // Back on the list, each bind of Mia's cell reads her picture and leaves the file closed.
        pauseAndResume(list);
        ListView pets = list.findViewById(R.id.petListView);
        for (int i = 0; i < 3; i++)
            cell(pets, 0);
        assertEquals(0, openDescriptors(picture));

        // The next sync posts the pet and renames it, and its picture, to the server id.
        next(Robolectric.buildActivity(SynchroActivity.class, new Intent().putExtra("CURRENT_USER", tabs.getCurrentUser())).setup().get(),
                LoyaltyTabActivity.class);
        // The synced pet is the first pet row on the backend, because this user was seeded with no
        // pets.
        Map<String, Object> posted = BackendStandIn.rows("pet").get(0);
        assertEquals("Mia " + user.user_id, posted.get("name") + " " + posted.get("user_id"));
        String serverId = posted.get("id").toString();
        // The local pet now carries the server id in place of its local one.
        assertEquals(serverId, PetModel.getPetListForUser(user.user_id).get(0).pet_id);
        assertTrue(new File(pictures, "PET_" + serverId + ".jpg").exists());
        // The old local-id file must be gone, so the picture was moved rather than copied.
        assertFalse(new File(pictures, "PET_" + mia.pet_id + ".jpg").exists());
    }

    @Test
    public void reminderListShowsSwitchesDeletesAndClosingRebuildsTheEvents() {
        user = registeredUser("reminders@example.com");
        long rex = serverPet("Rex");
        // Walk repeats every 2 weeks and starts enabled. Bath is daily and disabled. Vet has
        // interval 0.
        serverReminder(rex, "Walk", MORNING, Reminder.REPEAT_TYPE_WEEK, 2, 1, "n");
        serverReminder(rex, "Bath", MORNING, Reminder.REPEAT_TYPE_DAY, 1, 0, "n");
        serverReminder(rex, "Vet", MORNING, Reminder.REPEAT_TYPE_DAY, 0, 1, "n");
        ReminderListActivity list = reminderList(tabs());
        ListView reminders = list.findViewById(R.id.reminderListView);
        assertEquals(3, reminders.getAdapter().getCount());
        View walk = reminderCell(reminders, "Walk");
        // The pet column lists the linked pet's name, from the reminder_for_pet link.
        assertEquals("Rex", text(walk, R.id.reminderPetList));
        // The details are built from the interval, the plural unit and the formatted time. For
        // Walk that is "2", the weeks string and time(MORNING).
        assertEquals(string(R.string.reminder_repeat_sentence, "2", string(R.string.repeat_type_weeks), time(MORNING)),
                text(walk, R.id.reminderDetails));
        assertTrue(((Checkable) walk.findViewById(R.id.reminderSwitch)).isChecked());

        // The switches turn Walk off and Bath on.
        walk.findViewById(R.id.reminderSwitch).performClick();
        reminderCell(reminders, "Bath").findViewById(R.id.reminderSwitch).performClick();
        // The switch writes are awaited, since the enabled flags reach storage only after the
        // click is handled.
        waitFor(() -> saved("Walk").enabled.equals("0") && saved("Bath").enabled.equals("1"));

        click(list, R.id.editButton);
        assertTrue(reminderCell(reminders, "Vet").findViewById(R.id.deleteButton).performClick());
        assertEquals(string(R.string.reminder_delete_question), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Two rows remain, Walk and Bath.
        assertEquals(2, reminders.getAdapter().getCount());
        assertNull(saved("Vet"));

        // Close rebuilds the events: Bath's 100 daily ones; Walk, first in the loop, has none.
        click(list, R.id.closeButton);
        // Waiting for the count to reach 100 rather than checking once, because the events appear
        // after close returns.
        waitFor(() -> events("Bath").size() == 100);
        assertEquals(0, events("Walk").size());
    }

    @Test
    public void reminderFormPickersErrorsSaveAndEditKeepsTheNote() {
        user = registeredUser("form@example.com");
        // Old is stored with time 0, which the edit form treats as missing a time.
        serverReminder(serverPet("Rex"), "Old", 0, Reminder.REPEAT_TYPE_WEEK, 1, 1, "Half a pill");
        // Tom gives the pet picker a second row to rebind Rex's recycled view with.
        serverPet("Tom");
        ReminderListActivity list = reminderList(tabs());
        click(list, R.id.addButton);
        ReminderCreateEditActivity form = next(list, ReminderCreateEditActivity.class);
        click(form, R.id.saveButton);
        // The label is checked first, then the pets, matching the order of the two dialogs.
        assertEquals(string(R.string.reminder_label_missing_error_msg), dialogMessage());
        type(form, R.id.editTextReminderName, "Pill");
        click(form, R.id.saveButton);
        assertEquals(string(R.string.reminder_pet_missing_error_msg), dialogMessage());

        pickTime(form, 18, 45);
        Dialog picker = picker(form, R.id.editTextPetList);
        ListView pets = picker.findViewById(R.id.petListView);
        View rex = cell(pets, 0);
        // Turns Rex on in the picker's list.
        rex.findViewById(R.id.petSwitch).performClick();
        // The list scrolls on and binds Rex's row again, for Tom, who stays off.
        pets.getAdapter().getView(1, rex, pets);
        ok(picker);
        waitFor(() -> text(form, R.id.editTextPetList).equals("Rex"));
        picker = picker(form, R.id.editTextRepeat);
        ((EditText) picker.findViewById(R.id.repeatValue)).setText("3");
        ((Spinner) picker.findViewById(R.id.repeatType)).setSelection(Reminder.REPEAT_TYPE_MONTH);
        ok(picker);
        waitFor(() -> text(form, R.id.editTextRepeat).equals(string(R.string.repeat_field_string_value, "3", string(R.string.repeat_type_month))));
        type(form, R.id.editTextNotes, "With food");
        click(form, R.id.saveButton);
        assertTrue(form.isFinishing());
        Reminder pill = saved("Pill");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(Long.parseLong(pill.time));
        // Expects hour 18, minute 45, repeat type 2, interval 3, the note and enabled 1 on a new
        // reminder.
        assertEquals("18:45 2 3 With food 1", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + " " + pill.repeat_type
                + " " + pill.repeat_interval + " " + pill.note + " " + pill.enabled);
        // The saved link row ties Pill to Rex only.
        assertEquals("Rex", ReminderForPetModel.getPetsForReminder(pill.reminder_id).get(0).name);

        // Editing the reminder stored without a time: its error, a time, the repeat cleared; the note stays.
        click(list, R.id.editButton);
        assertTrue(reminderCell(list.findViewById(R.id.reminderListView), "Old").findViewById(R.id.editButton).performClick());
        ReminderCreateEditActivity edit = next(list, ReminderCreateEditActivity.class);
        assertEquals("Half a pill", text(edit, R.id.editTextNotes));
        click(edit, R.id.saveButton);
        assertEquals(string(R.string.reminder_time_missing_error_msg), dialogMessage());
        pickTime(edit, 7, 0);
        // Waits until the time field no longer shows the formatted zero time, meaning the picked
        // 7:00 is in place.
        waitFor(() -> !text(edit, R.id.editTextTime).equals(time(0)));
        // Clearing empties the repeat field, and the save then stores type 0 and interval 0.
        click(edit, R.id.clearButton);
        assertEquals("", text(edit, R.id.editTextRepeat));
        click(edit, R.id.saveButton);
        assertTrue(edit.isFinishing());
        Reminder old = saved("Old");
        // The note set on the server survives the edit unchanged.
        assertEquals("Half a pill 0 0", old.note + " " + old.repeat_type + " " + old.repeat_interval);
        assertTrue(Long.parseLong(old.time) > 0);
    }

    @Test
    public void grantedPermissionsCreateTheCalendarAndEnabledRemindersGetTheirEvents() {
        user = registeredUser("calendar@example.com");
        long rex = serverPet("Rex");
        // soon is two minutes ahead, so Pill falls in the future. nextWeek is exactly 7 ×
        // 86,400,000 ms after soon.
        long soon = System.currentTimeMillis() + 120000, nextWeek = soon + 7 * DAY;
        // Interval 0 makes Pill a one-off with a single event.
        serverReminder(rex, "Pill", soon, Reminder.REPEAT_TYPE_DAY, 0, 1, "Half");
        serverReminder(rex, "Shot", nextWeek, Reminder.REPEAT_TYPE_DAY, 0, 1, "n");
        serverReminder(rex, "Brush", MORNING, Reminder.REPEAT_TYPE_DAY, 1, 1, "n");
        serverReminder(rex, "Drops", MORNING, Reminder.REPEAT_TYPE_MONTH, 1, 1, "n");
        // Off is disabled, so it must produce no events.
        serverReminder(rex, "Off", MORNING, Reminder.REPEAT_TYPE_WEEK, 1, 0, "n");
        LoyaltyTabActivity tabs = tabs();
        Uri calendars = CalendarContract.Calendars.CONTENT_URI;

        // Without the permissions the reminders stay shut.
        click(tabs, R.id.homeButton4);
        // Without the calendar permissions the home button shows a dialog instead of opening the
        // list.
        assertTrue(dialogMessage().startsWith("You must allow the app to access the calendars"));
        // No activity was started, so the list stayed closed.
        assertNull(shadowOf(tabs).getNextStartedActivity());

        // Write granted: read is asked next, no calendar yet; read granted too: the app's calendar.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // Request code 1 reports the write permission. After it the app asks for read, as the next
        // line checks.
        tabs.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(tabs).getLastRequestedPermission().requestedPermissions[0]);
        // Drains the started permission screen, so later started-activity checks begin empty.
        shadowOf(tabs).getNextStartedActivity();
        // No calendar exists yet while read is still missing.
        assertEquals(0, calendarRows(calendars, "_id", null).size());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Request code 2 reports the read permission, after which exactly one calendar with the
        // app's name must exist.
        tabs.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        List<String> calendar = calendarRows(calendars, "_id", "name = ?", "MyHappyPet");
        assertEquals(1, calendar.size());

        // Closing the reminder list writes the events of the enabled reminders into it.
        click(reminderList(tabs), R.id.closeButton);
        // 12 events for the monthly Drops, awaited because they appear after the list closes.
        waitFor(() -> events("Drops").size() == 12);
        // Expected start is soon truncated to whole seconds. For example, …123456 gives …123000.
        // The description is the note, a newline, then the pets label and pet name.
        assertEquals(Collections.singletonList((soon - soon % 1000) + "|" + calendar.get(0) + "|Half\n"
                + string(R.string.reminder_view_pets) + " : Rex"), events("Pill"));
        // A one-off reminder keeps its own date.
        assertEquals(Collections.singletonList("" + (nextWeek - nextWeek % 1000)),
                calendarRows(CalendarContract.Events.CONTENT_URI, "dtstart", "title = ?", "Shot"));
        // The daily Brush gets 100 events, as Bath did in the earlier test.
        assertEquals(100, events("Brush").size());
        assertEquals(0, events("Off").size());
    }

    @Test
    public void flexadinEventIsCreatedThenMoved() {
        // Without the write permission createEvent returns false and writes nothing.
        assertFalse("no calendar permission", LocalCalendar.createEvent(app, 30));
        assertEquals(0, events("Flexadin").size());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        long before = System.currentTimeMillis();
        assertTrue(LocalCalendar.createEvent(app, 30));
        String[] first = flexadin();
        long start = Long.parseLong(first[1]);
        // The first start must lie 25 days after the call, bounded by the clock before and after
        // it.
        assertTrue(start >= before + 25 * DAY && start <= System.currentTimeMillis() + 25 * DAY);

        // A second call moves it 30 days on, its alert with it.
        assertTrue(LocalCalendar.createEvent(app, 30));
        String[] moved = flexadin();
        // A second call shifts the start by 30 × 86,400,000 ms.
        assertEquals(start + 30 * DAY, Long.parseLong(moved[1]));
        // The alert under the old event id is gone, so the alert moved with the event.
        assertEquals(0, calendarRows(CalendarContract.Reminders.CONTENT_URI, "_id", "event_id = ?", first[0]).size());
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void flexadinEventIsMovedOnADeviceWithArabicDigits() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        assertTrue(LocalCalendar.createEvent(app, 30));
        String[] first = flexadin();
        assertTrue(LocalCalendar.createEvent(app, 30));
        // Same 30-day shift as in the default locale.
        assertEquals(Long.parseLong(first[1]) + 30 * DAY, Long.parseLong(flexadin()[1]));
        // The old event's alert is removed here as well.
        assertEquals(0, calendarRows(CalendarContract.Reminders.CONTENT_URI, "_id", "event_id = ?", first[0]).size());
    }

    @Test
    public void alarmBroadcastPostsTheNotification() {
        // Sends an explicit broadcast to MyAlarmReceiver with no extras.
        app.sendBroadcast(new Intent(app, MyAlarmReceiver.class));
        waitFor(() -> true);
        // Reads every notification posted through the shadowed NotificationManager.
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification is expected from one broadcast.
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).contains("run out of Flexadin"));
    }
}
