/*
 * Keeps one static SQLite connection to a database file at a fixed app-data path, and every method
 * shares it. initDB must run first. checkDB makes sure the file exists, then either copies the
 * bundled asset database on first run or applies numbered schema patches from the stored version
 * up to the app's version, and records the new version in default shared preferences. executeQuery
 * reopens the connection only when it is missing or closed, executeMultipleQueries always opens it
 * again, and executeInsert and the patch methods open and close it themselves, so one caller's
 * close affects the others.
 */
package com.pelrira.loyalty.miscellaneous;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import com.pelrira.loyalty.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBManager {

    /**
     * Single connection for all static methods; openDB replaces it and closeDB closes it.
     */
    private static SQLiteDatabase myDB;
// Constants


    private static String DB_NAME = "new_loyalty.db";
    private static String DB_PATH = "/data/data/com.pelrira.loyalty/databases/";

    /**
     * Reports whether checkDB succeeded but opens the database either way; openDB throws
     * SQLiteException if the file cannot be opened read-write.
     */
    public static boolean initDB(Context context) {
        boolean openedOk = checkDB(context);
        openDB();
        return openedOk;
    }

    public static boolean isOpened () {
        if (myDB != null)
            if (myDB.isOpen())
                return true;
        return false;
    }


    private static void openDB() {
        myDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public static void closeDB() {
        if (myDB != null) {
            myDB.close();
        }
        // Asks SQLite to free the memory it can spare; this runs even when no connection exists.
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Binds args to the ? placeholders and returns one HashMap per row, mapping each column name
     * to its value read as text, so SQL NULL stays null. No rows gives an empty list, never null.
     */
    public static ArrayList executeQuery (String query, String... args) {

        if (myDB == null || !myDB.isOpen())
            DBManager.openDB();

        ArrayList out;
        Cursor cursor;

        out = new ArrayList();

        cursor = myDB.rawQuery(query,args);

        while (cursor.moveToNext()) {
            HashMap<String, String> data = new HashMap<String, String>();

            for (String name : cursor.getColumnNames())
                data.put(name, cursor.getString(cursor.getColumnIndex(name)));

            out.add(data);
        }

        cursor.close();

        return out;
    }

    /**
     * Opens the connection, inserts and closes it again. The result is the new rowid as text, or
     * "-1" when insert reports an error.
     */
    public static String executeInsert (String table, ContentValues values) {
        DBManager.openDB();
        long rowId = myDB.insert(table,null,values);
        DBManager.closeDB();

        return String.valueOf(rowId);
    }


    /**
     * Makes sure the file exists and opens, then branches on the stored DB_VERSION. A value of 0
     * means first run, so the bundled asset is copied over the file. A positive value means
     * upgrade, so the patch for each version from the stored one up to the app's db_version is
     * applied in order. DB_VERSION is then set to the app version. Returns false if the file
     * cannot be created or opened, or if the copy fails.
     */
    private static boolean checkDB(Context context) {

            if (!createDBIfNeeded()) {
                return false;
            }

            myDB = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);
            if (myDB == null) {
                return false;
            }
            // Closed because the copy or the patches that follow open the file themselves.
            closeDB();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int persistent_version = sharedPreferences.getInt("DB_VERSION", 0);

            int app_version = context.getResources().getInteger(R.integer.db_version);


        // A stored value of 0 means a fresh install, so the new-version message is flagged only
        // for an existing install moving up to version 5.
        if (app_version == 5 && app_version > persistent_version && persistent_version != 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("DISPLAY_NEW_VERSION_MESSAGE_1", true);
            editor.commit();
        }

            if (persistent_version > 0) {

                // Example: stored 2 and app 5 give max 3, so updateDB(2), (3) and (4) run patches
                // V3, V4 and V5. Equal versions give max 0, and only the preference is rewritten.
                int max = app_version - persistent_version;

                for (int i = 0; i < max; i++) {
                    updateDB(i + persistent_version, context);
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("DB_VERSION", app_version);
                editor.commit();


                return true;
            } else {
                // copyDB catches every Exception itself and returns false, so this catch is a
                // fallback.
                try {
                    boolean ret = copyDB(context);
                    if (!ret) {
                        return false;
                    }

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("DB_VERSION", app_version);
                    editor.commit();

                    return ret;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            return false;
    }

    /**
     * Applies the one patch that takes fromVersion to fromVersion+1 and sets FORCE_FULL_UPDATE;
     * values outside 1 to 4 do nothing.
     */
    private static void updateDB(int fromVersion, Context context) {

        switch (fromVersion) {
            case 1 : {
                dbPatch_V2();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("FORCE_FULL_UPDATE", true);
                editor.commit();
                break;
            }

            case 2 : {
                dbPatch_V3();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("FORCE_FULL_UPDATE", true);
                editor.commit();
                break;
            }

            case 3 : {
                dbPatch_V4();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("FORCE_FULL_UPDATE", true);
                editor.commit();
                break;
            }

            case 4 : {
                dbPatch_V5();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("FORCE_FULL_UPDATE", true);
                editor.commit();
                break;
            }
        }
    }

    private static void dbPatch_V2 () {

    }

    /**
     * Dropping pet discards its rows. The table is then rebuilt with this column set, and the
     * reminder and reminder_for_pet tables are added.
     */
    private static void dbPatch_V3 () {

        DBManager.openDB();

        DBManager.executeQuery("DROP table pet");

        DBManager.executeQuery("CREATE TABLE pet ( " +
                "`id` TEXT NOT NULL, " +
                "`user_id` TEXT NOT NULL, " +
                "`type` INT NOT NULL, " +
                "`name` VARCHAR(60) NOT NULL, " +
                "`birth_date` BIGINT(8) NOT NULL, " +
                "`breed` VARCHAR(60) NOT NULL, " +
                "`gender` INT NOT NULL, " +
                "`weight` FLOAT NOT NULL, " +
                "`neutered` TINYINT NOT NULL, " +
                "`removed` INTEGER NOT NULL DEFAULT 0, " +
                "`created_on` BIGINT(8) NOT NULL, " +
                "`modified_on` BIGINT(8) NOT NULL, " +
                "PRIMARY KEY(`id`) " +
                ")");

        DBManager.executeQuery("CREATE TABLE reminder ( " +
                "`id` TEXT NOT NULL UNIQUE, " +
                "`user_id` TEXT NOT NULL, " +
                "`time` INTEGER NOT NULL, " +
                "`repeat_type` INTEGER NOT NULL, " +
                "`repeat_interval` INTEGER NOT NULL, " +
                "`label` TEXT NOT NULL, " +
                "`note` TEXT NOT NULL, " +
                "`enabled` INTEGER NOT NULL DEFAULT 1, " +
                "`removed` INTEGER NOT NULL DEFAULT 0, " +
                "`modified_on` INTEGER NOT NULL, " +
                "`by_user_id` TEXT NOT NULL " +
                ")");

        DBManager.executeQuery("CREATE TABLE reminder_for_pet ( " +
                "`id` TEXT NOT NULL UNIQUE, " +
                "`reminder_id` TEXT NOT NULL, " +
                "`pet_id` TEXT NOT NULL, " +
                "`active` INTEGER NOT NULL DEFAULT 0, " +
                "`modified_on` INTEGER NOT NULL " +
                ")");

        DBManager.closeDB();
    }

    private static void dbPatch_V4 () {
        DBManager.openDB();

        //Table user_google_link;
        DBManager.executeQuery("CREATE TABLE user_google_link ( " +
                "`id` INTEGER NOT NULL UNIQUE, " +
                "`system_user_id` INTEGER NOT NULL, " +
                "`google_user_id` INTEGER NOT NULL " +
                ")");

        DBManager.closeDB();
    }

    private static void dbPatch_V5 () {
        DBManager.openDB();

        // Drops and recreates user, so every local user row is lost and the table comes back
        // empty.
        String drop_q = "DROP TABLE user";

        String create_q = "CREATE TABLE 'user' ( " +
                "`id` TEXT NOT NULL, " +
                "`role_id` INT NOT NULL, " +
                "`country_id` INT NOT NULL, " +
                "`referral_code` VARCHAR(45) NOT NULL, " +
                "`username` VARCHAR(255) NOT NULL, " +
                "`password` VARCHAR(255) NOT NULL, " +
                "`email_address` VARCHAR(255) NOT NULL, " +
                "`first_name` VARCHAR(60) NOT NULL, " +
                "`last_name` VARCHAR(60) NOT NULL, " +
                "`birth_date` BIGINT(8) NOT NULL, " +
                "`created_on` BIGINT(8) NOT NULL, " +
                "`god_user_id` INTEGER NOT NULL, " +
                "`ref_points_earned` INTEGER NOT NULL, " +
                "`has_uploaded_paper_card` INTEGER, " +
                "`emails_optin` INTEGER DEFAULT 0, " +
                "`modified_on` BIGINT(8) NOT NULL, " +
                "PRIMARY KEY(`id`) " +
                ")";

        DBManager.executeQuery(drop_q);
        DBManager.executeQuery(create_q);

        DBManager.closeDB();
    }

    /**
     * Copies the asset of the same name over the database file in 1 KB chunks; on any exception it
     * prints the trace and returns false.
     */
    private static boolean copyDB(Context context) throws IOException {

        InputStream input;
        OutputStream output;

        try {
            input = context.getAssets().open(DB_NAME);
            String outFileName = DB_PATH + DB_NAME;

            output = new FileOutputStream(outFileName);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            output.flush();
            output.close();
            input.close();

            return true;

        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the file already exists or has just been created.
     */
    private static boolean createDBIfNeeded() {
        try {
            String myPath = DB_PATH + DB_NAME;
            File f = new File(myPath);
            if (f.exists()) {
                return true;
            } else {
                return createDBFile();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean createDBFile () {
        try {
            // mkdirs' result is ignored; createNewFile below throws if the directory is still
            // missing, and the catch turns that into false.
            new File(DB_PATH + File.separator).mkdirs();

            new File(DB_PATH + DB_NAME).createNewFile();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs all statements in one transaction. If one throws, endTransaction rolls back every
     * statement and the exception reaches the caller, so a returned true means all were applied.
     */
    public static boolean executeMultipleQueries (List<String> queries) {

        DBManager.openDB();
        myDB.beginTransaction();

        try {

            for(String q : queries) {
                myDB.execSQL(q);
            }

            myDB.setTransactionSuccessful();

        } finally {

            myDB.endTransaction();

        }
        return true;
    }
}
