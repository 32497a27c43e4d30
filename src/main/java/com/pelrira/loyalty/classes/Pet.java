/*
 * Holds one pet row for a user, with its type, breed, name, gender, birth date, weight, neutered
 * and removed values all kept as text. It converts between fields, a HashMap and a JSONObject
 * using the same column keys, with pet_id under "id". It is Serializable, so a pet can travel as a
 * single serialized object.
 */
package com.pelrira.loyalty.classes;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class Pet implements Serializable{
    public String pet_id;
    public String user_id;
    public String type;
    public String breed;
    public String name;
    public String gender;
    public String birth_date;
    public String weight;
    public String neutered;
    public String removed;
    public String created_on;
    public String modified_on;

    public Pet(){

    }

    /**
     * Casts each value to String, so a value of another type throws ClassCastException, and a
     * missing key leaves its field null.
     */
    public Pet(HashMap data){
        pet_id = (String) data.get("id");
        user_id = (String) data.get("user_id");
        type= (String) data.get("type");
        breed= (String) data.get("breed");
        name = (String) data.get("name");
        gender = (String) data.get("gender");
        birth_date = (String) data.get("birth_date");
        weight = (String) data.get("weight");
        neutered = (String) data.get("neutered");
        removed = (String) data.get("removed");
        created_on = (String) data.get("created_on");
        modified_on = (String) data.get("modified_on");
    }

    /**
     * A missing "breed" leaves only breed null.
     */
    public Pet(JSONObject data){
        try {
            pet_id = data.optString("id", null);
            user_id = data.optString("user_id", null);
            type = data.optString("type", null);
            breed = data.optString("breed", null);
            name = data.optString("name", null);
            gender = data.optString("gender", null);
            birth_date = data.optString("birth_date", null);
            weight = data.optString("weight", null);
            neutered = data.optString("neutered", null);
            removed = data.optString("removed", null);
            created_on = data.optString("created_on", null);
            modified_on = data.optString("modified_on", null);
        }catch (Exception e){

        }
    }

    /**
     * Writes the same twelve keys the HashMap constructor reads, null values included, so the map
     * can be passed back to rebuild an equal Pet.
     */
    public HashMap getAsHashMap(){
        HashMap<String, String> data = new HashMap<>();
        data.put("id", pet_id);
        data.put("user_id", user_id);
        data.put("type", type);
        data.put("breed", breed);
        data.put("name", name);
        data.put("gender", gender);
        data.put("birth_date", birth_date);
        data.put("weight", weight);
        data.put("neutered", neutered);
        data.put("removed", removed);
        data.put("created_on", created_on);
        data.put("modified_on", modified_on);
        return data;
    }

    /**
     * Null fields are omitted. When read back through the JSON constructor, they come back as
     * null.
     */
    public JSONObject getJSON(){
        JSONObject data = new JSONObject();
        try {
            data.put("id", pet_id);
            data.put("user_id", user_id);
            data.put("type", type);
            data.put("breed", breed);
            data.put("name", name);
            data.put("gender", gender);
            data.put("birth_date", birth_date);
            data.put("weight", weight);
            data.put("neutered", neutered);
            data.put("removed", removed);
            data.put("created_on", created_on);
            data.put("modified_on", modified_on);
        }catch (Exception e){

        }
        return data;
    }
}
