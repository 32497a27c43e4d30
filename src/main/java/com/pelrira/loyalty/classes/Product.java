/*
 * Holds one product row: its SKU id, name, product range, points, and units per pack and per day,
 * all as text. It converts between fields, a HashMap and a JSONObject keyed by column name, with
 * product_id under "id".
 */
package com.pelrira.loyalty.classes;

import java.util.HashMap;

import org.json.JSONObject;

public class Product {
    public String product_id;
    public String sku_id;
    public String name;
    public String product_range_id;
    public String points;
    public String unit_per_pack;
    public String unit_per_day;
    public String modified_on;

    public Product(){

    }

    /**
     * Values must be Strings or null, since each is cast to String, and a missing key leaves its
     * field null.
     */
    public Product(HashMap data){
        product_id = (String) data.get("id");
        sku_id = (String) data.get("sku_id");
        name = (String) data.get("name");
        product_range_id = (String) data.get("product_range_id");
        points = (String) data.get("points");
        unit_per_pack = (String) data.get("unit_per_pack");
        unit_per_day = (String) data.get("unit_per_day");
        modified_on = (String) data.get("modified_on");
    }

    /**
     * A missing "points" leaves only points null.
     */
    public Product(JSONObject data){
        try {
            product_id = data.optString("id", null);
            sku_id = data.optString("sku_id", null);
            name = data.optString("name", null);
            product_range_id = data.optString("product_range_id", null);
            points = data.optString("points", null);
            unit_per_pack = data.optString("unit_per_pack", null);
            unit_per_day = data.optString("unit_per_day", null);
            modified_on = data.optString("modified_on", null);
        }catch (Exception e){

        }
    }

    /**
     * Null fields stay in the map as null values under their keys, so all eight keys are always
     * present.
     */
    public HashMap getAsHashMap(){
        HashMap<String, String> data = new HashMap<>();
        data.put("id", product_id);
        data.put("sku_id", sku_id);
        data.put("name", name);
        data.put("product_range_id", product_range_id);
        data.put("points", points);
        data.put("unit_per_pack", unit_per_pack);
        data.put("unit_per_day", unit_per_day);
        data.put("modified_on", modified_on);
        return data;
    }

    /**
     * A null field leaves its key out of the JSON, so reading it back with the JSON constructor
     * gives null.
     */
    public JSONObject getJSON(){
        JSONObject data = new JSONObject();
        try {
            data.put("id", product_id);
            data.put("sku_id", sku_id);
            data.put("name", name);
            data.put("product_range_id", product_range_id);
            data.put("points", points);
            data.put("unit_per_pack", unit_per_pack);
            data.put("unit_per_day", unit_per_day);
            data.put("modified_on", modified_on);
        }catch (Exception e){

        }
        return data;
    }
}
