/*
 * Holds one user account as nullable strings and converts it to and from a HashMap and a
 * JSONObject, storing user_id under the key "id" and the other fields under their own names. The
 * map and JSON forms carry 16 of the 17 fields; decoded_password is set only by the copy
 * constructor. So the copy constructor and copy() give different results: the first keeps
 * decoded_password, the second leaves it null.
 */
package com.pelrira.loyalty.classes;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class UserEntry implements Serializable {
    public String user_id;
    public String role_id;
    public String country_id;
    public String referral_code;
    public String username;
    public String password;
    /**
     * No map or JSON key fills or stores this field; only the copy constructor carries it from
     * another UserEntry.
     */
    public String decoded_password;
    public String email_address;
    public String first_name;
    public String last_name;
    public String birth_date;
    public String created_on;
    public String god_user_id;
    public String ref_points_earned;
    public String has_uploaded_paper_card;
    public String emails_optin;

    public String modified_on;

    public UserEntry(){}
    /**
     * Copies all 17 fields one by one, decoded_password included, sharing the same String objects
     * with the source.
     */
    public UserEntry(final UserEntry user) {
        this.user_id = user.user_id;
        this.role_id = user.role_id;
        this.country_id = user.country_id;
        this.referral_code = user.referral_code;

        this.username = user.username;
        this.password = user.password;
        this.decoded_password = user.decoded_password;
        this.email_address = user.email_address;
        this.first_name = user.first_name;
        this.last_name = user.last_name;
        this.birth_date = user.birth_date;
        this.created_on = user.created_on;
        this.god_user_id = user.god_user_id;
        this.ref_points_earned = user.ref_points_earned;
        this.has_uploaded_paper_card = user.has_uploaded_paper_card;
        this.emails_optin = user.emails_optin;
        this.modified_on = user.modified_on;
    }
    /**
     * Reads 16 keys, leaving decoded_password null; each value must be a String or absent, and
     * another value type throws ClassCastException at the cast.
     */
    public UserEntry(final HashMap hashMap) {
        this.user_id = (String)hashMap.get("id");
        this.role_id = (String)hashMap.get("role_id");
        this.country_id = (String)hashMap.get("country_id");
        this.referral_code = (String)hashMap.get("referral_code");
        this.birth_date = (String)hashMap.get("birth_date");

        this.username = (String)hashMap.get("username");
        this.password = (String)hashMap.get("password");
        this.email_address = (String)hashMap.get("email_address");
        this.first_name = (String)hashMap.get("first_name");
        this.last_name = (String)hashMap.get("last_name");
        this.created_on = (String)hashMap.get("created_on");
        this.god_user_id = (String)hashMap.get("god_user_id");
        this.ref_points_earned = (String)hashMap.get("ref_points_earned");
        this.has_uploaded_paper_card = (String)hashMap.get("has_uploaded_paper_card");
        this.emails_optin = (String)hashMap.get("emails_optin");
        this.modified_on = (String)hashMap.get("modified_on");
    }
    /**
     * A missing key leaves only its own field null. Note that birth_date is read before username.
     */
    public UserEntry(JSONObject jsonObject) {
        try {
            // optString turns a value stored as a JSON number, such as a numeric id, into its
            // text; decoded_password is not read and stays null.
            this.user_id = jsonObject.optString("id", null);
            this.role_id = jsonObject.optString("role_id", null);
            this.country_id = jsonObject.optString("country_id", null);
            this.referral_code = jsonObject.optString("referral_code", null);
            this.birth_date = jsonObject.optString("birth_date", null);

            this.username = jsonObject.optString("username", null);
            this.password = jsonObject.optString("password", null);
            this.email_address = jsonObject.optString("email_address", null);
            this.first_name = jsonObject.optString("first_name", null);
            this.last_name = jsonObject.optString("last_name", null);
            this.created_on = jsonObject.optString("created_on", null);
            this.god_user_id = jsonObject.optString("god_user_id", null);
            this.ref_points_earned = jsonObject.optString("ref_points_earned", null);
            this.has_uploaded_paper_card = jsonObject.optString("has_uploaded_paper_card", null);
            this.emails_optin = jsonObject.optString("emails_optin", null);
            this.modified_on = jsonObject.optString("modified_on", null);
        }catch (Exception ex){}
    }
    /**
     * Null fields stay as entries with null values, so the HashMap constructor can restore every
     * field this map holds; decoded_password has no entry.
     */
    public HashMap getAsHashMap(){
        HashMap hashMap = new HashMap();
        hashMap.put("id",this.user_id);
        hashMap.put("role_id",this.role_id);
        hashMap.put("country_id",this.country_id);
        hashMap.put("referral_code",this.referral_code);
        hashMap.put("birth_date",this.birth_date);

        hashMap.put("username",this.username);
        hashMap.put("password",this.password);
        hashMap.put("email_address",this.email_address);
        hashMap.put("first_name",this.first_name);
        hashMap.put("last_name",this.last_name);
        hashMap.put("created_on",this.created_on);
        hashMap.put("god_user_id",this.god_user_id);
        hashMap.put("ref_points_earned",this.ref_points_earned);
        hashMap.put("has_uploaded_paper_card",this.has_uploaded_paper_card);
        hashMap.put("emails_optin",this.emails_optin);
        hashMap.put("modified_on",this.modified_on);
        return hashMap;
    }
    /**
     * JSONObject.put removes the key for a null value, so null fields are left out. The JSON
     * constructor reading this result gives them back as null.
     */
    public JSONObject getJSON(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("id",this.user_id);
            jsonObject.put("role_id",this.role_id);
            jsonObject.put("country_id",this.country_id);
            jsonObject.put("referral_code",this.referral_code);
            jsonObject.put("birth_date",this.birth_date);

            jsonObject.put("username",this.username);
            jsonObject.put("password",this.password);
            jsonObject.put("email_address",this.email_address);
            jsonObject.put("first_name",this.first_name);
            jsonObject.put("last_name",this.last_name);
            jsonObject.put("created_on",this.created_on);
            jsonObject.put("god_user_id",this.god_user_id);
            jsonObject.put("ref_points_earned",this.ref_points_earned);
            jsonObject.put("has_uploaded_paper_card",this.has_uploaded_paper_card);
            jsonObject.put("emails_optin",this.emails_optin);
            jsonObject.put("modified_on",this.modified_on);
        }catch (Exception ex){}
        return jsonObject;
    }
    /**
     * Goes through getAsHashMap and the HashMap constructor, so the copy has decoded_password null
     * even when this object has one; use the copy constructor to keep it.
     */
    public UserEntry copy() {
        return new UserEntry(this.getAsHashMap());
    }
}
