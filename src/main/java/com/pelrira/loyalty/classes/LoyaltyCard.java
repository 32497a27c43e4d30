/*
 * Holds one loyalty card row: its user, its product range, its current points and its created,
 * completed and modified times, all as text. It converts between fields, a HashMap and a
 * JSONObject keyed by column name, with loyalty_card_id under "id". It is Serializable, so a whole
 * card can be passed as one serialized object.
 */
package com.pelrira.loyalty.classes;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class LoyaltyCard implements Serializable {

    public String loyalty_card_id;
    public String user_id;
    public String product_range_id;
    public String current_points;
    public String created_on;
    public String completed_on;
    public String modified_on;

    public LoyaltyCard(){

    }

    /**
     * Values must be Strings or null, and a missing key, such as completed_on, leaves its field
     * null.
     */
    public LoyaltyCard(HashMap data){
        loyalty_card_id = (String) data.get("id");
        user_id = (String) data.get("user_id");
        product_range_id= (String) data.get("product_range_id");
        current_points= (String) data.get("current_points");
        created_on = (String) data.get("created_on");
        completed_on = (String) data.get("completed_on");
        modified_on = (String) data.get("modified_on");
    }

    /**
     * optString turns a JSON number into text. A missing key, such as completed_on, leaves only its
     * own field null.
     */
    public LoyaltyCard(JSONObject data){
        try {
            loyalty_card_id = data.optString("id", null);
            user_id = data.optString("user_id", null);
            product_range_id = data.optString("product_range_id", null);
            current_points = data.optString("current_points", null);
            created_on = data.optString("created_on", null);
            completed_on = data.optString("completed_on", null);
            modified_on = data.optString("modified_on", null);
        }catch (Exception e){

        }
    }

    /**
     * Unlike getJSON, a null field such as completed_on stays in the map as a null value under its
     * key.
     */
    public HashMap getAsHashMap(){
        HashMap<String, String> data = new HashMap<>();
        data.put("id", loyalty_card_id);
        data.put("user_id", user_id);
        data.put("product_range_id", product_range_id);
        data.put("current_points", current_points);
        data.put("created_on", created_on);
        data.put("completed_on", completed_on);
        data.put("modified_on", modified_on);
        return data;
    }

    /**
     * A null completed_on leaves that key out of the JSON, and the JSON constructor reads it back
     * as null.
     */
    public JSONObject getJSON(){
        JSONObject data = new JSONObject();
        try {
            data.put("id", loyalty_card_id);
            data.put("user_id", user_id);
            data.put("product_range_id", product_range_id);
            data.put("current_points", current_points);
            data.put("created_on", created_on);
            data.put("completed_on", completed_on);
            data.put("modified_on", modified_on);
        }catch (Exception e){

        }
        return data;
    }
}
