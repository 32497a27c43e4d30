/*
 * Persists reminders in the local reminder table, syncs them with the remote records API, and
 * builds the human-readable repeat description. save checks whether the row exists, then updates
 * or inserts it. insertRemote takes the server-assigned id and rewrites both the reminder row and
 * every reminder_for_pet row that points to the old id, so the pet links follow the reminder.
 * Removal is soft: removed and active flags are set instead of deleting rows, and
 * getRemindersForUser hides reminders marked removed.
 */
package com.pelrira.loyalty.models;

import android.content.Context;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.classes.Reminder;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.miscellaneous.DateUtils;
import com.pelrira.loyalty.miscellaneous.HttpRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class ReminderModel {
    /**
     * A null query result counts as absent, so save inserts.
     */
    private static boolean checkIfExists(Reminder reminder){
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery(String.format("SELECT id FROM reminder WHERE id LIKE '%s'",reminder.reminder_id));
        return response!=null && response.size()>0;
    }

    public static void save(Reminder reminder){
        if(checkIfExists(reminder)){
            update(reminder);
        }
        else{
            insert(reminder);
        }
    }

    public static void update(Reminder reminder){
        // Single quotes in label and note are doubled, so Max's becomes 'Max''s' inside the
        // literal. Both fields must be non-null because replace is called on them. time,
        // repeat_type, repeat_interval, enabled, removed and modified_on are unquoted numeric
        // literals.
        String query = String.format("UPDATE reminder SET user_id = '%s', time = %s, repeat_type = %s, repeat_interval = %s, label = '%s', note = '%s', enabled = %s, removed = %s, modified_on = %s, by_user_id = '%s' WHERE id LIKE '%s'"
                ,reminder.user_id
                ,reminder.time
                ,reminder.repeat_type //Day (0), Week (1), Month (2), Year (3)
                ,reminder.repeat_interval
                ,reminder.label.replace("'","''")
                ,reminder.note.replace("'","''")
                ,reminder.enabled
                ,reminder.removed
                ,reminder.modified_on
                ,reminder.by_user_id
                ,reminder.reminder_id
        );

        DBManager.executeQuery(query);
    }

    public static void insert(Reminder reminder){
        // Same value rules as update: label and note are escaped and must be non-null, and the
        // numeric fields go in unquoted.
        String query = String.format("INSERT INTO reminder(id,user_id,time,repeat_type,repeat_interval,label,note,enabled,removed,modified_on,by_user_id) VALUES ('%s','%s',%s,%s,%s,'%s','%s',%s,%s,%s,'%s')"
                ,reminder.reminder_id
                ,reminder.user_id
                ,reminder.time
                ,reminder.repeat_type
                ,reminder.repeat_interval
                ,reminder.label.replace("'","''")
                ,reminder.note.replace("'","''")
                ,reminder.enabled
                ,reminder.removed
                ,reminder.modified_on
                ,reminder.by_user_id
        );

        DBManager.executeQuery(query);
    }

    public static boolean updateRemote(Reminder reminder,String token){
        String url = String.format("%s/reminder/%s?token=%s", "https://api.example/app_api.php/records",reminder.reminder_id,token);
        // true only when the server replies exactly "1".
        String response = HttpRequestHelper.executePUT(url,reminder.getJSON());
        return response!=null && response.equals("1");
    }

    public static String insertRemote(Reminder reminder,String token){

        String url = String.format("%s/reminder?token=%s", "https://api.example/app_api.php/records",token);

        // The caller's object is stamped with the send time in epoch milliseconds.
        reminder.modified_on = String.valueOf(System.currentTimeMillis());

        JSONObject toSend = reminder.getJSON();
        // The id is dropped so that the server allocates one.
        toSend.remove("id");

        String response = HttpRequestHelper.executePOST(url,toSend);

        try{
            // Throws if the server did not answer with a numeric id
            Long.valueOf(response);

            // The reminder row is renamed first, then its pet links are repointed. Without the
            // second update the links would still reference the old id, and getPetsForReminder
            // with the new id would find nothing.
            String query = String.format("UPDATE reminder SET id = '%s' WHERE id LIKE '%s'",response,reminder.reminder_id);

            DBManager.executeQuery(query);

            query = String.format("UPDATE reminder_for_pet SET reminder_id = '%s' WHERE reminder_id LIKE '%s'",response,reminder.reminder_id);

            DBManager.executeQuery(query);

            return response;
        }
        catch (Exception ex){
            // "0" covers a null or non-numeric reply and any failure in the two local updates.
            return "0";
        }
    }

    public static ArrayList<Reminder> getRemindersForUser(String userId){
        // removed = 0 hides reminders soft-deleted by removeReminder.
        String query = String.format("SELECT * FROM reminder WHERE user_id LIKE '%s' AND removed = 0",userId);
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery(query);
        ArrayList<Reminder> reminders = new ArrayList<>();
        for (HashMap<String,String> row : response)
        {
            Reminder reminder = new Reminder(row);
            reminders.add(reminder);
        }
        return reminders;
    }

    public static Reminder getReminderFromId(String reminderId){
        String query = String.format("SELECT * FROM reminder WHERE id LIKE '%s'",reminderId);
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery(query);
        // Only the first matching row is used. null means no reminder has that id.
        if(response.size()>0){
            return new Reminder(response.get(0));
        }
        return null;
    }

    /**
     * Soft delete: the reminder is flagged removed and all its pet links are deactivated, both
     * with the same modifiedOn.
     */
    public static void removeReminder(String id, long modifiedOn){
        // Locale.ROOT keeps the %d digits ASCII whatever the device locale is.
        String query = String.format(Locale.ROOT, "UPDATE reminder SET removed = 1, modified_on = %d WHERE id LIKE '%s'",modifiedOn,id);
        DBManager.executeQuery(query);

        query = String.format(Locale.ROOT, "UPDATE reminder_for_pet SET active = 0, modified_on = %d WHERE reminder_id LIKE '%s'",modifiedOn,id);
        DBManager.executeQuery(query);
    }

    /**
     * The sentence is chosen by repeat_interval: "0" gives a one-time sentence, "1" gives an
     * every-single-unit sentence per repeat_type, and any other value gives the general "every N
     * units" template. For example, repeat_interval "3" with repeat_type "1" formats
     * reminder_repeat_sentence with "3", the weeks string and the date.
     */
    public static String getReminderRepeatSentence(Context context,Reminder reminder){
        if(reminder.repeat_interval.equals("0")){ //once
            // The same epoch value is formatted twice with opposite flag pairs, filling the two
            // placeholders of the one-time string. time must be numeric text, or Long.valueOf
            // throws.
            return String.format(context.getString(R.string.reminder_repeat_value_0),DateUtils.convertEpochToString(Long.valueOf(reminder.time),true,false),DateUtils.convertEpochToString(Long.valueOf(reminder.time),false,true));
        }
        else if(reminder.repeat_interval.equals("1")){
            String sentence = "";
            String repeatType = "";
            // A repeat_type outside 0 to 3 leaves repeatType empty, so the returned sentence is
            // "". Non-numeric text throws NumberFormatException.
            switch (Integer.valueOf(reminder.repeat_type)){
                case 0:
                    repeatType = context.getString(R.string.reminder_repeat_value_1_day);
                    break;
                case 1:
                    repeatType = context.getString(R.string.reminder_repeat_value_1_week);
                    break;
                case 2:
                    repeatType = context.getString(R.string.reminder_repeat_value_1_month);
                    break;
                case 3:
                    repeatType = context.getString(R.string.reminder_repeat_value_1_year);
                    break;
            }
            // The chosen resource is itself the format string and receives a single date argument.
            sentence = String.format(repeatType,DateUtils.convertEpochToString(Long.valueOf(reminder.time),false,true));
            return sentence;
        }
        else
        {
            String sentence = context.getString(R.string.reminder_repeat_sentence);
            String repeatType = "";
            // Same mapping as above, but to plural unit words. An unknown type leaves an empty
            // unit inside the template.
            switch (Integer.valueOf(reminder.repeat_type)){
                case 0:
                    repeatType = context.getString(R.string.repeat_type_days);
                    break;
                case 1:
                    repeatType = context.getString(R.string.repeat_type_weeks);
                    break;
                case 2:
                    repeatType = context.getString(R.string.repeat_type_month);
                    break;
                case 3:
                    repeatType = context.getString(R.string.repeat_type_year);
                    break;
            }
            String dateStr = DateUtils.convertEpochToString(Long.valueOf(reminder.time),false,true);
            // The argument order interval, unit, date must match the placeholders of
            // reminder_repeat_sentence.
            sentence = String.format(sentence,reminder.repeat_interval,repeatType,dateStr);
            return sentence;
        }
    }
}
