/*
 * Stores scanned QR codes in the local scan table, syncs them with the remote records API and
 * checks each code against the remote codes list. checkScansForUser works on a background thread
 * through the user's scans that are still pending (check_result 0 or 2). A code that is unused on
 * the server is marked used, and the scan is upgraded to 1 or 3. A code that is already used, or
 * unknown, has its local scan deleted. askForUpdate loads the scans for a card's product range on
 * a thread and hands them over through a local broadcast. checkSpecificScanValidity blocks the
 * caller while a worker thread checks a single scan.
 */
package com.pelrira.loyalty.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.Scan;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.miscellaneous.HttpRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanModel {

    /**
     * Scans of one card, oldest first.
     */
    public static ArrayList<Scan> getScansForCard(String loyaltyCardId){
        ArrayList<Scan> scans = new ArrayList<>();

        ArrayList<HashMap<String,String>> results = DBManager.executeQuery(String.format("SELECT * FROM scan WHERE loyalty_card_id LIKE '%s' ORDER BY scanned_on ASC",loyaltyCardId));

        for(HashMap<String,String> row : results){
            scans.add(new Scan(row));
        }

        return scans;
    }

    public static boolean checkIfQrCodeAlreadyScanned(String qrCode){
        String query = "SELECT id FROM scan WHERE qr_code = ?";

        // Parameterised lookup. A null qrCode becomes the text "null" through String.valueOf, so
        // it is searched for literally.
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery(query,String.valueOf(qrCode));

        return response!=null && response.size()>0;
    }

    public static boolean checkIfExists(Scan scan){
        // A null query result counts as absent, so save inserts.
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery(String.format("SELECT id FROM scan WHERE id LIKE '%s'",scan.scan_id));
        return response!=null && response.size()>0;
    }

    public static void save(Scan scan){
        if(checkIfExists(scan)){
            update(scan);
        }
        else{
            insert(scan);
        }
    }

    public static void update(Scan scan){
        // clinic_id, product_id, scanned_on, check_result and modified_on are unquoted numeric
        // literals. A null qr_code stays null and is then printed inside the quotes as the text
        // null.
        String query = String.format("UPDATE scan SET clinic_id = %s, product_id = %s, loyalty_card_id = '%s', qr_code = '%s', scanned_on = %s, check_result = %s, modified_on = %s WHERE id LIKE '%s'"
                ,scan.clinic_id
                ,scan.product_id
                ,scan.loyalty_card_id
                ,scan.qr_code == null ? null : scan.qr_code.replace("'","''")
                ,scan.scanned_on
                ,scan.check_result
                ,scan.modified_on
                ,scan.scan_id
        );

        DBManager.executeQuery(query);
    }

    public static void insert(Scan scan){
        String query = String.format("INSERT INTO scan(id, clinic_id, product_id, loyalty_card_id, qr_code, scanned_on, check_result, modified_on) VALUES('%s',%s,%s,'%s','%s',%s,%s,%s)"
                ,scan.scan_id
                ,scan.clinic_id
                ,scan.product_id
                ,scan.loyalty_card_id
                ,scan.qr_code == null ? null : scan.qr_code.replace("'","''")
                ,scan.scanned_on
                ,scan.check_result
                ,scan.modified_on
        );

        DBManager.executeQuery(query);
    }

    public static boolean updateRemote(Scan scan,String token){
        String url = String.format("%s/scan/%s?token=%s", "https://api.example/app_api.php/records",scan.scan_id,token);
        // true only when the server replies exactly "1".
        String response = HttpRequestHelper.executePUT(url,scan.getJSON());
        return response!=null && response.equals("1");
    }

    public static String insertRemote(Scan scan,String token){

        String url = String.format("%s/scan?token=%s", "https://api.example/app_api.php/records",token);

        // The caller's object is stamped with the send time before serialising.
        scan.modified_on = String.valueOf(System.currentTimeMillis());

        JSONObject toSend = scan.getJSON();
        toSend.remove("id");

        String response = HttpRequestHelper.executePOST(url,toSend);

        // Unlike the reminder models, the local id is not rewritten here, so the caller must act
        // on the returned id, or on "0" for failure.
        try{
            // Throws if the server did not answer with a numeric id
            Long.valueOf(response);
            return response;
        }
        catch (Exception ex){
            return "0";
        }
    }

    /**
     * A non-static inner class, so it can call the instance method getScansForProductRangeId. It
     * can only be created from a ScanModel instance, as askForUpdate does.
     */
    private class ScansThread extends Thread
    {
        private Context context;
        private LoyaltyCard loyaltyCard;

        public ScansThread(Context context,LoyaltyCard card){
            loyaltyCard = card;
            this.context = context;
        }

        @Override
        public void run()
        {
            ArrayList<Scan> scans = getScansForProductRangeId(loyaltyCard.product_range_id, loyaltyCard.user_id);

            // Receivers listen for the action "ScanDataReady"; className tells them which type the
            // "data" list holds.
            Intent intent = new Intent ("ScanDataReady");
            intent.putExtra("data",scans);
            intent.putExtra("className",Scan.class.getName());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Returns scans from every card of the user in that product range, newest first. The range and
     * user filters sit in the JOIN condition.
     */
    public ArrayList<Scan> getScansForProductRangeId(String productRangeId,String userId){
        String query = String.format("SELECT scan.* FROM scan" +
                " INNER JOIN loyalty_card ON loyalty_card.id = scan.loyalty_card_id AND loyalty_card.product_range_id LIKE '%s' AND loyalty_card.user_id LIKE '%s' ORDER BY scanned_on DESC",productRangeId,userId);
        ArrayList<Scan> scans = new ArrayList<>();
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery(query);
        for(HashMap<String,String> row : response){
            scans.add(new Scan(row));
        }
        return scans;
    }

    /**
     * Returns at once; the scans arrive later through the ScanDataReady broadcast.
     */
    public void askForUpdate(Context context,LoyaltyCard card){
        ScansThread thread = new ScansThread(context,card);
        thread.start();
    }

    public static void checkScansForUser(UserEntry user){
        new Thread(){
            @Override
            public void run(){
                // Only scans with check_result 0 or 2 are pending. A successful remote marking
                // moves 0 to 1 and 2 to 3.
                String query = String.format("SELECT scan.* FROM scan" +
                        " INNER JOIN loyalty_card ON loyalty_card.id = scan.loyalty_card_id AND loyalty_card.user_id LIKE '%s' AND (check_result = 0 OR check_result = 2)",user.user_id);
                ArrayList<HashMap<String,String>> rows = DBManager.executeQuery(query);
                for(HashMap<String,String> row : rows){
                    Scan scan = new Scan(row);

                    // A token is fetched again for each pending scan.
                    String token = UserModel.handleTokenForUser(user.user_id);

                    // Uri.encode escapes the code so it can sit inside the filter parameter.
                    String url = String.format("%s/codes?transform=1&filter=qr_code,eq,%s&token=%s", "https://api.example/app_api.php/records",Uri.encode(scan.qr_code),token);

                    JSONObject result = HttpRequestHelper.executeGET(url);
                    try {
                        // A missing records key throws JSONException and a null result throws
                        // NullPointerException; both reach the catch, which stops the loop.
                        JSONArray records = result.getJSONArray("records");
                        if(records!=null && records.length()>0){
                            for( int i=0; i < records.length(); i++ ) {
                                JSONObject record = (JSONObject) records.get(i);
                                // Only records whose qr_code matches exactly are handled, and each
                                // one found is processed.
                                if(((String)record.get("qr_code")).equals(scan.qr_code)){
                                    if(Integer.valueOf(String.valueOf(record.get("used")))==0){
                                        //Mark the code as used on the server
                                        record.put("used","1");

                                        // The whole record, with used now "1", is PUT back to that
                                        // code's own path.
                                        url = String.format("%s/codes/%s?token=%s", "https://api.example/app_api.php/records",record.get("id"),token);

                                        String responseFromServer = HttpRequestHelper.executePUT(url,record);
                                        // A non-numeric reply throws and stops the loop through
                                        // the catch. Any other reply than 1 returns, which ends
                                        // the thread without checking the remaining scans.
                                        if(responseFromServer!=null && Integer.valueOf(responseFromServer)==1){
                                            // The old value is kept so the referral step below
                                            // fires only on a 0 to 1 change.
                                            int oldResult = Integer.valueOf(scan.check_result);
                                            if(Integer.valueOf(scan.check_result)==0){
                                                scan.check_result = "1";

                                            }
                                            else if(Integer.valueOf(scan.check_result)==2){
                                                scan.check_result = "3";
                                            }
                                            scan.modified_on = ""+System.currentTimeMillis();
                                            ScanModel.save(scan);
                                            // An id containing "TEMP" is not on the server yet, so
                                            // only the local row is saved.
                                            if(!scan.scan_id.contains("TEMP")){
                                                ScanModel.updateRemote(scan,token);
                                            }
                                            // Referral points are queued once per user. For
                                            // example, god_user_id "15" inserts a row for 15 with
                                            // the country's first-purchase points and then stores
                                            // "-15". Later, Long.valueOf("-15") > 0 is false and
                                            // no more points are queued.
                                            if(Long.valueOf(user.god_user_id)>0 && oldResult==0){
                                                int nbPointsToSend = Integer.valueOf(CountryModel.getFromId(user.country_id).free_Loyalty_points_at_first_purchase);

                                                DBManager.executeQuery(String.format(Locale.ROOT, "INSERT INTO ref_points_to_send(god_user_id, nb_of_points) VALUES(%s,%d)",user.god_user_id,nbPointsToSend));

                                                // A negative referrer id marks the referral points as already granted
                                                user.god_user_id = String.valueOf(Long.valueOf(user.god_user_id) * -1);
                                                user.modified_on = String.valueOf(System.currentTimeMillis());
                                                UserModel.save(user);
                                            }
                                        }
                                        else{
                                            return;
                                        }
                                    }
                                    else{

                                        //This result has previously been used.
                                        String deleteQuery = String.format("DELETE FROM scan WHERE id LIKE '%s'",scan.scan_id);
                                        // The code was already used, so the local scan is dropped
                                        // and its current data is sent to the server.
                                        DBManager.executeQuery(deleteQuery);

                                        url = String.format("%s/scan/%s?token=%s", "https://api.example/app_api.php/records",scan.scan_id,token);
                                        String responseFromServer = HttpRequestHelper.executePUT(url,scan.getJSON());
                                        if(responseFromServer!=null && Integer.valueOf(responseFromServer)==1){

                                        }
                                        else{
                                            // A reply other than 1 ends the whole thread.
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        else{
                            //This qr_code doesn't exist
                            String deleteQuery = String.format("DELETE FROM scan WHERE id LIKE '%s'",scan.scan_id);
                            // No server record has this code, so it is handled as a used code: the
                            // local row is deleted and the scan data is sent to the server.
                            DBManager.executeQuery(deleteQuery);

                            url = String.format("%s/scan/%s?token=%s", "https://api.example/app_api.php/records",scan.scan_id,token);
                            String responseFromServer = HttpRequestHelper.executePUT(url,scan.getJSON());
                            if(responseFromServer!=null && Integer.valueOf(responseFromServer)==1){

                            }
                            else{
                                return;
                            }
                        }

                    } catch (Exception ignored ){
                        // Any failure stops the loop, and the scans left over stay pending until
                        // the next call.
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * Blocks the caller until the network check ends and returns 1 for an unused code, -1 for a
     * used or unknown code, and 0 for an error or an interruption. The scan must exist locally,
     * because rows.get(0) on an empty result throws.
     */
    public static int checkSpecificScanValidity(String scanId, String token) {

        String query = String.format("SELECT scan.* FROM scan" +
                " WHERE scan.id LIKE '%s'",scanId);
        ArrayList<HashMap<String,String>> rows = DBManager.executeQuery(query);
        HashMap<String,String> row = rows.get(0);
        Scan scan = new Scan(row);

        CheckScanThread thread = new CheckScanThread(scan,token);

        try{
            thread.start();
            // join makes the worker's write to checkResult visible to this thread before it is
            // read.
            thread.join();
        }
        catch (InterruptedException ex){
            return 0;
        }

        return thread.checkResult;
    }

    private static class CheckScanThread extends Thread {
        private Scan scan;
        private String token;
        public int checkResult; //0 = error, 1 = ok, -1 = nok

        public CheckScanThread(Scan scan, String token){
            this.scan = scan;
            this.token = token;
        }

        @Override
        public void run(){
            try {
                String url = String.format("%s/codes?transform=1&filter=qr_code,eq,%s&token=%s", "https://api.example/app_api.php/records",Uri.encode(scan.qr_code),token);

                JSONObject result = HttpRequestHelper.executeGET(url);

                // getJSONArray throws when the key is missing, which leaves 0 through the catch.
                JSONArray records = result.getJSONArray("records");
                if(records!=null && records.length()>0){
                    // If several records match, the last one decides the result.
                    for( int i=0; i < records.length(); i++ ) {
                        JSONObject record = (JSONObject) records.get(i);
                        if(((String)record.get("qr_code")).equals(scan.qr_code)){
                            if(Integer.valueOf(String.valueOf(record.get("used")))==0){
                                checkResult = 1;
                            }
                            else{
                                checkResult = -1;
                            }
                        }
                    }
                }
                else{
                    // No record for the code counts as not valid.
                    checkResult = -1;
                }

            } catch (Exception ignored ) {
                // An int field already starts at 0; this also resets any value set before a
                // failure in the loop.
                checkResult = 0;
            }
        }
    }
}
