/*
 * Persists AppCountryCode records in the local app_country_code table through DBManager. The
 * public save runs checkIfExists on the record's id first, then exactly one of update or insert
 * builds a full SQL statement with String.format and executes it. Text columns pass through
 * escapeLiteral, while numeric columns are formatted unchanged.
 */
package com.pelrira.loyalty.models;

import com.pelrira.loyalty.classes.AppCountryCode;
import com.pelrira.loyalty.miscellaneous.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class AppCountryCodeModel {

    /**
     * Doubles every single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
     * becomes O''Neil; String.valueOf turns a null into the text "null".
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private static boolean checkIfExists(AppCountryCode code) {

        String query = String.format("SELECT id FROM app_country_code WHERE id = %s", code.app_country_code_id);
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);
        // A null result and an empty result both count as absent, so save falls through to insert.
        if (rows != null && rows.size() > 0)
            return true;
        else
            return false;
    }

    public static void save(AppCountryCode code) {

        if (checkIfExists(code))
            update(code);
        else
            insert(code);
    }

    private static void update(AppCountryCode code) {

        // Only app_code and displayed_name are quoted and escaped; country_id, modified_on and the
        // id are placed unquoted, so their text enters the statement as SQL numbers.
        String query = String.format("UPDATE app_country_code SET country_id = %s, app_code = '%s', displayed_name = '%s', modified_on = %s WHERE id = %s",
                                        code.country_id, escapeLiteral(code.app_code), escapeLiteral(code.displayed_name), code.modified_on, code.app_country_code_id);
        DBManager.executeQuery(query);
    }

    private static void insert(AppCountryCode code) {

        String query = String.format("INSERT INTO app_country_code(id, country_id, app_code, displayed_name, modified_on) VALUES(%s,%s,'%s','%s',%s)",
                code.app_country_code_id, code.country_id, escapeLiteral(code.app_code), escapeLiteral(code.displayed_name), code.modified_on);
        DBManager.executeQuery(query);
    }
}
