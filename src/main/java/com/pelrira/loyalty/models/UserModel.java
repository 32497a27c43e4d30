/*
 * Keeps a loyalty-app user account in step between a remote HTTP API and a local database. Tokens
 * are fetched and checked with GET requests and cached under one shared-preferences key, which
 * both handleTokenForUser overloads read and write and removeUserFromDB blanks. Remote lookups
 * accept only a "records" array holding exactly one entry. Local reads and writes build SQL text,
 * passing strings through quote escaping and numbers through a numeric filter. syncNewUser
 * registers a locally created user remotely, then moves that user's pet, loyalty_card and user
 * rows from the local id to the server-assigned id. Account deletion reports its outcome through a
 * local broadcast.
 */
package com.pelrira.loyalty.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.App;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.miscellaneous.HttpRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class holds no instance state, only constants.
 */
public class UserModel {                              //    - userId token check - user account syncing

	// check against remote db to see if local credentials are valid      - GET
	// handle token persistence and availability                          - GET
	// register remote user                                               - POST
	// update remote user credentials                                     - POST
	// delete user                                                        - POST

	private static final String TOKEN_MANAGEMENT_SCRIPT_DIR = "https://api.example/token_management.php";
	private static final String REGISTER_USER_SCRIPT_DIR    = "https://api.example/register.php";
	private static final String DELETE_USER_SCRIPT_DIR      = "https://api.example/removeUser.php";
	/**
	 * Both placeholders are Uri-encoded by checkRemoteUser before formatting.
	 */
	private static final String USER_AFFILIATION_SCRIPT     = REGISTER_USER_SCRIPT_DIR + "?checkUser=1&username=%s&password=%s";
	/**
	 * The user id and token are formatted in without encoding.
	 */
	private static final String USER_BY_ID_SCRIPT           = "https://api.example/app_api.php/records/user?transform=1&filter=id,eq,%s&token=%s";
	private static final String SAVE_USER_SCRIPT_DIR        = REGISTER_USER_SCRIPT_DIR + "?updateUser=1&token=%s";
	/**
	 * Its only placeholder is filled with REGISTER_USER_SCRIPT_DIR, so the new code is requested
	 * from the register script.
	 */
	private static final String NEW_REF_CODE                = "%s?genNewRefCode=1";

	/**
	 * Values are bound as parameters; because of LIKE, a % or _ inside a username acts as a
	 * wildcard.
	 */
	private static final String LOCAL_USER_FROM_CREDENTIALS = "SELECT * FROM user WHERE username LIKE ? AND password = ?";
	/**
	 * The id is formatted into the text, so callers pass it through sqlEscape first.
	 */
	private static final String LOCAL_USER_FROM_ID          = "SELECT * FROM user WHERE id LIKE '%s'";

	// shared preference keys
	private static final String TOKEN       = "last_token";
	private static final String USERNAME    = "USERNAME";
	private static final String PASSWORD    = "PASSWORD";
	private static final String REMEMBER_ME = "REMEMBER_ME";

	// token requests against the remote token script
	public static String getToken(String username, String password) {
		// Yields the server's "res" string, or "-1" when there is no response or no "res" key;
		// callers treat any result whose length is not 24 as a failure.
		JSONObject jObj    = HttpRequestHelper.executeGET(String.format("%s?username=%s&pass=%s", TOKEN_MANAGEMENT_SCRIPT_DIR, Uri.encode(username), Uri.encode(password)));
		String     result = "-1";
		if (jObj != null) {
			try { result = jObj.getString("res"); } catch (JSONException e) {}
		}
		return result;
	}
	/**
	 * Yields "res" parsed as a long, or -1 when the request fails or "res" is missing or not
	 * numeric.
	 */
	public static long checkToken(String token) {
		long result = -1L;
		JSONObject jObj = HttpRequestHelper.executeGET(String.format("%s?token=%s",TOKEN_MANAGEMENT_SCRIPT_DIR,token));
		if (jObj != null) {
			try { result = Long.valueOf(jObj.getString("res")); } catch (JSONException | NumberFormatException e) {}
		}
		return result;
	}

	/**
	 * With an empty cache, the user's stored credentials are loaded by id to request a token. A
	 * token of the wrong length returns "" and leaves the cache untouched.
	 */
	public static String handleTokenForUser(String id) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String token = pref.getString(TOKEN, "");
		if ((token == null) || (token.equals(""))) {
			UserEntry user = UserModel.getLocalUserFromId(id);
			token = UserModel.getToken(user.username, user.password);
			if (token.length() != 24){ return ""; }
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(TOKEN, token);
			// commit writes synchronously, so the new token is persisted before it is returned.
			editor.commit();
		} else {						// a token is stored in the shared preferences
			// The check result must equal this user's id. Example: the cached token maps to 42 and
			// id is "7", so 42 != 7 and a token for user 7 replaces the cache. A non-numeric id
			// makes Long.valueOf throw.
			if (checkToken(token) != Long.valueOf(id)) { 	// stored token is not of the selected user, or token has expired
				UserEntry user = UserModel.getLocalUserFromId(id);
				token  = UserModel.getToken(user.username, user.password);
				if (token.length() != 24){ return ""; }
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(TOKEN, token);
				editor.commit();
			}
		}
		return token;
	}

	/**
	 * Same caching as the id overload, but the token is requested with the given credentials, so
	 * no local lookup is needed.
	 */
	public static String handleTokenForUser(String username, String password) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String token = pref.getString(TOKEN, "");
		if ((token == null) || (token.equals(""))) {				// no token shared preference is empty
			token = UserModel.getToken(username, password);
			if (token.length() != 24){ return ""; }
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(TOKEN, token);
			editor.commit();
		} else {						// token is present in the shared preferences
			// The cached token is kept whenever checkToken returns a positive value; only -1 or
			// another non-positive result triggers a new request.
			if (checkToken(token) <= 0L) { 	// stored token has expired
				token  = UserModel.getToken(username, password);
				if (token.length() != 24){ return ""; }
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(TOKEN, token);
				editor.commit();
			}
		}
		return token;
	}

	// //////////////////////////
	// REGISTRATION FUNCTIONS //
	//////////////////////////
	public static UserEntry checkRemoteUser(String username, String password) {
		// check remote user account with local credentials
		JSONObject jObj = HttpRequestHelper.executeGET(String.format(USER_AFFILIATION_SCRIPT, Uri.encode(username), Uri.encode(password)));
		// Stays null unless the response holds a "records" array with exactly one element. A null
		// response makes getJSONArray throw, and the catch then also yields null.
		UserEntry ret = null;
		try {
			JSONArray recs = jObj.getJSONArray("records");
			if ((recs != null) && (recs.length() == 1)) {
				ret = (new UserEntry((JSONObject) recs.get(0)));
			}
		} catch (Exception e) {}
		return ret;
	}
	public static UserEntry getRemoteUserFromId(String user_id, String token) {
		// get remote user account with the saved token and local user id
		JSONObject jObj = HttpRequestHelper.executeGET(String.format(USER_BY_ID_SCRIPT, user_id, token));
		// Same single-record rule as checkRemoteUser, but the lookup is by remote id and
		// authorised by the token.
		UserEntry ret = null;
		try {
			JSONArray recs = jObj.getJSONArray("records");
			if ((recs != null) && (recs.length() == 1)) {
				ret = (new UserEntry((JSONObject) recs.get(0)));
			}
		} catch (Exception e) {}
		return ret;
	}

	// //////////////////////////
	// local DB CRUD   FUNCTIONS //
	//////////////////////////
	public static UserEntry getLocalUser(String username, String password) {
		// Requires exactly one matching row; zero rows, several rows, or a null list all give
		// null.
		ArrayList<HashMap<String, String>> list = DBManager.executeQuery(LOCAL_USER_FROM_CREDENTIALS, username, password);
		if ((list != null) && (list.size() == 1)) return new UserEntry(list.get(0));
		return null;
	}
	public static UserEntry getLocalUserFromId(String id) {
		// LIKE with an escaped id and no wildcards matches the exact id text.
		String query = String.format(LOCAL_USER_FROM_ID, sqlEscape(id));
		ArrayList<HashMap<String, String>> list = DBManager.executeQuery(query);
		if ((list != null) && (list.size() == 1)) return new UserEntry(list.get(0));
		return null;
	}

	public static boolean checkIfExists(UserEntry user) {
		// Any number of matching rows counts as existing.
		String query = String.format("SELECT id FROM user WHERE id LIKE '%s'", sqlEscape(user.user_id));
		ArrayList<HashMap<String, String>> list = DBManager.executeQuery(query);
		return (list != null) && (list.size() > 0);
	}

	/**
	 * Upsert keyed on user_id: update when a row with that id exists, otherwise insert.
	 */
	public static void save(UserEntry user) {
		if (checkIfExists(user)) {
			update(user);
		} else {
			insert(user);
		}
	}

	public static void update(UserEntry user) {
		// Null flags are defaulted on the caller's object itself, so the change stays visible
		// after the call.
		if(user.has_uploaded_paper_card == null) {
			user.has_uploaded_paper_card = "0";
		}
		if(user.emails_optin == null) {
			user.emails_optin = "0";
		}
		// Text columns are quoted and escaped, and numeric columns go through sqlNumber, which
		// yields unquoted NULL for missing values. String.format prints a null text value as null
		// inside the quotes. First and last name call replace directly, so a null name throws
		// NullPointerException.
		String query = String.format(
				"UPDATE user SET country_id = %s, role_id = %s, first_name = '%s', " +
						"last_name = '%s', username = '%s', email_address = '%s', " +
						"password = '%s', birth_date = %s, referral_code = '%s', " +
						"created_on = %s, god_user_id = %s, ref_points_earned = %s, " +
						"has_uploaded_paper_card = %s, emails_optin = %s, modified_on = %s WHERE id LIKE '%s'",
				sqlNumber(user.country_id),
				sqlNumber(user.role_id),
				user.first_name.replace("'", "''"),
				user.last_name.replace("'", "''"),
				sqlEscape(user.username),
				sqlEscape(user.email_address),
				sqlEscape(user.password),
				sqlNumber(user.birth_date),
				sqlEscape(user.referral_code),
				sqlNumber(user.created_on),
				sqlNumber(user.god_user_id),
				sqlNumber(user.ref_points_earned),
				sqlNumber(user.has_uploaded_paper_card),
				sqlNumber(user.emails_optin),
				sqlNumber(user.modified_on),
				sqlEscape(user.user_id));
		DBManager.executeQuery(query);
	}

	public static void insert(UserEntry user) {
		if(user.has_uploaded_paper_card == null) {
			user.has_uploaded_paper_card = "0";
		}
		if(user.emails_optin == null) {
			user.emails_optin = "0";
		}
		// Uses the same value conversions as update, with the escaped id as the first value.
		String query = String.format(
				"INSERT INTO user(" +
						"id, " +						// 1  : '%s'
						"country_id, " +				// 2  : %s
						"role_id, " +					// 3  : %s
						"first_name, " +				// 4  : '%s'
						"last_name, " +					// 5  : '%s'
						"username, " +					// 6  : '%s'
						"email_address, " +				// 7  : '%s'
						"password, " +					// 8  : '%s'
						"birth_date, " +				// 9  : %s
						"referral_code, " +				// 10 : '%s'
						"created_on, " +				// 11 : %s
						"god_user_id, " +				// 12 : %s
						"ref_points_earned, " +			// 13 : %s
						"has_uploaded_paper_card, " +	// 14 : %s
						"emails_optin, " +				// 15 : %s
						"modified_on" +					// 16 : %s
						") " +
						"VALUES('%s',%s,%s,'%s','%s','%s','%s','%s',%s,'%s',%s, %s, %s, %s, %s, %s)",
				sqlEscape(user.user_id),
				sqlNumber(user.country_id),
				sqlNumber(user.role_id),
				user.first_name.replace("'", "''"),
				user.last_name.replace("'", "''"),
				sqlEscape(user.username),
				sqlEscape(user.email_address),
				sqlEscape(user.password),
				sqlNumber(user.birth_date),
				sqlEscape(user.referral_code),
				sqlNumber(user.created_on),
				sqlNumber(user.god_user_id),
				sqlNumber(user.ref_points_earned),
				sqlNumber(user.has_uploaded_paper_card),
				sqlNumber(user.emails_optin),
				sqlNumber(user.modified_on));
		DBManager.executeQuery(query);
	}

	// escapes single quotes for use inside an SQL string literal; null stays null
	private static String sqlEscape(String value) {
		// Example: O'Brien becomes O''Brien, which SQL reads back as O'Brien.
		return (value == null) ? null : value.replace("'", "''");
	}

	// renders a value as an SQL numeric literal; anything that is not a plain number becomes NULL
	private static String sqlNumber(Object value) {
		if (value == null) return "NULL";
		String s = value.toString().trim();
		// Examples: "12" stays 12, " 7 " is trimmed to 7, "-3.5" stays -3.5, while "1e5", "" and
		// "abc" all become NULL.
		return s.matches("-?\\d+(\\.\\d+)?") ? s : "NULL";
	}

	// //////////////////////////////////////////
	// USED POST REGISTRATION FLOW - FUNCTIONS //
	////////////////////////////////////////////
	public static String syncNewUser(UserEntry user, String appCountryCode) {

		// used to update all records in pet and user table
		String localUserId = user.user_id;

		// get a new unique referral_code
		user.referral_code = askForUniqueRefCode();

		// set the modified_on to current time in milliseconds
		String modified_on = String.valueOf(System.currentTimeMillis());
		// Wall-clock milliseconds stored as text, later rendered through sqlNumber.
		user.modified_on = modified_on;

		// update JSON with params for POST
		JSONObject userObj = user.getJSON();
		// The local id is removed before posting, because the server assigns its own id and
		// returns it as the POST response body.
		userObj.remove("id");
		try {
			userObj.put("app_country_code_id", appCountryCode);

			// sync this user with the remote users db
			String     remote_user_id = HttpRequestHelper.executePOST(REGISTER_USER_SCRIPT_DIR, userObj);

			// save this newly synced user locally
			if (Long.valueOf(remote_user_id) > 0L) {
				// The user is saved while its row still carries the local id. Pet and loyalty_card
				// rows are then moved to the remote id, and the user row's own id is changed last.
				// A null or non-numeric response makes Long.valueOf throw, the catch swallows it,
				// and the method returns null.
				save(user);		// oldID
				DBManager.executeQuery(String.format("UPDATE pet SET user_id = '%s' WHERE user_id LIKE '%s'", sqlEscape(remote_user_id), sqlEscape(localUserId)));
				DBManager.executeQuery(String.format("UPDATE loyalty_card SET user_id = '%s' WHERE user_id LIKE '%s'", sqlEscape(remote_user_id), sqlEscape(localUserId)));
				DBManager.executeQuery(String.format("UPDATE user SET id = '%s' WHERE id LIKE '%s'", sqlEscape(remote_user_id), sqlEscape(localUserId)));
			}
			// A non-positive server id is returned as is, with no local rows changed.
			return remote_user_id;
		} catch (Exception e) {}
		return null;
	}

	public static String askForUniqueRefCode() {
		// Up to 10 GET requests, stopping at the first non-empty "res". If every attempt fails,
		// the result is "", and syncNewUser stores that as the referral code.
		int attempt = 10;
		String uniqueRefCode = "";
		while (attempt > 0) {
			JSONObject newRefCodeObj = HttpRequestHelper.executeGET(String.format(NEW_REF_CODE, REGISTER_USER_SCRIPT_DIR));
			try {
				uniqueRefCode = newRefCodeObj.getString("res");
				if ((uniqueRefCode != null) && (!uniqueRefCode.equals(""))) break;
			} catch (Exception e) {}
			attempt--;
		}
		return uniqueRefCode;
	}

	public static boolean updateRemote(UserEntry user, String token) {
		String res = HttpRequestHelper.executePOST(String.format(SAVE_USER_SCRIPT_DIR, token), user.getJSON());
		// Success only when the response body is exactly "1".
		return (res != null) && (res.equals("1"));
	}
	public static void removeUserFromDB(String username, Context ctx) {
		// SQL COLLATE NOCASE matches the username without regard to letter case. The saved login
		// preferences and the cached token are then blanked.
		DBManager.executeQuery("DELETE FROM user WHERE username = ? COLLATE NOCASE", username);                            // delete the local user entries
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putString(USERNAME, "");
		editor.putString(PASSWORD, "");
		editor.putBoolean(REMEMBER_ME, false);
		editor.putString(TOKEN, "");
		editor.commit();
	}
	public static void deleteUserFromRemote(Context ctx, String username, String password, int accountType, String user_id) {
		// perform POST
		JSONObject postDataJSON = new JSONObject();
		// -6 is kept only when building the JSON body throws.
		int        statusCode    = -6;
		try {
			postDataJSON.put("username"    , username);
			postDataJSON.put("password"    , password);
			postDataJSON.put("account_type", accountType);
			postDataJSON.put("user_id"     , user_id);
			String res = HttpRequestHelper.executePOST(DELETE_USER_SCRIPT_DIR, postDataJSON);
			// Server replies are shifted down by one so that -1 can mean no response: null gives
			// -1, "1" gives 1, "-1" gives -2, "-2" gives -3, "-3" gives -4, and anything else
			// gives -5.
			statusCode = (res == null)?-1 : (res.equals("1"))?1 : (res.equals("-1"))?-2 : (res.equals("-2"))?-3 : (res.equals("-3"))?-4 : -5;
		} catch (JSONException e) {}

		// send a broadcast with the return status
		Intent i = new Intent();
		i.setAction("DELETE_ACCOUNT_RESULT");
		i.putExtra("RESULT", statusCode);
		// The broadcast is sent on every path, so receivers listening for DELETE_ACCOUNT_RESULT
		// always get an int under the "RESULT" extra.
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
	}
}
