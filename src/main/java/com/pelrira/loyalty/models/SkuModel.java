/*
 * Keeps SKU rows in the local sku table, passing every value as a query parameter. save updates
 * the row when its id exists and inserts it otherwise. getSkus lists the ids and then loads each
 * SKU again through getFromId.
 */
package com.pelrira.loyalty.models;

import com.pelrira.loyalty.classes.Sku;
import com.pelrira.loyalty.miscellaneous.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SkuModel {

    public static boolean checkIfExists(Sku sku){
        // A null result counts as absent, so save inserts.
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery("SELECT id FROM sku WHERE id = ?",sku.sku_id);
        return response!=null && response.size()>0;
    }

    public static void save(Sku sku){
        if(checkIfExists(sku)){
            update(sku);
        }
        else{
            insert(sku);
        }
    }

    public static void update(Sku sku){
        String query = "UPDATE sku SET sku_app_code = ?, pelrira_sku = ?, modified_on = ? WHERE id = ?";

        DBManager.executeQuery(query
                ,sku.sku_app_code
                ,sku.pelrira_sku
                ,sku.modified_on
                ,sku.sku_id
        );
    }

    public static void insert(Sku sku){
        String query = "INSERT INTO sku(id, sku_app_code, pelrira_sku, modified_on) VALUES(?,?,?,?)";

        DBManager.executeQuery(query
                ,sku.sku_id
                ,sku.sku_app_code
                ,sku.pelrira_sku
                ,sku.modified_on
        );
    }

    public static Sku getFromId(String skuId){
        String query = "SELECT * FROM sku WHERE id = ?";
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery(query,skuId);

        // Returns null when no row matches, and also when more than one does.
        if(response!=null && response.size()==1){
            return new Sku(response.get(0));
        }
        return null;
    }

    public static ArrayList<Sku> getSkus(){
        // The ids come back in ascending order.
        String query = "SELECT * FROM sku ORDER BY id ASC";
        ArrayList<HashMap<String,String>> response = DBManager.executeQuery(query);

        ArrayList<Sku> skus = new ArrayList<>();
        for (HashMap<String,String> row : response)
        {
            // Each row is loaded again by id, so one extra query runs per SKU. An entry is null
            // when that lookup does not find exactly one row.
            skus.add(getFromId(row.get("id")));
        }

        return skus;
    }
}
