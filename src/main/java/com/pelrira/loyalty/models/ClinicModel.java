/*
 * Reads and writes clinic rows in the local database through DBManager. Lookups by id or by
 * scanned QR code turn a matching row's column map into a Clinic, and save picks UPDATE or INSERT
 * after an existence check on clinic_id. getUpdate and getInsert build the same statements as
 * update and insert but return the SQL text instead of running it, so a caller decides when it
 * runs. Quoted columns are escaped by doubling single quotes, either through escapeLiteral or with
 * an inline replace.
 */
package com.pelrira.loyalty.models;

import com.pelrira.loyalty.classes.Clinic;
import com.pelrira.loyalty.miscellaneous.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ClinicModel {

    /**
     * Doubles each single quote; String.valueOf turns a null into the text "null" rather than
     * failing.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private static boolean checkIfExists(Clinic clinic) {

        String query = String.format("SELECT id FROM clinic WHERE id = %s", clinic.clinic_id);
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        if (rows != null && rows.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * The id is placed unquoted in the WHERE clause; if several rows match, only the first is
     * used, and a null or empty result gives null.
     */
    public static Clinic getFromId(String id) {

        String query = String.format("SELECT * FROM clinic WHERE id = %s", id);
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        if (rows != null && rows.size() > 0)
            return new Clinic(rows.get(0));
        else
            return null;
    }

    public static Clinic getFromQrCode(String qrCode) {

        // the scanned code is a parameter, compared as text (ignoring case) without LIKE's wildcards
        String query = "SELECT * FROM clinic WHERE qr_code = ? COLLATE NOCASE";
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query, String.valueOf(qrCode));

        // Any number of case-insensitive matches is accepted, and only the first row becomes the
        // Clinic.
        if (rows != null && rows.size() > 0)
            return new Clinic(rows.get(0));
        else
            return null;
    }

    public static void save(Clinic clinic) {

        // The existence check decides the statement, so the same call both creates and refreshes a
        // clinic with a given clinic_id.
        if (checkIfExists(clinic))
            update(clinic);
        else
            insert(clinic);
    }

    private static void update(Clinic clinic) {

        // name, address and town are escaped with replace called directly on them, so they must be
        // non-null; the escapeLiteral columns accept null.
        String query = String.format("UPDATE clinic SET country_id = %s, wholesaler_id = %s, qr_code = '%s', account_number='%s', name = '%s', email_address = '%s', address = '%s', zip_code = '%s', town = '%s', modified_on = %s WHERE id = %s",
                clinic.country_id, clinic.wholesaler_id, escapeLiteral(clinic.qr_code), escapeLiteral(clinic.account_number) ,clinic.name.replace("'", "''"), escapeLiteral(clinic.email_address), clinic.address.replace("'", "''"), escapeLiteral(clinic.zip_code), clinic.town.replace("'", "''"), clinic.modified_on, clinic.clinic_id);
        DBManager.executeQuery(query);
    }

    private static void insert(Clinic clinic) {

        // Unlike update, zip_code is also escaped with a direct replace here, so on insert it must
        // be non-null as well.
        String query = String.format("INSERT INTO clinic(id, country_id, wholesaler_id, qr_code, account_number, name, email_address, address, zip_code, town, modified_on) VALUES(%s,%s,%s,'%s','%s','%s','%s','%s','%s','%s',%s)",
                clinic.clinic_id, clinic.country_id, clinic.wholesaler_id, escapeLiteral(clinic.qr_code), escapeLiteral(clinic.account_number), clinic.name.replace("'", "''"), escapeLiteral(clinic.email_address), clinic.address.replace("'", "''"), clinic.zip_code.replace("'", "''"), clinic.town.replace("'", "''"), clinic.modified_on);
        DBManager.executeQuery(query);
    }

    public static String getUpdate(Clinic clinic) {
        // Produces exactly the statement update would run, without executing it.
        return String.format("UPDATE clinic SET country_id = %s, wholesaler_id = %s, qr_code = '%s', account_number='%s', name = '%s', email_address = '%s', address = '%s', zip_code = '%s', town = '%s', modified_on = %s WHERE id = %s",
                clinic.country_id, clinic.wholesaler_id, escapeLiteral(clinic.qr_code), escapeLiteral(clinic.account_number) ,clinic.name.replace("'", "''"), escapeLiteral(clinic.email_address), clinic.address.replace("'", "''"), escapeLiteral(clinic.zip_code), clinic.town.replace("'", "''"), clinic.modified_on, clinic.clinic_id);
    }

    public static String getInsert(Clinic clinic) {
        // Returns the same text insert would execute, with the same non-null requirement on name,
        // address, zip_code and town.
        return String.format("INSERT INTO clinic(id, country_id, wholesaler_id, qr_code, account_number, name, email_address, address, zip_code, town, modified_on) VALUES(%s,%s,%s,'%s','%s','%s','%s','%s','%s','%s',%s)",
                clinic.clinic_id, clinic.country_id, clinic.wholesaler_id, escapeLiteral(clinic.qr_code), escapeLiteral(clinic.account_number), clinic.name.replace("'", "''"), escapeLiteral(clinic.email_address), clinic.address.replace("'", "''"), clinic.zip_code.replace("'", "''"), clinic.town.replace("'", "''"), clinic.modified_on);
    }
}
