/*
 * Keeps loyalty cards in the local loyalty_card table and mirrors them to a remote records API
 * over HTTP. Card ids are text, matched with LIKE inside quoted literals, so a locally created id
 * can later be replaced by the numeric id the server returns: insertRemote posts the card and
 * yields that id, and updateLoyaltyCard can then rewrite the scan rows and the card row to it. A
 * card's points come from counting its scan rows. askForUpdate runs getUnfinishedCards on a
 * background thread and delivers the list through a local broadcast.
 */
package com.pelrira.loyalty.models;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.miscellaneous.HttpRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LoyaltyCardModel {

    public LoyaltyCardModel() {

    }

    /**
     * Doubles single quotes for quoted literals; used for text ids as well as free text.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private static boolean checkIfExists(LoyaltyCard card) {

        // LIKE treats % and _ in the id as wildcards, so an id containing them can match other
        // rows.
        String query = String.format("SELECT id FROM loyalty_card WHERE id LIKE '%s'", escapeLiteral(card.loyalty_card_id));
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);
        if (rows != null && rows.size() > 0)
            return true;
        else
            return false;
    }

    public static void save(LoyaltyCard card) {

        if (checkIfExists(card))
            update(card);
        else
            insert(card);
    }

    public static void update(LoyaltyCard card) {

        // created_on, completed_on and modified_on are unquoted numbers; a completed_on of 0 is
        // what the unfinished-card queries below select on.
        String query = String.format("UPDATE loyalty_card SET user_id = '%s', product_range_id = %s, current_points = %s,  created_on = %s, completed_on = %s, modified_on = %s WHERE id LIKE '%s'",
                    escapeLiteral(card.user_id), card.product_range_id, card.current_points, card.created_on, card.completed_on, card.modified_on, escapeLiteral(card.loyalty_card_id));
        DBManager.executeQuery(query);
    }

    public static void insert(LoyaltyCard card) {

        // id and user_id go in as quoted text and the remaining columns as unquoted numbers.
        String query = String.format("INSERT INTO loyalty_card(id, user_id, product_range_id, current_points, created_on, completed_on, modified_on) VALUES('%s','%s',%s,%s,%s,%s,%s)",
                escapeLiteral(card.loyalty_card_id), escapeLiteral(card.user_id), card.product_range_id, card.current_points, card.created_on, card.completed_on, card.modified_on);
        DBManager.executeQuery(query);
    }

    public static boolean updateRemote(LoyaltyCard card, String token) {

        // The card's current id selects the remote record in the path, and the token travels as a
        // query parameter.
        String endPoint = String.format("%s/loyalty_card/%s?token=%s", "https://loyalty.example/api.php/records", card.loyalty_card_id, token);
        String response = HttpRequestHelper.executePUT(endPoint, card.getJSON());
        // Only a response body of exactly "1" counts as success; null or any other text returns
        // false.
        if (response != null && response.equals("1"))
            return true;
        else
            return false;
    }

    public static String insertRemote(LoyaltyCard card, String token) {

        String endPoint = String.format("%s/loyalty_card?token=%s", "https://loyalty.example/api.php/records", token);

        /////////////////////// I SET A TEMPORARY MODIFIED ON BEFORE SENDING IT TO THE REMOTE SERVER
        long currentTime = System.currentTimeMillis();
        // modified_on is overwritten on the passed card itself, so the caller's object keeps this
        // millisecond timestamp whether or not the request succeeds.
        card.modified_on = String.valueOf(currentTime);
        JSONObject jsonCard = card.getJSON();
        // The local id is dropped from the payload, leaving the server to assign the record's id.
        jsonCard.remove("id");

        String response = HttpRequestHelper.executePOST(endPoint, jsonCard);
        try
        {
            // the response must be the numeric id of the new record
            Long.valueOf(response);
            // A body such as "57" is returned unchanged; a null or non-numeric body makes
            // Long.valueOf throw, and "0" is returned instead.
            return response;
        }
        catch (Exception e)
        {
            return "0";
        }
    }

    /**
     * Every card of the user, finished or not, in the order the database returns them.
     */
    public static ArrayList<LoyaltyCard> getLoyaltyCardsForUser(String userId) {

        String query = String.format("SELECT * FROM loyalty_card WHERE user_id LIKE '%s'", escapeLiteral(userId));
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        ArrayList<LoyaltyCard> cards = new ArrayList<>();
        for(HashMap<String, String> map : rows)
            cards.add(new LoyaltyCard(map));
        return cards;
    }

    public static ArrayList<LoyaltyCard> getUnfinishedCards(String userId) {

        // Only unfinished cards (completed_on = 0); GROUP BY product_range_id yields one row per
        // range, and the groups are ordered by created_on, oldest first.
        String query = String.format("SELECT * FROM loyalty_card WHERE user_id LIKE '%s' AND completed_on = 0 GROUP BY product_range_id ORDER BY created_on ASC ", escapeLiteral(userId));
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        ArrayList<LoyaltyCard> cards = new ArrayList<>();
        for(HashMap<String, String> map : rows)
            cards.add(new LoyaltyCard(map));
        return cards;
    }

    public static LoyaltyCard getCurrentCardForUser(String userId, String productRangeId) {

        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(String.format("SELECT * FROM loyalty_card WHERE user_id LIKE '%s' AND completed_on = 0 AND product_range_id = %s", escapeLiteral(userId), productRangeId));
        // A card is returned only when exactly one unfinished card exists for that user and range;
        // none or two or more give null.
        if (rows != null && rows.size() == 1) {
            return new LoyaltyCard(rows.get(0));
        }
        return null;
    }

    public static int getPointsOnLoyaltyCard(String loyaltyCardId) {

        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(String.format("SELECT * FROM scan WHERE loyalty_card_id LIKE '%s'", escapeLiteral(loyaltyCardId)));
        // Points equal the number of scan rows linked to the card, e.g. three scans give 3; no
        // points column is read.
        return rows.size();
    }

    public static void updateLoyaltyCard(String currentId, String remoteId) {

        // Scan rows that reference the old card id move to the new id together with the card row,
        // keeping the link that getPointsOnLoyaltyCard counts.
        DBManager.executeQuery(String.format("UPDATE scan SET loyalty_card_id = '%s' WHERE loyalty_card_id LIKE '%s'", escapeLiteral(remoteId), escapeLiteral(currentId)));
        DBManager.executeQuery(String.format("UPDATE loyalty_card SET id = '%s' WHERE id LIKE '%s'", escapeLiteral(remoteId), escapeLiteral(currentId)));
    }

    ///////////////////// METHODS FOR THREAD USAGE /////////////////////

    public void askForUpdate(Context context, UserEntry user) {

        // Each call starts a new thread; the result arrives later through the
        // "LoyaltyCardDataReady" broadcast, not as a return value.
        AllLoyaltyCardsThread thread = new AllLoyaltyCardsThread(context, user);
        thread.start();
    }

    private class AllLoyaltyCardsThread extends Thread {

        private UserEntry user;
        private Context context;

        public AllLoyaltyCardsThread(Context context, UserEntry user) {

            this.user = user;
            this.context = context;
        }

        @Override
        public void run() {

            // The database query runs on this worker thread rather than on the caller's.
            ArrayList<LoyaltyCard> cards = LoyaltyCardModel.getUnfinishedCards(user.user_id);

            Intent intent = new Intent("LoyaltyCardDataReady");
            intent.putExtra("data", cards);
            // The class name travels alongside the list and identifies the element type of the
            // data extra.
            intent.putExtra("className", LoyaltyCard.class.getName());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
