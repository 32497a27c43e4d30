/*
 * Models one reminder as text fields, converts it to and from a HashMap or JSONObject, and
 * rebuilds device calendar events from a user's stored reminders. updateAllReminders calls
 * CalendarHelper.deleteEvents, loads the reminders from ReminderModel, and for each enabled one
 * works out fire times with getFireDateFromTime, passing every time later than now to
 * createCalendarEvent. That method looks up the reminder's pets through ReminderForPetModel and
 * hands the label and a description built from the note and pet names to
 * CalendarHelper.createEvent. A repeating reminder gets a fixed count of future events per repeat
 * type: 100 daily, 52 weekly, 12 monthly or 10 yearly.
 */
package com.pelrira.loyalty.classes;

import android.content.Context;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.miscellaneous.CalendarHelper;
import com.pelrira.loyalty.models.ReminderForPetModel;
import com.pelrira.loyalty.models.ReminderModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every field is a String holding the stored text; updateAllReminders parses time, repeat_type and
 * repeat_interval as numbers when it needs them.
 */
public class Reminder implements Serializable {
    /**
     * Values of repeat_type, stored as decimal text and matched after Integer.valueOf; any other
     * number makes a repeating reminder produce no events.
     */
    public static final int REPEAT_TYPE_DAY = 0;
    public static final int REPEAT_TYPE_WEEK = 1;
    public static final int REPEAT_TYPE_MONTH = 2;
    public static final int REPEAT_TYPE_YEAR = 3;

    /**
     * Read from and written to the key "id"; createCalendarEvent uses it to find the reminder's
     * pets.
     */
    public String reminder_id;
    public String user_id;
    /**
     * Milliseconds since the epoch as decimal text; it gives the first date and the time of day of
     * every occurrence.
     */
    public String time;
    public String repeat_type;
    /**
     * "0" means a single event; any other value is the number of days, weeks, months or years
     * between events, by repeat_type.
     */
    public String repeat_interval;
    public String label;
    public String note;
    /**
     * "0" makes updateAllReminders skip the reminder; any other value counts as enabled.
     */
    public String enabled;
    /**
     * Not read by any logic in this class, only carried through the map and JSON conversions.
     */
    public String removed;
    public String by_user_id;
    public String modified_on;

    public Reminder(){}
    /**
     * Each value must be a String or absent: an absent key leaves its field null, and a value of
     * another type throws ClassCastException at the cast.
     */
    public Reminder(final HashMap hashMap) {
        this.reminder_id = (String)hashMap.get("id");
        this.user_id = (String)hashMap.get("user_id");
        this.time = (String)hashMap.get("time");
        this.repeat_type = (String)hashMap.get("repeat_type");
        this.repeat_interval = (String)hashMap.get("repeat_interval");
        this.label = (String)hashMap.get("label");
        this.note = (String)hashMap.get("note");
        this.enabled = (String)hashMap.get("enabled");
        this.removed = (String)hashMap.get("removed");
        this.by_user_id = (String)hashMap.get("by_user_id");
        this.modified_on = (String)hashMap.get("modified_on");
    }
    /**
     * A missing key leaves only its own field null.
     */
    public Reminder(JSONObject jsonObject) {
        try {
            this.reminder_id = jsonObject.optString("id", null);
            this.user_id = jsonObject.optString("user_id", null);
            this.time = jsonObject.optString("time", null);
            this.repeat_type = jsonObject.optString("repeat_type", null);
            this.repeat_interval = jsonObject.optString("repeat_interval", null);
            this.label = jsonObject.optString("label", null);
            this.note = jsonObject.optString("note", null);
            this.enabled = jsonObject.optString("enabled", null);
            this.removed = jsonObject.optString("removed", null);
            this.by_user_id = jsonObject.optString("by_user_id", null);
            this.modified_on = jsonObject.optString("modified_on", null);
        }catch (Exception ex){}
    }
    /**
     * Uses the same keys the HashMap constructor reads, so passing the result back restores every
     * field; null fields stay as entries with null values, unlike getJSON.
     */
    public HashMap getAsHashMap(){
        HashMap hashMap = new HashMap();
        hashMap.put("id",this.reminder_id);
        hashMap.put("user_id",this.user_id);
        hashMap.put("time",this.time);
        hashMap.put("repeat_type",this.repeat_type);
        hashMap.put("repeat_interval",this.repeat_interval);
        hashMap.put("label",this.label);
        hashMap.put("note",this.note);
        hashMap.put("enabled",this.enabled);
        hashMap.put("removed",this.removed);
        hashMap.put("by_user_id",this.by_user_id);
        hashMap.put("modified_on",this.modified_on);
        return hashMap;
    }
    /**
     * JSONObject.put removes the key when the value is null, so null fields are absent here. The
     * JSON constructor reading this back gives them back as null.
     */
    public JSONObject getJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("id",this.reminder_id);
            jsonObject.put("user_id",this.user_id);
            jsonObject.put("time",this.time);
            jsonObject.put("repeat_type",this.repeat_type);
            jsonObject.put("repeat_interval",this.repeat_interval);
            jsonObject.put("label",this.label);
            jsonObject.put("note",this.note);
            jsonObject.put("enabled",this.enabled);
            jsonObject.put("removed",this.removed);
            jsonObject.put("by_user_id",this.by_user_id);
            jsonObject.put("modified_on",this.modified_on);
        }catch (Exception ex){}
        return jsonObject;
    }

    // Recreates calendar events for the user's enabled reminders; repeating ones get a fixed number of upcoming occurrences.
    public static void updateAllReminders(Context context, String user_id){
        // deleteEvents runs before the calendar check below, so it is called even when the method
        // then returns without creating any event.
        CalendarHelper.deleteEvents(context);
        ArrayList<Reminder> reminders = ReminderModel.getRemindersForUser(user_id);
        if(CalendarHelper.getCalendarId(context) <= 0) return;

        // These working values are shared across all reminders in the loop; each case resets the
        // ones it uses before starting its own series.
        int maxCount = 0;
        long lastFireDate = 0;
        long fireDate = 0;
        int repeatInterval = 0;
        long batchFireDate = 0;
        int renewFireDateInterval = 0;
        Calendar calendar = null;
        for(Reminder reminder : reminders){
            if(reminder.enabled.equals("0")) continue;
            // Only repeat_interval decides between one event and a series; repeat_type is not read
            // for a one-off reminder.
            if(reminder.repeat_interval.equals("0")){
                // The one event is at time itself, on its own date; a time already past gets none.
                fireDate = getFireDateFromTime(Long.valueOf(reminder.time),Long.valueOf(reminder.time));
                if(fireDate > System.currentTimeMillis()){
                    createCalendarEvent(context,reminder,fireDate);
                }
            }else{
                // A repeat_type outside 0 to 3 matches no case, so that reminder gets no events.
                switch (Integer.valueOf(reminder.repeat_type)){
                    case REPEAT_TYPE_DAY:
                        // Past occurrences are stepped over without being counted, so the loop
                        // ends only after 100 future events. Example: interval 2 and time three
                        // days ago at 09:00 give candidates three days ago and one day ago (both
                        // skipped), then one, three, five days ahead and on.
                        maxCount = 100;
                        repeatInterval = Integer.valueOf(reminder.repeat_interval);
                        batchFireDate = Long.valueOf(reminder.time);
                        lastFireDate = batchFireDate;
                        do{
                            // Puts the hour, minute and second of time onto the date of
                            // lastFireDate, so every occurrence keeps the reminder's time of day.
                            batchFireDate = getFireDateFromTime(Long.valueOf(reminder.time), lastFireDate);
                            if(batchFireDate > System.currentTimeMillis()){
                                createCalendarEvent(context,reminder,batchFireDate);
                                maxCount--;
                            }
                            // The step is the interval in calendar days, so a DST change shifts
                            // neither the day nor the time of day.
                            calendar = Calendar.getInstance();
                            calendar.setTime(new Date(lastFireDate));
                            calendar.add(Calendar.DAY_OF_MONTH,repeatInterval);
                            lastFireDate = calendar.getTimeInMillis();
                        }while(maxCount > 0);
                        break;
                    case REPEAT_TYPE_WEEK:
                        // Same scheme as the daily case: 52 future events, with a step of 7
                        // calendar days per week of interval.
                        maxCount = 52;
                        repeatInterval = Integer.valueOf(reminder.repeat_interval);
                        batchFireDate = Long.valueOf(reminder.time);
                        lastFireDate = batchFireDate;
                        do{
                            batchFireDate = getFireDateFromTime(Long.valueOf(reminder.time), lastFireDate);
                            if(batchFireDate > System.currentTimeMillis()){
                                createCalendarEvent(context,reminder,batchFireDate);
                                maxCount--;
                            }
                            calendar = Calendar.getInstance();
                            calendar.setTime(new Date(lastFireDate));
                            calendar.add(Calendar.DAY_OF_MONTH,repeatInterval * 7);
                            lastFireDate = calendar.getTimeInMillis();
                        }while(maxCount > 0);
                        break;
                    case REPEAT_TYPE_MONTH:
                        // Calendar.add clamps to shorter months, and each step counts from time
                        // itself. A monthly reminder on Jan 31 goes to Feb 28, then Mar 31.
                        maxCount = 12;
                        // renewFireDateInterval is the total offset in months from time, restarted
                        // at zero for this reminder.
                        renewFireDateInterval = 0;
                        repeatInterval = Integer.valueOf(reminder.repeat_interval);
                        batchFireDate = Long.valueOf(reminder.time);
                        lastFireDate = batchFireDate;
                        do{
                            batchFireDate = getFireDateFromTime(Long.valueOf(reminder.time), lastFireDate);
                            if(batchFireDate > System.currentTimeMillis()){
                                createCalendarEvent(context,reminder,batchFireDate);
                                maxCount--;
                            }
                            // Grows by the interval each pass: with interval 3 the offsets from
                            // time are 3, 6, 9 months and so on.
                            renewFireDateInterval += Integer.valueOf(reminder.repeat_interval);
                            calendar = Calendar.getInstance();
                            calendar.setTime(new Date(Long.valueOf(reminder.time)));
                            calendar.add(Calendar.MONTH,renewFireDateInterval);
                            lastFireDate = calendar.getTimeInMillis();
                        }while(maxCount > 0);
                        break;
                    case REPEAT_TYPE_YEAR:
                        // A reminder on Feb 29 moves to Feb 28 in other years and is back on Feb
                        // 29 in leap years, because each step counts from time itself.
                        maxCount = 10;
                        // Same scheme as the monthly case, counted in years, ending after 10
                        // future events.
                        renewFireDateInterval = 0;
                        repeatInterval = Integer.valueOf(reminder.repeat_interval);
                        batchFireDate = Long.valueOf(reminder.time);
                        lastFireDate = batchFireDate;
                        do{
                            batchFireDate = getFireDateFromTime(Long.valueOf(reminder.time), lastFireDate);
                            if(batchFireDate > System.currentTimeMillis()){
                                createCalendarEvent(context,reminder,batchFireDate);
                                maxCount--;
                            }
                            renewFireDateInterval += Integer.valueOf(reminder.repeat_interval);
                            calendar = Calendar.getInstance();
                            calendar.setTime(new Date(Long.valueOf(reminder.time)));
                            calendar.add(Calendar.YEAR,renewFireDateInterval);
                            lastFireDate = calendar.getTimeInMillis();
                        }while(maxCount > 0);
                        break;
                }
            }
        }
    }
    /**
     * Returns the calendar date of start with the hour, minute and second of time and zero
     * milliseconds, both read in the default time zone. Example: time at 08:30:15.250 and start on
     * some day at 22:00 give that day at 08:30:15.000. With start equal to time the result is time
     * with its milliseconds dropped.
     */
    private static long getFireDateFromTime(long time, long start){
        long fireDate = 0;
        Calendar reminderDate = Calendar.getInstance();
        reminderDate.setTime(new Date(time));

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(new Date(start));
        calendarStart.set(Calendar.MILLISECOND,0);
        calendarStart.set(Calendar.SECOND,reminderDate.get(Calendar.SECOND));
        calendarStart.set(Calendar.MINUTE,reminderDate.get(Calendar.MINUTE));
        calendarStart.set(Calendar.HOUR_OF_DAY,reminderDate.get(Calendar.HOUR_OF_DAY));
        fireDate = calendarStart.getTimeInMillis();
        return fireDate;
    }
    /**
     * Creates one event at fireDate titled with the label; the pets are queried again for every
     * occurrence, since updateAllReminders calls this once per event.
     */
    private static void createCalendarEvent(Context context,Reminder reminder,long fireDate){
        String petNames = "";
        ArrayList<Pet> petArrayList = ReminderForPetModel.getPetsForReminder(reminder.reminder_id);
        for(Pet pet : petArrayList){
            petNames += pet.name + ", ";
        }
        // Drops the trailing ", " left by the loop: pets A and B give "A, B, " and then "A, B".
        // With no pets the string stays empty.
        petNames = petNames.length() > 0 ? petNames.substring(0,petNames.length() - 2) : petNames;
        // The description is the note, a newline, then the localized pets label, " : " and the
        // names; a null note is printed as the text null by String.format.
        String descriptionString = String.format("%s\n%s : %s", reminder.note, context.getString(R.string.reminder_view_pets), petNames);
        CalendarHelper.createEvent(context, fireDate, reminder.label, descriptionString);
    }
}
