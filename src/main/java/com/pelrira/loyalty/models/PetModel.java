/*
 * Stores pets in the local pet table and syncs them to the remote records API in the same way as
 * loyalty cards: text ids matched with LIKE, save choosing UPDATE or INSERT, and insertRemote
 * replacing the local id with the id the server returns. During that replacement it also moves
 * reminder_for_pet rows to the new id and renames the pet's saved photo file. Pets are
 * soft-deleted: removePet sets removed = 1, deactivates the pet's active reminder links through
 * ReminderForPetModel, and removes a reminder through ReminderModel once no other pet still uses
 * it.
 */
package com.pelrira.loyalty.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.classes.ReminderForPet;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.miscellaneous.HttpRequestHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class PetModel {

    /**
     * Doubles single quotes so text fits inside a quoted SQL literal; a null becomes "null".
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private static boolean checkIfExists(Pet pet) {

        String query = String.format("SELECT id FROM pet WHERE id LIKE '%s'", escapeLiteral(pet.pet_id));
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);
        if (rows != null && rows.size() > 0)
            return true;
        else
            return false;
    }

    public static void save(Pet pet)
    {
        if (checkIfExists(pet))
            update(pet);
        else
            insert(pet);
    }

    public static void update(Pet pet)
    {
        // name and breed are escaped with replace called directly on them, so both must be
        // non-null; type, birth_date, gender, weight, neutered, removed and the timestamps go in
        // unquoted.
        String query = String.format("UPDATE pet SET user_id = '%s', type = %s, name = '%s', birth_date = %s, breed = '%s', gender = %s, weight = %s, neutered = %s, created_on = %s, removed = %s, modified_on = %s WHERE id LIKE '%s'",
                                        escapeLiteral(pet.user_id), pet.type, pet.name.replace("'","''"), pet.birth_date, pet.breed.replace("'","''") , pet.gender, pet.weight, pet.neutered, pet.created_on, pet.removed, pet.modified_on, escapeLiteral(pet.pet_id));
        DBManager.executeQuery(query);
    }

    public static void insert(Pet pet)
    {
        // The INSERT lists breed before birth_date, and the arguments follow that column order
        // rather than the UPDATE's.
        String query = String.format("INSERT INTO pet(id, user_id, type, name, breed, birth_date, gender, weight, neutered, removed, created_on, modified_on) VALUES('%s','%s',%s,'%s','%s',%s,%s,%s,%s,%s,%s,%s)",
                                            escapeLiteral(pet.pet_id), escapeLiteral(pet.user_id), pet.type, pet.name.replace("'","''"), pet.breed.replace("'","''"), pet.birth_date, pet.gender, pet.weight, pet.neutered, pet.removed, pet.created_on, pet.modified_on);
        DBManager.executeQuery(query);

    }

    public static boolean updateRemote(Pet pet, String token)
    {
        // The pet's current id selects the remote record, with the token as a query parameter.
        String endPoint = String.format("%s/pet/%s?token=%s", "https://loyalty.example/api.php/records", pet.pet_id, token);
        String response = HttpRequestHelper.executePUT(endPoint, pet.getJSON());

        // Only a body of exactly "1" is success; null or anything else returns false.
        if (response != null && response.equals("1"))
            return true;
        else
            return false;
    }

    public static String insertRemote(Context context, Pet pet, String token)
    {
        String endPoint = String.format("%s/pet?token=%s", "https://loyalty.example/api.php/records", token);

        //////////// I SAVE THE ORIGINAL PET ID
        String oldId = pet.pet_id;

        /////////////////////// I SET A TEMPORARY MODIFIED ON BEFORE SENDING IT TO THE REMOTE SERVER
        long currentTime = System.currentTimeMillis();
        // modified_on is overwritten on the caller's Pet object before the request is sent.
        pet.modified_on = String.valueOf(currentTime);
        JSONObject jsonPet = pet.getJSON();
        // The local id is removed from the payload, leaving the server to assign one.
        jsonPet.remove("id");

        String response = HttpRequestHelper.executePOST(endPoint, jsonPet);

        try
        {
            // the response must be the numeric id of the new record
            Long.valueOf(response);
            // Long.valueOf has already accepted the response, so it contains only a number and can
            // sit in the quotes unescaped; the pet row changes first and its reminder links
            // follow, so they stay attached to the same pet.
            String query = String.format("UPDATE pet SET id = '%s' WHERE id LIKE '%s'", response, escapeLiteral(oldId));
            DBManager.executeQuery(query);

            query = String.format("UPDATE reminder_for_pet SET pet_id = '%s' WHERE pet_id LIKE '%s'", response, escapeLiteral(oldId));
            DBManager.executeQuery(query);

            ////////////////// AS LONG AS I HAVE THE NEW ID OF THE PET, I RENAME THE PROFILE PHOTO AS WELL, LOCALLY
            Bitmap image = null;

            // Photos live in saved_images under the app's external files directory, named PET_
            // plus the pet id plus .jpg, e.g. PET_57.jpg after the rename.
            String basePath = context.getExternalFilesDir(null).getAbsolutePath();
            File mediaStorageDir = new File(basePath + "/saved_images");
            String fileName = "PET_" + oldId + ".jpg";
            File file = new File(mediaStorageDir, fileName);

            if (file.exists())
            {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    // The old photo is decoded into memory before its file is deleted; if reading
                    // fails, the exception is swallowed, image stays null and nothing is written
                    // under the new name.
                    image = BitmapFactory.decodeStream(fis);
                    file.delete();
                    fis.close();
                } catch (Exception e) { }
            }

            ////////////// NOW I SAVE THE IMAGE WITH THE NEW NAME
            if (image != null) {

                fileName = "PET_" + response + ".jpg";
                file = new File(mediaStorageDir, fileName);

                if (file.exists()) {
                    // Any file already using the new name is removed so the re-encoded photo
                    // replaces it.
                    file.delete();
                }

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // The photo is re-encoded as JPEG at quality 90 rather than copied byte for
                    // byte.
                    image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                }
                catch (Exception es) {
                    es.printStackTrace();
                }
            }
            // Errors in the photo streams are caught inside, so they do not change the returned
            // id.
            return response;
        }
        catch (Exception e)
        {
            // A null or non-numeric response fails at Long.valueOf before any local row changes,
            // and the method returns "0".
            return "0";
        }
    }


    public static ArrayList<Pet> getPetListForUser(String userId)
    {
        // Soft-deleted pets are left out, and names sort ignoring case, e.g. "bella" before "Max".
        String query = String.format("SELECT * FROM pet WHERE user_id LIKE '%s' AND removed = 0 ORDER BY name COLLATE NOCASE ASC", escapeLiteral(userId));
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        ArrayList<Pet> pets = new ArrayList<>();
        for(HashMap<String, String> map : rows)
            pets.add(new Pet(map));
        return pets;
    }

    public static void removePet(String petId, long dateRemoved)
    {
        /////////////////// I FIRST REMOVE THE PET INFO
        String query = String.format(Locale.ROOT, "UPDATE pet SET removed = 1, modified_on = %d WHERE id LIKE '%s'", dateRemoved, escapeLiteral(petId));
        DBManager.executeQuery(query);

        /////////////////// THEN I REMOVE THE REMINDER CONNECTED TO THE PET
        ArrayList<HashMap<String, String>> rfpRows = DBManager.executeQuery(String.format("SELECT * FROM reminder_for_pet WHERE pet_id LIKE '%s' AND active = 1", escapeLiteral(petId)));
        for(HashMap<String, String> map : rfpRows)
        {
            ReminderForPet rfp = new ReminderForPet(map);
            rfp.active = "0";
            rfp.modified_on = "" + dateRemoved;
            ReminderForPetModel.save(rfp);

            // The query runs after this link is saved as inactive; a reminder still actively
            // linked to another pet is kept, and only when none remain is the reminder itself
            // removed, e.g. a reminder shared by two pets survives the removal of the first.
            ArrayList<HashMap<String, String>> checkAfterRemove = DBManager.executeQuery(String.format("SELECT * FROM reminder_for_pet WHERE reminder_id LIKE '%s' AND active = 1 AND pet_id NOT LIKE '%s'", escapeLiteral(rfp.reminder_id), escapeLiteral(petId)));
            if (checkAfterRemove.size() == 0)
                ReminderModel.removeReminder(rfp.reminder_id, dateRemoved);
        }
    }

    public static Pet getPetFromId(String localPetId) {

        String query = String.format("SELECT * FROM pet WHERE id LIKE '%s'", escapeLiteral(localPetId));
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        // The id must exist: with no matching row, rows.get(0) throws IndexOutOfBoundsException.
        return new Pet(rows.get(0));
    }
}
