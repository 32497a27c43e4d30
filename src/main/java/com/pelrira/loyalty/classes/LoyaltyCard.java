package com.pelrira.loyalty.classes;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Serializable so it can travel in an Intent or Bundle. Points and dates are all kept as text.
 */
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
     * Missing keys give null fields. A current_points value that is not a String throws
     * ClassCastException.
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
     * getString turns a JSON number into text. A card lacking completed_on also loses modified_on,
     * because parsing stops there.
     */
    public LoyaltyCard(JSONObject data){
        try {
            loyalty_card_id = data.getString("id");
            user_id = data.getString("user_id");
            product_range_id = data.getString("product_range_id");
            current_points = data.getString("current_points");
            created_on = data.getString("created_on");
            completed_on = data.getString("completed_on");
            modified_on = data.getString("modified_on");
        }catch (Exception e){

        }
    }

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
     * A null completed_on leaves that key out of the JSON.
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
