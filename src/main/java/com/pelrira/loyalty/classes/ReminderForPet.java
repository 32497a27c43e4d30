/*
 * Holds one link between a reminder and a pet as nullable strings and converts it to and from a
 * HashMap and a JSONObject, storing reminder_for_pet_id under the key "id" while the other fields
 * use their own names as keys.
 */
package com.pelrira.loyalty.classes;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class ReminderForPet implements Serializable {
    public String reminder_for_pet_id;
    public String reminder_id;
    public String pet_id;
    public String active;
    public String modified_on;

    public ReminderForPet(){}
    /**
     * Each map value must be a String or absent; an absent key leaves its field null, and another
     * value type throws ClassCastException.
     */
    public ReminderForPet(final HashMap hashMap) {
        this.reminder_for_pet_id = (String)hashMap.get("id");
        this.reminder_id = (String)hashMap.get("reminder_id");
        this.pet_id = (String)hashMap.get("pet_id");
        this.active = (String)hashMap.get("active");
        this.modified_on = (String)hashMap.get("modified_on");
    }
    /**
     * A missing key leaves only its own field null.
     */
    public ReminderForPet(JSONObject jsonObject) {
        try {
            this.reminder_for_pet_id = jsonObject.optString("id", null);
            this.reminder_id = jsonObject.optString("reminder_id", null);
            this.pet_id = jsonObject.optString("pet_id", null);
            this.active = jsonObject.optString("active", null);
            this.modified_on = jsonObject.optString("modified_on", null);
        }catch (Exception ex){}
    }
    /**
     * Keeps null fields as entries with null values, so passing the result to the HashMap
     * constructor restores every field.
     */
    public HashMap getAsHashMap(){
        HashMap hashMap = new HashMap();
        hashMap.put("id",this.reminder_for_pet_id);
        hashMap.put("reminder_id",this.reminder_id);
        hashMap.put("pet_id",this.pet_id);
        hashMap.put("active",this.active);
        hashMap.put("modified_on",this.modified_on);
        return hashMap;
    }
    /**
     * Null fields are left out, because JSONObject.put removes the key for a null value.
     */
    public JSONObject getJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("id",this.reminder_for_pet_id);
            jsonObject.put("reminder_id",this.reminder_id);
            jsonObject.put("pet_id",this.pet_id);
            jsonObject.put("active",this.active);
            jsonObject.put("modified_on",this.modified_on);
        }catch (Exception ex){}
        return jsonObject;
    }
}
