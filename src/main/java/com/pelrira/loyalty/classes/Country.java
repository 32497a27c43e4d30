/*
 * Holds one country row, including its free_Loyalty_points_at_first_purchase value kept as text,
 * and converts it between fields, a HashMap and a JSONObject keyed by column name, with country_id
 * under "id".
 */
package com.pelrira.loyalty.classes;

import java.util.HashMap;

import org.json.JSONObject;

public class Country {
    public String country_id;
    public String name;
    public String free_Loyalty_points_at_first_purchase;
    public String modified_on;

    public Country(){

    }

    /**
     * Casts each value to String, so values must be Strings or null.
     */
    public Country(HashMap data){
        country_id = (String) data.get("id");
        name = (String) data.get("name");
        free_Loyalty_points_at_first_purchase = (String) data.get("free_Loyalty_points_at_first_purchase");
        modified_on = (String) data.get("modified_on");
    }

    /**
     * A missing key leaves only its own field null.
     */
    public Country(JSONObject data){
        try {
            country_id = data.optString("id", null);
            name = data.optString("name", null);
            free_Loyalty_points_at_first_purchase = data.optString("free_Loyalty_points_at_first_purchase", null);
            modified_on = data.optString("modified_on", null);
        }catch (Exception e){

        }
    }

    public HashMap getAsHashMap(){
        HashMap<String, String> data = new HashMap<>();
        data.put("id", country_id);
        data.put("name", name);
        data.put("free_Loyalty_points_at_first_purchase", free_Loyalty_points_at_first_purchase);
        data.put("modified_on", modified_on);
        return data;
    }

    /**
     * A null field drops its key from the JSON instead of writing a null value.
     */
    public JSONObject getJSON(){
        JSONObject data = new JSONObject();
        try {
            data.put("id", country_id);
            data.put("name", name);
            data.put("free_Loyalty_points_at_first_purchase", free_Loyalty_points_at_first_purchase);
            data.put("modified_on", modified_on);
        }catch (Exception e){

        }
        return data;
    }
}
