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

    public static UserEntry getUserFromFacebookId (String fbToken) {
        //check if user exists in our local DB
        ArrayList alluserLinkedInDB = DBManager.executeQuery("SELECT * FROM user_facebook_link WHERE facebook_user_id = ?", fbToken);

        if (alluserLinkedInDB != null) {
            if (alluserLinkedInDB.size() > 0) {
                UserEntry out = UserModel.getLocalUserFromId((String) ((HashMap)alluserLinkedInDB.get(0)).get("system_user_id"));
                if (out != null)
                    return out;
            }
        }
        return null;
    }


    public static UserEntry insertFacebookUser (final Context context, final String facebookUserId, String firstName, String lastName, String user_email_address, String user_token, boolean user_emails_optin) {

        final ThreadSafeUserEntry userToReturn = new ThreadSafeUserEntry();

        final String email = user_email_address;
        final String first_name = firstName;
        final String last_name = lastName;
        final String pass = user_token;
        final boolean acceptEmails = user_emails_optin;

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject findAccount = HttpRequestHelper.executeGET(Constants.REGISTER_URL + "?checkFacebookUserId=" + facebookUserId);

                if (findAccount == null) {
                    userToReturn.user = null;
                    return;
                }

                try {
                    JSONArray result = findAccount.getJSONArray("records");

                    if (result != null) {

                        if (result.length() <= 0) {
                            //not found on the server: the user is created, with a generated e-mail address when none is given

                            String country_code = LocalisationUtils.toBcp47Language(context.getResources().getConfiguration().locale);

                            String lan = country_code.substring(0, 2);
                            String country = country_code.length() > 3 ? country_code.substring(3) : "";

                            //default value
                            String country_id = "0";

                            //country stored on the user: 2 for France, 1 otherwise
                            String user_country_id = "1";

                            if (country.toUpperCase().equals("BE")) {
                                //default value
                                country_id = "0";

                                if (lan.toUpperCase().equals("FR"))
                                    country_id = "1";

                                if (lan.toUpperCase().equals("NL"))
                                    country_id = "2";
                            }

                            if (country.toUpperCase().equals("FR")) {
                                country_id = "5";
                                user_country_id = "2";
                            }

                            if (country.toUpperCase().equals("NL")) {
                                country_id = "4";
                            }

                            if (country.toUpperCase().equals("SE")) {
                                country_id = "3";
                            }

                            UserEntry toAdd = new UserEntry();

                            toAdd.user_id = "TEMP_" + System.currentTimeMillis();


                            if (email == null || email.trim().equals(""))
                                toAdd.username = String.format("FB_%s@facebook_link.com", facebookUserId);
                            else
                                toAdd.username = email;

                            toAdd.email_address = toAdd.username;

                            toAdd.password = pass;
                            toAdd.role_id = Constants.ROLE_PET_OWNER;
                            toAdd.country_id = user_country_id;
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
                            if (acceptEmails == true)
                                toAdd.emails_optin = "1";
                            else
                                toAdd.emails_optin = "0";



                            toAdd.modified_on = toAdd.created_on;

                            String serverRet = UserModel.syncNewUser(toAdd, country_id);

                            if (serverRet == null || Long.valueOf(serverRet) <= 0) { // -3: e-mail already used
                                userToReturn.user = null;
                                return;
                            }


                            toAdd.user_id = serverRet;


                            JSONObject addValues = new JSONObject();
                            addValues.put("system_user_id", toAdd.user_id);
                            addValues.put("facebook_user_id", facebookUserId);


                            String entry_id = HttpRequestHelper.executePOST(String.format("%s?token=%s", Constants.WEB_SERVICE_URL + "/user_facebook_link", UserModel.handleTokenForUser(toAdd.user_id)), addValues);


                            try {
                                Long.valueOf(entry_id);


                                String query = "INSERT INTO user_facebook_link(id, system_user_id, facebook_user_id) VALUES(?,?,?)";
                                DBManager.executeQuery(query, entry_id, toAdd.user_id, facebookUserId);


                                userToReturn.user = toAdd;
                            } catch (NumberFormatException e) {
                                userToReturn.user = null;
                            }

                        } else {
                            if (result.length() > 0) {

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
        ArrayList alluserLinkedInDB = DBManager.executeQuery("SELECT * FROM user_facebook_link WHERE system_user_id LIKE ?", user_id);

        if (alluserLinkedInDB == null || alluserLinkedInDB.size() == 0 )
            return false;
        return true;
    }
}
