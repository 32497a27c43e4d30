/*
 * Loads and saves country rows in the local database via DBManager, with save choosing UPDATE or
 * INSERT after a lookup on country_id. getFromId builds a Country from the matching row. Only the
 * name is quoted and escaped; free_Loyalty_points_at_first_purchase and modified_on are written
 * unquoted as numbers.
 */
package com.pelrira.loyalty.models;

import com.pelrira.loyalty.classes.Country;
import com.pelrira.loyalty.miscellaneous.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CountryModel {

    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    public static Country getFromId(String id) {

        // The id is formatted without quotes, so it is compared as a number.
        String query = String.format("SELECT * FROM country WHERE id=%s", id);
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        // Exactly one row is required: zero rows, several rows or a null result all give null.
        if (rows != null && rows.size() == 1)
            return new Country(rows.get(0));
        else
            return null;
    }

    private static boolean checkIfExists(Country country) {

        String query = String.format("SELECT id FROM country WHERE id = %s", country.country_id);
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        // Any row at all means the country exists; a null result is treated as absent.
        if (rows != null && rows.size() > 0)
            return true;
        else
            return false;
    }

    public static void save(Country country) {

        if (checkIfExists(country))
            update(country);
        else
            insert(country);
    }

    private static void update(Country country) {

        String query = String.format("UPDATE country SET name = '%s', free_Loyalty_points_at_first_purchase = %s, modified_on = %s WHERE id = %s",
                                        escapeLiteral(country.name), country.free_Loyalty_points_at_first_purchase, country.modified_on, country.country_id);
        DBManager.executeQuery(query);
    }

    private static void insert(Country country) {

        // The id comes from country_id rather than being assigned by the database.
        String query = String.format("INSERT INTO country(id, name, free_Loyalty_points_at_first_purchase, modified_on) VALUES(%s,'%s',%s,%s)",
                                            country.country_id, escapeLiteral(country.name), country.free_Loyalty_points_at_first_purchase, country.modified_on);
        DBManager.executeQuery(query);
    }
}
