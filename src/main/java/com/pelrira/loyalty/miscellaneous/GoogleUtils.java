/*
 * Links Google account ids to app users through a user_google_link table kept both on the backend
 * and in the local database. getUserFromGoogleId and userComesFromGoogle only read the local
 * table. insertGoogleUser asks the backend whether the Google id is known, then either registers a
 * new user and posts a link record, or fetches and saves the existing user. In both cases it
 * copies the link row into the local table, so later local lookups find it. The network work runs
 * on a worker thread that writes into a shared holder, and the caller blocks on join before
 * reading it. Every string placed inside a quoted local SQL literal passes through escapeSql
 * first.
 */
package com.pelrira.loyalty.miscellaneous;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.pelrira.loyalty.classes.ThreadSafeUserEntry;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.models.UserModel;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleUtils {
    /**
     * Returns the local user linked to a Google id, or null when the query yields null, no link
     * row matches, or UserModel has no local user for the linked system_user_id; if several rows
     * match, only the first is used.
     */
    public static UserEntry getUserFromGoogleId(String googleId)
    {
        UserEntry entryWithCorrespondingLocalId = null;

        ArrayList<HashMap<String, String>> userWithGoogleReference = DBManager.executeQuery("SELECT * FROM user_google_link WHERE google_user_id LIKE '" + escapeSql(googleId) + "'");

        if (userWithGoogleReference != null) {
            if (userWithGoogleReference.size() > 0) {

                entryWithCorrespondingLocalId = UserModel.getLocalUserFromId(userWithGoogleReference.get(0).get("system_user_id"));

                if (entryWithCorrespondingLocalId != null)
                    return entryWithCorrespondingLocalId;
            }
        }

        return null;
    }

    /**
     * Finds or creates the app user for a Google sign-in and returns it, blocking the caller until
     * the backend calls finish. The result is null on a failed request, a JSON error, a failed
     * registration, a non-numeric link id from the server or an interrupted wait.
     */
    public static UserEntry insertGoogleUser(Context context, String googleUserId, String firstName, String lastName, String email, String pass, boolean acceptEmails)
    {
        // The anonymous Runnable captures these final copies; userToReturn is the holder the
        // worker fills in and the caller reads once join returns.
        final String googleUserId_ = googleUserId;
        final String firstName_ = firstName;
        final String lastName_ = lastName;
        final String email_ = email;
        final String pass_ = pass;
        final boolean agreedToGetEmails_ = acceptEmails;
        final Context context_ = context;
        final ThreadSafeUserEntry userToReturn = new ThreadSafeUserEntry();


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The backend answers with the link records for this Google id; a null result is
                // treated as a failed request and gives a null user.
                JSONObject result = HttpRequestHelper.executeGET("https://app-backend.example/register.php?checkGoogleUserId=" + googleUserId_);

                if (result == null) {
                    userToReturn.user = null;
                    return;
                }

                try {
                    // org.json throws JSONException when records is absent or not an array, and
                    // the outer catch turns that into a null user.
                    JSONArray records = result.getJSONArray("records");

                    if (records == null) {
                        userToReturn.user = null;
                        return;
                    }

                    // No google account linked to our db
                    if (records.length() <= 0) {
                        // A language tag such as "nl-BE". The first two characters are read as
                        // languageCode and everything from index 3 as countryCode, giving "nl" and
                        // "BE"; a tag with no region, such as "fr", gives an empty countryCode.
                        String usersLang = LocalisationUtils.toBcp47Language(context_.getResources().getConfiguration().locale);

                        String languageCode = usersLang.substring(0, 2);
                        // A tag with a script subtag, such as "sr-Latn-RS", gives "Latn-RS", which
                        // matches none of the checks below, so countryId stays "1" and
                        // appCountryCodeId stays "0".
                        String countryCode = usersLang.length() > 3 ? usersLang.substring(3) : "";

                        // Mapping: BE with fr gives "1", BE with nl gives "2", SE "3", NL "4", FR
                        // "5", anything else "0". countryId becomes country_id and is "2" only for
                        // FR.
                        String countryId = "1";

                        // Derived from the language and region of the device locale
                        String appCountryCodeId = "0";

                        // The region checks are independent ifs; a Belgian locale in another
                        // language, such as "de-BE", keeps appCountryCodeId "0" with countryId
                        // "1".
                        if (countryCode.toUpperCase().equals("BE"))
                        {
                            if (languageCode.toUpperCase().equals("FR"))
                                appCountryCodeId = "1";

                            if (languageCode.toUpperCase().equals("NL"))
                                appCountryCodeId = "2";

                        }
                        if (countryCode.toUpperCase().equals("FR")) {
                            appCountryCodeId = "5";
                            countryId = "2";
                        }
                        if (countryCode.toUpperCase().equals("NL")) {
                            appCountryCodeId = "4";
                            countryId = "1";
                        }
                        if (countryCode.toUpperCase().equals("SE")) {
                            appCountryCodeId = "3";
                            countryId = "1";
                        }

                        // If we didn't supply an email address, fill it with a generated username
                        UserEntry resultUser = new UserEntry();
                        // A placeholder id built from the clock; it is replaced by the server id
                        // only after the link has been stored.
                        resultUser.user_id = "TEMP_" + System.currentTimeMillis();
                        if (email_ == null || email_.trim().equals(""))
                            resultUser.username = String.format("GO_%s@google_link.com", googleUserId_);
                        else
                            resultUser.username = email_;
                        resultUser.email_address = resultUser.username;
                        resultUser.password = pass_;
                        resultUser.role_id = Constants.ROLE_PET_OWNER;
                        resultUser.country_id = countryId;
                        // Blank or whitespace-only names fall back to fixed placeholders, so the
                        // registration always carries a first and a last name.
                        if (firstName_ == null || firstName_.trim().equals(""))
                            resultUser.first_name = "GO_FIRST_NAME";
                        else
                            resultUser.first_name = firstName_;
                        if (lastName_ == null || lastName_.trim().equals(""))
                            resultUser.last_name = "GO_LAST_NAME";
                        else
                            resultUser.last_name = lastName_;
                        resultUser.birth_date = "0";
                        resultUser.created_on = "" + System.currentTimeMillis();
                        resultUser.god_user_id = "0";
                        resultUser.ref_points_earned = "0";
                        resultUser.has_uploaded_paper_card = "0";
                        if (agreedToGetEmails_)
                            resultUser.emails_optin = "1";
                        else
                            resultUser.emails_optin = "0";
                        resultUser.modified_on = resultUser.created_on;

                        // Returns the server's id for the new user. Null, or -3 for an e-mail
                        // already used, means registration failed and no link is created.
                        String newUserId = UserModel.syncNewUser(resultUser, appCountryCodeId);

                        if (newUserId != null) {
                            // Only a positive server id counts as a registration; zero or a
                            // negative code such as -3 leaves the result null.
                            if (Long.valueOf(newUserId) > 0) {
                                JSONObject newRecord = new JSONObject();
                                newRecord.put("system_user_id", newUserId);
                                newRecord.put("google_user_id", googleUserId_);

                                // Posts the link row to the backend, authorised with the token
                                // that UserModel.handleTokenForUser gives for the new user; the
                                // response body is taken as the new link row id.
                                String resultId = HttpRequestHelper.executePOST(String.format("%s/user_google_link?token=%s", "https://app-backend.example/myhappypet_api.php/records", UserModel.handleTokenForUser(newUserId)), newRecord);

                                long linkId;
                                long systemUserId;
                                try {
                                    // The server must answer with numeric ids
                                    linkId = Long.parseLong(resultId);
                                    systemUserId = Long.parseLong(newUserId);
                                } catch (NumberFormatException ex) {
                                    userToReturn.user = null;
                                    return;
                                }

                                // The local copy reuses the server's link id, so
                                // getUserFromGoogleId and userComesFromGoogle can find this user
                                // afterwards.
                                DBManager.executeQuery(String.format("INSERT INTO user_google_link(id, system_user_id, google_user_id) VALUES(%s,%s,'%s')", linkId, systemUserId, escapeSql(googleUserId_)));
                                resultUser.user_id = newUserId;

                                userToReturn.user = resultUser;
                            }
                            else userToReturn.user = null;
                        }
                        else userToReturn.user = null;
                    }
                    // We've found a google account linked to our db
                    else if (records.length() > 0)
                    {
                        // Only the first record is used
                        JSONObject userFromGoogleAccount = (JSONObject)records.get(0);

                        // The token from the link record authorises fetching the full user from
                        // the backend.
                        String token = userFromGoogleAccount.getString("token");

                        UserEntry localUser = UserModel.getRemoteUserFromId(userFromGoogleAccount.getString("system_user_id"), token);
                        // Saving the fetched user locally lets the local lookup in
                        // getUserFromGoogleId resolve system_user_id on later sign-ins.
                        UserModel.save(localUser);

                        userToReturn.user = localUser;

                        String linkId = userFromGoogleAccount.getString("id");
                        String systemUserId = userFromGoogleAccount.getString("system_user_id");

                        // Failures while copying the link row locally are swallowed, so the
                        // fetched user is still returned when the ids are not numeric or the local
                        // insert throws.
                        try {
                            String request = String.format("INSERT INTO user_google_link(id, system_user_id, google_user_id) VALUES(%s,%s,'%s')", Long.parseLong(linkId), Long.parseLong(systemUserId), escapeSql(googleUserId_));

                            DBManager.executeQuery(request);
                        } catch (NumberFormatException ex) {
                        } catch (SQLiteException ex) {
                        }
                    }
                }
                catch (JSONException ex) {
                    userToReturn.user = null;
                    return;
                }
            }
        });

        thread.start();

        try {
            // join makes the worker's write to userToReturn visible here; if the wait is
            // interrupted, the method returns null while the worker keeps running.
            thread.join();
        } catch (InterruptedException ex) {
            return null;
        }

        return userToReturn.user;
    }

    /**
     * Each character is drawn uniformly from the 62 letters and digits using SecureRandom; a
     * length of 0 or less gives an empty string, and length 4 gives something like "q7Xa".
     */
    public static String randomString(int length)
    {
        StringBuilder returnValue = new StringBuilder();

        String charSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        Random random = new SecureRandom();

        for (int i = 0; i < length; ++i)
        {
            returnValue.append(charSet.charAt(random.nextInt(charSet.length())));
        }

        return returnValue.toString();
    }

    /**
     * True when at least one local link row has this system_user_id; a null query result or no
     * rows gives false.
     */
    public static boolean userComesFromGoogle(String userId)
    {
        ArrayList<HashMap<String, String>> record = DBManager.executeQuery(String.format("SELECT * FROM user_google_link WHERE system_user_id LIKE '%s'", escapeSql(userId)));

        if (record != null)
        {
            if (record.size() != 0)
            {
                return true;
            }
        }

        return false;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value)
    {
        // For example, "O'Brien" becomes "O''Brien"; null is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }
}
