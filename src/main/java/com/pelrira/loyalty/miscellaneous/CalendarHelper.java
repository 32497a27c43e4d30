/*
 * Keeps one local calendar, found by a fixed account name and calendar name, in the Android
 * calendar content provider, and adds one-hour events with an alert to it. getCalendarId is the
 * lookup the other methods rely on: createEvent creates the calendar on first use and reads the id
 * again, deleteCalendar loops until the lookup finds nothing, and deleteEvents filters on the id
 * it returns. Calendar inserts, deletes and queries use URIs marked as sync-adapter calls for the
 * local account, which the provider requires before it accepts writes to calendar rows. Permission
 * errors are caught only inside getCalendarId and createEvent, which then give -1 or false.
 */
package com.pelrira.loyalty.miscellaneous;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

public class CalendarHelper {

    /**
     * Both names together form the key: creation writes them, and every lookup and delete matches
     * on them.
     */
    private static final String calendarName = "MyHappyPet";
    private static final String accountName = "MyHappyPet";

    /**
     * Returns true when the provider hands back a row URI and false when insert returns null. It
     * does not look for an existing calendar first; deleteCalendar's loop removes every row with
     * these names.
     */
    public static boolean createCalendar(Context context) {
        Uri createCalendarQueryUri = CalendarContract.Calendars.CONTENT_URI.buildUpon().build();

        ContentValues createCalendarContentValues = new ContentValues();

        createCalendarContentValues.put(
                CalendarContract.Calendars.ACCOUNT_NAME,
                accountName);
        createCalendarContentValues.put(
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL);
        createCalendarContentValues.put(
                CalendarContract.Calendars.NAME,
                calendarName);
        createCalendarContentValues.put(
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                calendarName);
        createCalendarContentValues.put(
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_ROOT);
        createCalendarContentValues.put(
                CalendarContract.Calendars.OWNER_ACCOUNT,
                accountName);
        // VISIBLE and SYNC_EVENTS set to 1 make the calendar shown and its events kept on the
        // device.
        createCalendarContentValues.put(
                CalendarContract.Calendars.VISIBLE,
                1);
        createCalendarContentValues.put(
                CalendarContract.Calendars.SYNC_EVENTS,
                1);


        // The sync-adapter flag and the account name and type in the URI must match the values
        // stored in the row, or the provider refuses the insert.
        Uri calendarUri = createCalendarQueryUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,
                        "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,
                        accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                        CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();

        Uri addCalendarResponse = context.getContentResolver().insert(calendarUri, createCalendarContentValues);

        if (addCalendarResponse != null)
            return true;
        return false;
    }

    /**
     * Deletes while getCalendarId still finds a row, and returns true once none is left, including
     * when none existed. It returns false as soon as a delete removes nothing, so the loop cannot
     * spin on a row that stays. If the lookup is denied it gives -1, and the method returns true
     * without deleting.
     */
    public static boolean deleteCalendar(Context context) {
        while (getCalendarId(context) > 0) {
            Uri deleteCalendarQueryUri = CalendarContract.Calendars.CONTENT_URI.buildUpon().build();

            // The provider deletes every row that matches both names, not only the row whose id
            // was found.
            String selection = "NAME = ? and ACCOUNT_NAME = ?";

            String[] selectionArgs = {calendarName, accountName};

            Uri calendarUri = deleteCalendarQueryUri.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,
                            "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,
                            accountName)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                            CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .build();

            int deleteResult = context.getContentResolver().delete(calendarUri, selection, selectionArgs);

            if (deleteResult <= 0)
                return false;
        }

        return true;
    }

    /**
     * Returns the _ID of the first calendar row matching both fixed names, or -1 when none matches
     * or the query throws SecurityException. deleteCalendar treats any value above 0 as found, and
     * createEvent treats anything but -1 as found.
     */
    public static long getCalendarId(Context context) {
        long calendarId = -1;
        Cursor c;

        String[] PROJECTION = new String[]{CalendarContract.Calendars._ID};

        ContentResolver contentResolver = context.getContentResolver();

        Uri queryCalendarUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,
                        "true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,
                        accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                        CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();

        String selectionStatement = CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.NAME + " = ?";
        String[] selectionArgs = new String[]{accountName, calendarName};


        try {
            c = contentResolver.query(queryCalendarUri, PROJECTION, selectionStatement,
                    selectionArgs, null);

            if (c.moveToNext()) {
                calendarId = c.getLong(0);
            }
            c.close();
        } catch (SecurityException e) {
            return calendarId;
        }

        return calendarId;
    }

    /**
     * Returns true only if at least one event row was removed. With no calendar the lookup gives
     * -1, so the filter argument is the text "-1".
     */
    public static boolean deleteEvents(Context context) {
        Uri deleteEventsQueryUri = CalendarContract.Events.CONTENT_URI.buildUpon().build();

        Uri calendarUri = deleteEventsQueryUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,
                        "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,
                        accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                        CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();

        String selection = "CALENDAR_ID = ?";

        String[] selectionArgs = {getCalendarId(context) + ""};

        if (context.getContentResolver().delete(calendarUri, selection, selectionArgs) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the calendar when the lookup finds none, then inserts a one-hour event starting at
     * epochEventDate in milliseconds, then adds a reminder. Returns false if the calendar still
     * cannot be found, the event insert returns null, or either insert throws SecurityException.
     */
    public static boolean createEvent(Context context, long epochEventDate, String eventTitle, String eventNote) {
        long calendarId = getCalendarId(context);

        if (calendarId == -1) {
            createCalendar(context);
            calendarId = getCalendarId(context);
            if (calendarId == -1)
                return false;
        }

        ContentResolver contentResolver = context.getContentResolver();

        ContentValues eventContentValues = new ContentValues();

        eventContentValues.put(CalendarContract.Events.DTSTART, epochEventDate);
        // End is start plus 3,600,000 ms, so a start of 1,000,000,000,000 ends at
        // 1,000,003,600,000. The int product fits, and it is widened when added to the long.
        eventContentValues.put(CalendarContract.Events.DTEND, epochEventDate + 1000 * 60 * 60);
        eventContentValues.put(CalendarContract.Events.TITLE, eventTitle);
        eventContentValues.put(CalendarContract.Events.DESCRIPTION, eventNote);
        eventContentValues.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        // The provider requires a time zone on each event; the device default is used.
        eventContentValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        Uri eventUri;
        String eventId;

        try {

            eventUri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, eventContentValues);
            if (eventUri == null)
                return false;

            String uriText = eventUri.toString();
            // The new event id is the last path segment of the returned URI: ".../events/42" gives
            // "42".
            eventId = uriText.substring(uriText.lastIndexOf("/")+1, uriText.length());
        } catch (SecurityException e) {
            return false;
        }


        ContentValues remindersContentValues = new ContentValues();
        // MINUTES 0 fires the alert at the event start, and METHOD_ALERT asks for an on-device
        // alert.
        remindersContentValues.put(CalendarContract.Reminders.MINUTES, 0);
        remindersContentValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
        remindersContentValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        try
        {
            contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, remindersContentValues);
            return true;
        }
        catch(SecurityException e)
        {
            return false;
        }


    }
}
