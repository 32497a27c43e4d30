/*
 * Holds one app country code row and converts it between plain fields, a HashMap and a JSONObject
 * that use the same column keys, with the row id under "id". Static helpers look up a row by
 * displayed name in the app_country_code table through DBManager. They also list the distinct
 * displayed names.
 */
package com.pelrira.loyalty.classes;

import com.pelrira.loyalty.miscellaneous.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AppCountryCode {

    public String app_country_code_id;
    public String country_id;
    public String app_code;
    public String displayed_name;
    public String modified_on;

    public AppCountryCode(){

    }

    /**
     * Values must be Strings or null, since any other type makes the cast throw
     * ClassCastException, and a missing key leaves its field null.
     */
    public AppCountryCode(HashMap data){
        app_country_code_id = (String) data.get("id");
        country_id = (String) data.get("country_id");
        app_code = (String) data.get("app_code");
        displayed_name = (String) data.get("displayed_name");
        modified_on = (String) data.get("modified_on");
    }

    /**
     * A missing key leaves only its own field null.
     */
    public AppCountryCode(JSONObject data){
        try {
            app_country_code_id = data.optString("id", null);
            country_id = data.optString("country_id", null);
            app_code = data.optString("app_code", null);
            displayed_name = data.optString("displayed_name", null);
            modified_on = data.optString("modified_on", null);
        }catch (Exception e){

        }
    }

    /**
     * Uses the same keys the HashMap constructor reads, so passing the result back rebuilds the
     * same fields.
     */
    public HashMap getAsHashMap(){
        HashMap<String, String> data = new HashMap<>();
        data.put("id", app_country_code_id);
        data.put("country_id", country_id);
        data.put("app_code", app_code);
        data.put("displayed_name", displayed_name);
        data.put("modified_on", modified_on);
        return data;
    }

    public JSONObject getJSON(){
        JSONObject data = new JSONObject();
        try {
            data.put("id", app_country_code_id);
            data.put("country_id", country_id);
            data.put("app_code", app_code);
            data.put("displayed_name", displayed_name);
            data.put("modified_on", modified_on);
        }catch (Exception e){

        }
        return data;
    }

    /**
     * displayed_name is used as a LIKE pattern with no wildcards added, so it matches whole names,
     * though a % or _ inside it acts as a wildcard. With several matches the first row wins, and
     * with none or a null result "0" comes back. A null name searches for the text null, because
     * String.valueOf turns it into that.
     */
    public static String getAppCountryCodeId(String displayed_name){
        // Escape single quotes so the name cannot break out of the SQL literal
        String query = String.format("SELECT id FROM app_country_code WHERE displayed_name LIKE '%s'", String.valueOf(displayed_name).replace("'", "''"));
        ArrayList<HashMap> hashmaps = DBManager.executeQuery(query);
        if(hashmaps!=null && hashmaps.size()>0){
            return (String)hashmaps.get(0).get("id");
        }
        return "0";
    }

    /**
     * Works like getAppCountryCodeId but returns country_id, and returns "-1" when nothing
     * matches.
     */
    public static String getCountryId(String displayed_name){
        // Escape single quotes so the name cannot break out of the SQL literal
        String query = String.format("SELECT country_id FROM app_country_code WHERE displayed_name LIKE '%s'", String.valueOf(displayed_name).replace("'", "''"));
        ArrayList<HashMap> hashmaps = DBManager.executeQuery(query);
        if(hashmaps!=null && hashmaps.size()>0){
            return (String)hashmaps.get(0).get("country_id");
        }
        return "-1";
    }

    /**
     * GROUP BY keeps one row per displayed name. For a name shared by several rows, the query does
     * not fix which row's id and country_id come back. Results are re-keyed as ID, COUNTRY_ID and
     * NAME.
     */
    public static ArrayList<HashMap> getAvailableCountryNames(){
        String query = "SELECT id, country_id, displayed_name " +
                " FROM app_country_code " +
                " GROUP BY displayed_name ORDER BY displayed_name ASC";
        ArrayList<HashMap> hashmaps = DBManager.executeQuery(query);

        ArrayList<HashMap> countries = new ArrayList<>();
        for (HashMap hashmap:hashmaps){
            HashMap<String, String> country = new HashMap<>();
            country.put("ID", (String)hashmap.get("id"));
            country.put("COUNTRY_ID", (String)hashmap.get("country_id"));
            country.put("NAME", (String)hashmap.get("displayed_name"));
            countries.add(country);
        }
        return countries;
    }
}
