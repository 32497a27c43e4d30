/*
 * Holds one SKU mapping, sku_app_code beside pelrira_sku, as nullable strings and converts it to
 * and from a HashMap and a JSONObject, with sku_id under the key "id" and the other fields under
 * their own names.
 */
package com.pelrira.loyalty.classes;

import java.util.HashMap;

import org.json.JSONObject;

public class Sku {
    public String sku_id;
    public String sku_app_code;
    public String pelrira_sku;
    public String modified_on;

    public Sku() {}

    /**
     * Each map value must be a String or absent; an absent key leaves its field null, and another
     * value type throws ClassCastException.
     */
    public Sku(final HashMap hashMap) {
        this.sku_id = (String)hashMap.get("id");
        this.sku_app_code = (String)hashMap.get("sku_app_code");
        this.pelrira_sku = (String)hashMap.get("pelrira_sku");
        this.modified_on = (String)hashMap.get("modified_on");
    }
    /**
     * A missing key leaves only its own field null.
     */
    public Sku(JSONObject jsonObject) {
        try {
            this.sku_id = jsonObject.optString("id", null);
            this.sku_app_code = jsonObject.optString("sku_app_code", null);
            this.pelrira_sku = jsonObject.optString("pelrira_sku", null);
            this.modified_on = jsonObject.optString("modified_on", null);
        }catch (Exception ex){}
    }
    public HashMap getAsHashMap(){
        HashMap hashMap = new HashMap();
        hashMap.put("id",this.sku_id);
        hashMap.put("sku_app_code",this.sku_app_code);
        hashMap.put("pelrira_sku",this.pelrira_sku);
        hashMap.put("modified_on",this.modified_on);
        return hashMap;
    }
    /**
     * Null fields are absent from the result, because JSONObject.put removes the key for a null
     * value.
     */
    public JSONObject getJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("id",this.sku_id);
            jsonObject.put("sku_app_code",this.sku_app_code);
            jsonObject.put("pelrira_sku",this.pelrira_sku);
            jsonObject.put("modified_on",this.modified_on);
        }catch (Exception ex){}
        return jsonObject;
    }
}
