/*
 * Holds one product range row, including points_for_gift, ref_points_enabled and
 * ref_points_per_loyalty_point, all as text. It converts between fields, a HashMap and a
 * JSONObject keyed by column name, with product_range_id under "id". ShopAdapter parses
 * points_for_gift with Integer.valueOf, so that value must hold an integer as text when a purchase
 * is checked.
 */
package com.pelrira.loyalty.classes;

import java.util.HashMap;

import org.json.JSONObject;

public class ProductRange {
    public String product_range_id;
    public String country_id;
    public String name;
    public String bitmap_name;
    public String points_for_gift;
    public String ref_points_enabled;
    public String ref_points_per_loyalty_point;
    public String modified_on;

    public ProductRange(){

    }

    /**
     * Casts each value to String, so any other value type throws ClassCastException, and a missing
     * key leaves its field null.
     */
    public ProductRange(HashMap data){
        product_range_id = (String) data.get("id");
        country_id = (String) data.get("country_id");
        name = (String) data.get("name");
        bitmap_name = (String) data.get("bitmap_name");
        points_for_gift = (String) data.get("points_for_gift");
        ref_points_enabled = (String) data.get("ref_points_enabled");
        ref_points_per_loyalty_point = (String) data.get("ref_points_per_loyalty_point");
        modified_on = (String) data.get("modified_on");
    }

    /**
     * A missing key, such as "points_for_gift", leaves only its own field null.
     */
    public ProductRange(JSONObject data){
        try {
            product_range_id = data.optString("id", null);
            country_id = data.optString("country_id", null);
            name = data.optString("name", null);
            bitmap_name = data.optString("bitmap_name", null);
            points_for_gift = data.optString("points_for_gift", null);
            ref_points_enabled = data.optString("ref_points_enabled", null);
            ref_points_per_loyalty_point = data.optString("ref_points_per_loyalty_point", null);
            modified_on = data.optString("modified_on", null);
        }catch (Exception e){

        }
    }

    /**
     * Keeps every key, with null values for null fields, so the map can rebuild an equal
     * ProductRange through the HashMap constructor.
     */
    public HashMap getAsHashMap(){
        HashMap<String, String> data = new HashMap<>();
        data.put("id", product_range_id);
        data.put("country_id", country_id);
        data.put("name", name);
        data.put("bitmap_name", bitmap_name);
        data.put("points_for_gift", points_for_gift);
        data.put("ref_points_enabled", ref_points_enabled);
        data.put("ref_points_per_loyalty_point", ref_points_per_loyalty_point);
        data.put("modified_on", modified_on);
        return data;
    }

    /**
     * A null field is left out, and reading it back through the JSON constructor gives it back as
     * null.
     */
    public JSONObject getJSON(){
        JSONObject data = new JSONObject();
        try {
            data.put("id", product_range_id);
            data.put("country_id", country_id);
            data.put("name", name);
            data.put("bitmap_name", bitmap_name);
            data.put("points_for_gift", points_for_gift);
            data.put("ref_points_enabled", ref_points_enabled);
            data.put("ref_points_per_loyalty_point", ref_points_per_loyalty_point);
            data.put("modified_on", modified_on);
        }catch (Exception e){

        }
        return data;
    }
}
