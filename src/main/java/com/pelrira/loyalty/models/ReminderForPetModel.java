/*
 * Stores links between reminders and pets as rows of the local reminder_for_pet table and mirrors
 * them to the remote records API. Local SQL is built with String.format, so text fields become
 * quoted literals and active and modified_on are written as raw numbers. save checks whether the
 * row exists, then updates or inserts it. insertRemote posts the link without its id; when the
 * server answers with a numeric id, the local row is renamed to that id so that later updateRemote
 * calls address the server record.
 */
package com.pelrira.loyalty.models;

import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.classes.ReminderForPet;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.miscellaneous.HttpRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ReminderForPetModel {

    /**
     * A null result from DBManager counts as "not found", so save falls through to insert.
     */
    public static boolean checkIfExists(ReminderForPet reminderForPet){
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery(String.format("SELECT id FROM reminder_for_pet WHERE id LIKE '%s'",reminderForPet.reminder_for_pet_id));
        return response!=null && response.size()>0;
    }

    /**
     * Upsert keyed on reminder_for_pet_id, done as two separate queries: an existence check, then
     * an UPDATE or an INSERT.
     */
    public static void save(ReminderForPet reminderForPet){
        if(checkIfExists(reminderForPet)){
            update(reminderForPet);
        }
        else{
            insert(reminderForPet);
        }
    }

    public static void update(ReminderForPet reminderForPet){
        // active and modified_on are left unquoted, so they must hold numeric text. A null field
        // is printed by String.format as the word null, which becomes SQL NULL here.
        String query = String.format("UPDATE reminder_for_pet SET reminder_id = '%s', pet_id = '%s', active = %s, modified_on = %s WHERE id LIKE '%s'"
                ,reminderForPet.reminder_id
                ,reminderForPet.pet_id
                ,reminderForPet.active
                ,reminderForPet.modified_on
                ,reminderForPet.reminder_for_pet_id
        );

        DBManager.executeQuery(query);
    }

    public static void insert(ReminderForPet reminderForPet){
        String query = String.format("INSERT INTO reminder_for_pet(id,reminder_id,pet_id,active,modified_on) VALUES ('%s','%s','%s',%s,%s)"
                ,reminderForPet.reminder_for_pet_id
                ,reminderForPet.reminder_id
                ,reminderForPet.pet_id
                ,reminderForPet.active
                ,reminderForPet.modified_on
        );

        DBManager.executeQuery(query);
    }

    public static boolean updateRemote(ReminderForPet reminderForPet,String token){
        // The record path uses the link's current id. Success means the reply body is exactly "1";
        // anything else, including null, gives false.
        String url = String.format("%s/reminder_for_pet/%s?token=%s", "https://api.example/app_api.php/records",reminderForPet.reminder_for_pet_id,token);
        String response = HttpRequestHelper.executePUT(url,reminderForPet.getJSON());
        return response!=null && response.equals("1");
    }

    public static String insertRemote(ReminderForPet reminderForPet,String token){

        String url = String.format("%s/reminder_for_pet?token=%s", "https://api.example/app_api.php/records",token);

        // Stamps the caller's object with the current epoch milliseconds before it is serialised,
        // so the caller sees the timestamp that was sent.
        reminderForPet.modified_on = String.valueOf(System.currentTimeMillis());

        JSONObject toSend = reminderForPet.getJSON();
        // The id is dropped so that the server assigns its own.
        toSend.remove("id");

        String response = HttpRequestHelper.executePOST(url,toSend);

        try{
            // Throws if the server did not answer with a numeric id
            Long.valueOf(response);

            // Renames the local primary key to the server id; a reply of "42", for example,
            // changes the row's id to '42'. The id field of the passed object keeps its old value,
            // so callers must use the returned string.
            String query = String.format("UPDATE reminder_for_pet SET id = '%s' WHERE id LIKE '%s'",response,reminderForPet.reminder_for_pet_id);

            DBManager.executeQuery(query);

            return response;
        }
        catch (Exception ex){
            // "0" stands for failure. It covers a null reply, because Long.valueOf(null) throws
            // NumberFormatException, a non-numeric reply, and an exception from the local update.
            return "0";
        }
    }

    /**
     * Returns only active links. Each pet is loaded with its own PetModel lookup, in the order the
     * rows come back.
     */
    public static ArrayList<Pet> getPetsForReminder(String reminderId){
        String query = String.format("SELECT * FROM reminder_for_pet WHERE reminder_id LIKE '%s' AND active = 1",reminderId);
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery(query);
        ArrayList<Pet> pets = new ArrayList<>();
        for (HashMap<String,String> row : response)
        {
            ReminderForPet rfp = new ReminderForPet(row);
            Pet pet = PetModel.getPetFromId(rfp.pet_id);
            pets.add(pet);
        }
        return pets;
    }

    /**
     * Unlike getPetsForReminder, this includes inactive links.
     */
    public static ArrayList<ReminderForPet> getRFPEntriesForReminder(String reminderId){
        String query = String.format("SELECT * FROM reminder_for_pet WHERE reminder_id LIKE '%s'",reminderId);
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery(query);
        ArrayList<ReminderForPet> rfpEntries = new ArrayList<>();
        for (HashMap<String,String> row : response)
        {
            rfpEntries.add(new ReminderForPet(row));
        }
        return rfpEntries;
    }

    /**
     * Hard delete of every link of the reminder. ReminderModel.removeReminder only sets active to
     * 0.
     */
    public static void deleteRFPForReminder(String reminderId){
        String query = String.format("DELETE FROM reminder_for_pet WHERE reminder_id LIKE '%s'",reminderId);
        DBManager.executeQuery(query);
    }
}
