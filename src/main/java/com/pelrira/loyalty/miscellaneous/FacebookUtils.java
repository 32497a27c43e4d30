/*
 * Links external login account ids to local users through the user_facebook_link table and the
 * remote records service. getUserFromFacebookId and userComesFromFacebook only read the local link
 * table. insertFacebookUser asks the server whether the id is known. If it is not, the method
 * registers a new user and posts a link; if it is, the method fetches the linked user. In both
 * cases it stores the link locally. This work runs on a separate thread that the caller waits for,
 * and the result comes back in a ThreadSafeUserEntry.
 */
package com.pelrira.loyalty.miscellaneous;

import android.content.Context;

import com.pelrira.loyalty.classes.ThreadSafeUserEntry;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.models.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtils {

    /**
     * Uses the first matching link row; returns null when there is no link or when the linked user
     * is not stored locally.
     */
    public static UserEntry getUserFromFacebookId (String facebookUserId) {
        //check if user exists in our local DB
        ArrayList linkRows = DBManager.executeQuery("SELECT * FROM user_facebook_link WHERE facebook_user_id = ?", facebookUserId);

        if (linkRows != null) {
            if (linkRows.size() > 0) {
                UserEntry out = UserModel.getLocalUserFromId((String) ((HashMap)linkRows.get(0)).get("system_user_id"));
                if (out != null)
                    return out;
            }
        }
        return null;
    }


    /**
     * Blocks the caller until the worker ends. Returns the new or already linked user, or null in
     * these cases: no server response, a missing records array or bad JSON, failed registration, a
     * non-numeric link id, or an interrupted wait.
     */
    public static UserEntry insertFacebookUser (final Context context, final String facebookUserId, String firstName, String lastName, String user_email_address, String password, boolean user_emails_optin) {

        // Written by the worker and read after join, which makes the worker's write visible here.
        final ThreadSafeUserEntry userToReturn = new ThreadSafeUserEntry();

        // Final copies, so the anonymous Runnable can capture them.
        final String email = user_email_address;
        final String first_name = firstName;
        final String last_name = lastName;
        final String pass = password;
        final boolean acceptEmails = user_emails_optin;

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response = HttpRequestHelper.executeGET(Constants.REGISTER_URL + "?checkFacebookUserId=" + facebookUserId);

                if (response == null) {
                    userToReturn.user = null;
                    return;
                }

                try {
                    // An empty records array means the server has no link for this id; otherwise
                    // the first element is the link row with its token.
                    JSONArray result = response.getJSONArray("records");

                    if (result != null) {

                        if (result.length() <= 0) {
                            //not found on the server: the user is created, with a generated e-mail address when none is given

                            String languageTag = LocalisationUtils.toBcp47Language(context.getResources().getConfiguration().locale);

                            // A tag such as "fr-BE" gives language "fr" and region "BE"; a tag of
                            // three characters or fewer gives an empty region.
                            String languageCode = languageTag.substring(0, 2);
                            String regionCode = languageTag.length() > 3 ? languageTag.substring(3) : "";

                            //default value
                            String appCountryCodeId = "0";

                            //country stored on the user: 2 for France, 1 otherwise
                            String countryId = "1";

                            // BE gives 1 for French, 2 for Dutch and 0 otherwise; FR gives 5 and
                            // country 2; NL gives 4; SE gives 3. Any other region keeps 0 and
                            // country 1.
                            if (regionCode.toUpperCase().equals("BE")) {
                                //default value
                                appCountryCodeId = "0";

                                if (languageCode.toUpperCase().equals("FR"))
                                    appCountryCodeId = "1";

                                if (languageCode.toUpperCase().equals("NL"))
                                    appCountryCodeId = "2";
                            }

                            if (regionCode.toUpperCase().equals("FR")) {
                                appCountryCodeId = "5";
                                countryId = "2";
                            }

                            if (regionCode.toUpperCase().equals("NL")) {
                                appCountryCodeId = "4";
                            }

                            if (regionCode.toUpperCase().equals("SE")) {
                                appCountryCodeId = "3";
                            }

                            UserEntry toAdd = new UserEntry();

                            // Temporary id, replaced below by the id that syncNewUser returns.
                            toAdd.user_id = "TEMP_" + System.currentTimeMillis();


                            if (email == null || email.trim().equals(""))
                                toAdd.username = String.format("FB_%s@facebook_link.com", facebookUserId);
                            else
                                toAdd.username = email;

                            toAdd.email_address = toAdd.username;

                            toAdd.password = pass;
                            toAdd.role_id = Constants.ROLE_PET_OWNER;
                            toAdd.country_id = countryId;
                            toAdd.referral_code = UserModel.askForUniqueRefCode();

                            if (first_name == null || first_name.trim().equals(""))
                                toAdd.first_name = "FB_FIRST_NAME";
                            else
                                toAdd.first_name = first_name;

                            if (last_name == null || last_name.trim().equals(""))
                                toAdd.last_name = "FB_LAST_NAME";
                            else
                                toAdd.last_name = last_name;

                            toAdd.birth_date = "0";
                            toAdd.created_on = "" + System.currentTimeMillis();
                            toAdd.god_user_id = "0";
                            toAdd.ref_points_earned = "0";
                            toAdd.has_uploaded_paper_card = "0";
                            if (acceptEmails)
                                toAdd.emails_optin = "1";
                            else
                                toAdd.emails_optin = "0";



                            toAdd.modified_on = toAdd.created_on;

                            // Registers the user remotely and sends appCountryCodeId with it,
                            // while country_id stays on the entry.
                            String newUserId = UserModel.syncNewUser(toAdd, appCountryCodeId);

                            if (newUserId == null || Long.valueOf(newUserId) <= 0) { // -3: e-mail already used
                                userToReturn.user = null;
                                return;
                            }


                            toAdd.user_id = newUserId;


                            JSONObject addValues = new JSONObject();
                            addValues.put("system_user_id", toAdd.user_id);
                            addValues.put("facebook_user_id", facebookUserId);


                            // Posts the link with the new user's token; a numeric reply is taken
                            // as the id of the created link.
                            String linkId = HttpRequestHelper.executePOST(String.format("%s?token=%s", Constants.WEB_SERVICE_URL + "/user_facebook_link", UserModel.handleTokenForUser(toAdd.user_id)), addValues);


                            try {
                                // Only checks that the reply is numeric; a NumberFormatException,
                                // including one from a null reply, means no link was made, and
                                // null is returned.
                                Long.valueOf(linkId);


                                String query = "INSERT INTO user_facebook_link(id, system_user_id, facebook_user_id) VALUES(?,?,?)";
                                // The local row reuses the server's link id, so both sides share
                                // it.
                                DBManager.executeQuery(query, linkId, toAdd.user_id, facebookUserId);


                                userToReturn.user = toAdd;
                            } catch (NumberFormatException e) {
                                userToReturn.user = null;
                            }

                        } else {
                            if (result.length() > 0) {

                                // Known link: the user is fetched with the token stored in the
                                // link row, saved locally, and the link row is copied into the
                                // local table.
                                JSONObject fbLink = (JSONObject) result.get(0);

                                String token = fbLink.getString("token");


                                UserEntry user = UserModel.getRemoteUserFromId(fbLink.getString("system_user_id"), token);


                                UserModel.save(user);

                                userToReturn.user = user;


                                String query = "INSERT INTO user_facebook_link(id, system_user_id, facebook_user_id) VALUES(?,?,?)";
                                DBManager.executeQuery(query, fbLink.getString("id"), fbLink.getString("system_user_id"), facebookUserId);
                            }
                        }
                    } else {
                        userToReturn.user = null;
                    }

                } catch (JSONException e) {
                    userToReturn.user = null;
                }

            }
        });
        th.start();

        try {
            th.join();
        } catch (InterruptedException e) {
            return null;
        }

        return userToReturn.user;
    }

    /**
     * Builds len characters, each picked at random from the alphabet string; len 0 gives an empty
     * string.
     */
    public static String randomString( int len )
    {
        StringBuilder sb = new StringBuilder();
        String AB = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random rnd = new Random();
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(61) ) );
        return sb.toString();
    }

    public static boolean userComesFromFacebook (String user_id) {
        // The id is used as a LIKE pattern; any matching link row gives true.
        ArrayList linkRows = DBManager.executeQuery("SELECT * FROM user_facebook_link WHERE system_user_id LIKE ?", user_id);

        if (linkRows == null || linkRows.size() == 0 )
            return false;
        return true;
    }
}
