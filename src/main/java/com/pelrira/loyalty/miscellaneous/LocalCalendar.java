/*
 * Keeps a single upcoming reminder event in a device-local calendar named by APP_CALENDAR_NAME.
 * createEvent finds that calendar or creates it through createCalendar. It then either adds a
 * first event through createEventAndReminder, or deletes the first upcoming event with its
 * reminders and adds a replacement pushed further out. createEventAndReminder writes an event plus
 * a zero-minute alert reminder, so the device alerts at the event's start. Each method first
 * checks the WRITE_CALENDAR permission and does nothing without it.
 */
package com.pelrira.loyalty.miscellaneous;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.TimeZone;

public class LocalCalendar {

    /**
     * Used as calendar name, account name, display name, owner and event title; createEvent looks
     * the calendar up by NAME, so changing this value makes it create a new calendar rather than
     * reuse the existing one.
     */
    private static final String APP_CALENDAR_NAME = "Flexadin";

    /**
     * Returns false when WRITE_CALENDAR is not granted, and true after the event has been written
     * or replaced.
     */
    public static boolean createEvent(Context context, int daysBeforeEventShouldEnd) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        ContentResolver contentResolver = context.getContentResolver();

        // Calendar creation and availability check

        long calId = 0;

        // Bound to the ? in the selection, so the name is matched exactly.
        String[] selectionArgs = {APP_CALENDAR_NAME};

        // Search for our local calendar
        Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, "(" + CalendarContract.Calendars.NAME + " = ?)", selectionArgs, null);

        // We don't have a Flexadin Calendar yet on the device
        if (cursor.getCount() <= 0) {
            calId = createCalendar(context);
        }
        else
        {
            // If several calendars share the name, the first row returned is used.
            cursor.moveToNext();
            calId = cursor.getLong(0);
        }

        // The cursor is closed before the variable is reused for the events query.
        cursor.close();

        // Now we search in our local calendar for upcoming events

        selectionArgs = new String[]{String.valueOf(calId), String.valueOf(System.currentTimeMillis())};

        // Only events in this calendar that start after now are matched, so once a reminder has
        // passed, the next call schedules a fresh one counted from now.
        cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID, CalendarContract.Events.DTSTART},
                "(" + CalendarContract.Events.CALENDAR_ID + " = ?" + " AND " + CalendarContract.Events.DTSTART + " > ?)", selectionArgs, null);

        // There is no upcoming Flexadin event in our calendar
        if (cursor.getCount() <= 0)
        {
            // Current date + (daysBeforeEventShouldEnd - DAYS_FOR_REMINDER) days, so the user is warned DAYS_FOR_REMINDER days ahead
            createEventAndReminder(context, calId, System.currentTimeMillis() + (daysBeforeEventShouldEnd - Constants.DAYS_FOR_REMINDER) * android.text.format.DateUtils.DAY_IN_MILLIS);
        }
        // There is an upcoming Flexadin event linked to our local calendar
        else
        {
            // Only the first upcoming event is replaced
            cursor.moveToNext();

            long eventId = cursor.getLong(0);

            long eventStartDate = cursor.getLong(1);

            // Fetch all reminders then deletes them
            selectionArgs = new String[]{String.valueOf(eventId)};

            // The event's reminders are deleted one by one through their own URIs before the event
            // itself is deleted.
            Cursor reminders = contentResolver.query(CalendarContract.Reminders.CONTENT_URI,
                    new String[]{CalendarContract.Reminders._ID},
                    "(" + CalendarContract.Reminders.EVENT_ID + " = ?)", selectionArgs, null);

            while (reminders.moveToNext())
            {
                long reminderId = reminders.getLong(0);

                Uri uri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminderId);

                // delete returns the number of rows removed, which is only logged.
                Log.d("DEBUG", String.format("DELETED %d REMINDER(S)", contentResolver.delete(uri, null, null)));
        }

            reminders.close();

            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

            Log.d("DEBUG", String.format("DELETED %d EVENT(S)", contentResolver.delete(uri, null, null)));

            // The replacement starts daysBeforeEventShouldEnd days after the old start, without
            // subtracting DAYS_FOR_REMINDER again: an event due in 3 days, with 30 as argument,
            // becomes due in 33 days.
            createEventAndReminder(context, calId, eventStartDate + (daysBeforeEventShouldEnd * android.text.format.DateUtils.DAY_IN_MILLIS));
        }

        cursor.close();

        return true;
    }

    /**
     * Returns the new event id, or -1 without WRITE_CALENDAR; the event lasts one minute, and the
     * provider needs EVENT_TIMEZONE to accept the insert.
     */
    private static long createEventAndReminder(Context context, long localCalendarId, long dateToWarnUser)
    {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();

        ContentValues eventsValues = new ContentValues();

        eventsValues.put(CalendarContract.Events.DTSTART, dateToWarnUser);
        eventsValues.put(CalendarContract.Events.DTEND, dateToWarnUser + android.text.format.DateUtils.MINUTE_IN_MILLIS);
        eventsValues.put(CalendarContract.Events.TITLE, APP_CALENDAR_NAME);
        eventsValues.put(CalendarContract.Events.DESCRIPTION, "It seems that you will shortly run out of Flexadin. You should go to your vet to get more.");
        eventsValues.put(CalendarContract.Events.CALENDAR_ID, localCalendarId);
        eventsValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        Uri eventUri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, eventsValues);
        // insert returns the event's content URI, whose last path segment is the new row id.
        long eventID = Long.parseLong(eventUri.getLastPathSegment());

        ContentValues reminderValues = new ContentValues();

        // A reminder 0 minutes ahead alerts at the event's start time.
        reminderValues.put(CalendarContract.Reminders.MINUTES, 0);
        reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID);
        reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

        contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);

        return eventID;
    }

    /**
     * Returns the new calendar id, or -1 without WRITE_CALENDAR. The provider accepts a new
     * calendar only from a sync adapter, hence the CALLER_IS_SYNCADAPTER flag with the account
     * name and type on the URI; ACCOUNT_TYPE_LOCAL keeps the calendar unsynced on the device.
     */
    private static long createCalendar(Context context) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();

        ContentValues calendarValues = new ContentValues();

        calendarValues.put(CalendarContract.Calendars.ACCOUNT_NAME, APP_CALENDAR_NAME);
        calendarValues.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendarValues.put(CalendarContract.Calendars.NAME, APP_CALENDAR_NAME);
        calendarValues.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, APP_CALENDAR_NAME);
        calendarValues.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        calendarValues.put(CalendarContract.Calendars.VISIBLE, 1);
        calendarValues.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendarValues.put(CalendarContract.Calendars.OWNER_ACCOUNT, APP_CALENDAR_NAME);
        calendarValues.put(CalendarContract.Calendars.DIRTY, 1);
        calendarValues.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());

        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, APP_CALENDAR_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();

        Uri calendarUri = contentResolver.insert(uri, calendarValues);

        return Long.parseLong(calendarUri.getLastPathSegment());
    }
}
