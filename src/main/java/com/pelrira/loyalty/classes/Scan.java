/*
 * Carries one scan record (clinic, product, loyalty card, QR code, scan time and check result) as
 * nullable strings and converts it to and from a HashMap and a JSONObject. scan_id travels under
 * the key "id"; every other field uses its own name as the key, and the map and JSON forms share
 * the same keys, so either form can be turned back into an equal Scan.
 */
package com.pelrira.loyalty.classes;

import java.util.HashMap;

import org.json.JSONObject;

public class Scan {

    public String scan_id;
    public String clinic_id;
    public String product_id;
    public String loyalty_card_id;
    public String qr_code;
    public String scanned_on;
    public String check_result;
    public String modified_on;

    public Scan(){}
    /**
     * Each map value must be a String or absent; an absent key leaves its field null, and a value
     * of another type throws ClassCastException at the cast.
     */
    public Scan(final HashMap hashMap) {
        this.scan_id = (String)hashMap.get("id");
        this.clinic_id = (String)hashMap.get("clinic_id");
        this.product_id = (String)hashMap.get("product_id");
        this.loyalty_card_id = (String)hashMap.get("loyalty_card_id");
        this.qr_code = (String)hashMap.get("qr_code");
        this.scanned_on = (String)hashMap.get("scanned_on");
        this.check_result = (String)hashMap.get("check_result");
        this.modified_on = (String)hashMap.get("modified_on");
    }
    /**
     * A missing key leaves only its own field null.
     */
    public Scan(JSONObject jsonObject) {
        // optString turns a value stored as a JSON number, such as a numeric id, into its text, so
        // every field still ends up a String.
        try {
            this.scan_id = jsonObject.optString("id", null);
            this.clinic_id = jsonObject.optString("clinic_id", null);
            this.product_id = jsonObject.optString("product_id", null);
            this.loyalty_card_id = jsonObject.optString("loyalty_card_id", null);
            this.qr_code = jsonObject.optString("qr_code", null);
            this.scanned_on = jsonObject.optString("scanned_on", null);
            this.check_result = jsonObject.optString("check_result", null);
            this.modified_on = jsonObject.optString("modified_on", null);
        }catch (Exception ex){}
    }
    /**
     * Null fields stay as entries with null values, so new Scan(scan.getAsHashMap()) restores all
     * eight fields.
     */
    public HashMap getAsHashMap(){
        HashMap hashMap = new HashMap();
        hashMap.put("id",this.scan_id);
        hashMap.put("clinic_id",this.clinic_id);
        hashMap.put("product_id",this.product_id);
        hashMap.put("loyalty_card_id",this.loyalty_card_id);
        hashMap.put("qr_code",this.qr_code);
        hashMap.put("scanned_on",this.scanned_on);
        hashMap.put("check_result",this.check_result);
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
            jsonObject.put("id",this.scan_id);
            jsonObject.put("clinic_id",this.clinic_id);
            jsonObject.put("product_id",this.product_id);
            jsonObject.put("loyalty_card_id",this.loyalty_card_id);
            jsonObject.put("qr_code",this.qr_code);
            jsonObject.put("scanned_on",this.scanned_on);
            jsonObject.put("check_result",this.check_result);
            jsonObject.put("modified_on",this.modified_on);
        }catch (Exception ex){}
        return jsonObject;
    }
}
