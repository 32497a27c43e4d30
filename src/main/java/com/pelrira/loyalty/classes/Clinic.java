/*
 * Holds one clinic row and converts it between plain fields, a HashMap and a JSONObject that all
 * use the same column keys, with clinic_id stored under "id". The HashMap and JSON constructors
 * read back what getAsHashMap and getJSON write, so either form round-trips the eleven fields.
 */
package com.pelrira.loyalty.classes;

import java.util.HashMap;

import org.json.JSONObject;

public class Clinic {

    public String clinic_id;
    public String country_id;
    public String wholesaler_id;
    public String qr_code;
    public String account_number;
    public String name;
    public String email_address;
    public String address;
    public String zip_code;
    public String town;
    public String modified_on;

    public Clinic(){

    }

    /**
     * Each value is cast to String, so a value of another type throws ClassCastException, and
     * absent keys leave their fields null.
     */
    public Clinic(HashMap data){
        clinic_id = (String) data.get("id");
        country_id = (String) data.get("country_id");
        wholesaler_id = (String) data.get("wholesaler_id");
        qr_code = (String) data.get("qr_code");
        account_number = (String) data.get("account_number");
        name = (String) data.get("name");
        email_address = (String) data.get("email_address");
        address = (String) data.get("address");
        zip_code = (String) data.get("zip_code");
        town = (String) data.get("town");
        modified_on = (String) data.get("modified_on");
    }

    /**
     * A missing key leaves only its own field null.
     */
    public Clinic(JSONObject data){
        try {
            clinic_id = data.optString("id", null);
            country_id = data.optString("country_id", null);
            wholesaler_id = data.optString("wholesaler_id", null);
            qr_code = data.optString("qr_code", null);
            account_number = data.optString("account_number", null);
            name = data.optString("name", null);
            email_address = data.optString("email_address", null);
            address = data.optString("address", null);
            zip_code = data.optString("zip_code", null);
            town = data.optString("town", null);
            modified_on = data.optString("modified_on", null);
        }catch (Exception e){

        }
    }

    /**
     * Null fields are stored as null values, unlike in getJSON, so all eleven keys are always
     * present.
     */
    public HashMap getAsHashMap(){
        HashMap<String, String> data = new HashMap<>();
        data.put("id", clinic_id);
        data.put("country_id", country_id);
        data.put("wholesaler_id", wholesaler_id);
        data.put("qr_code", qr_code);
        data.put("account_number", account_number);
        data.put("name", name);
        data.put("email_address", email_address);
        data.put("address", address);
        data.put("zip_code", zip_code);
        data.put("town", town);
        data.put("modified_on", modified_on);
        return data;
    }

    /**
     * A null field leaves its key out, and the JSON constructor reads such a key back as null.
     */
    public JSONObject getJSON(){
        JSONObject data = new JSONObject();
        try {
            data.put("id", clinic_id);
            data.put("country_id", country_id);
            data.put("wholesaler_id", wholesaler_id);
            data.put("qr_code", qr_code);
            data.put("account_number", account_number);
            data.put("name", name);
            data.put("email_address", email_address);
            data.put("address", address);
            data.put("zip_code", zip_code);
            data.put("town", town);
            data.put("modified_on", modified_on);
        }catch (Exception e){

        }
        return data;
    }
}
