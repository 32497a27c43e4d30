/*
 * Persists product ranges in the local product_range table via DBManager and reads them back. save
 * decides between UPDATE and INSERT by querying the id first. getFromId builds a ProductRange only
 * from a single matching row, and getProductRanges loads every id and then each range through
 * getFromId. name and bitmap_name are escaped quoted text, while points_for_gift,
 * ref_points_enabled, ref_points_per_loyalty_point and modified_on go in unquoted.
 */
package com.pelrira.loyalty.models;

import com.pelrira.loyalty.classes.ProductRange;
import com.pelrira.loyalty.miscellaneous.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductRangeModel {

    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    public static boolean checkIfExists(ProductRange range) {

        String query = String.format("SELECT id FROM product_range WHERE id = %s", range.product_range_id);
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        // Any row means the range exists; a null or empty result counts as absent, so save
        // inserts.
        if (rows != null && rows.size() > 0)
            return true;
        else
            return false;
    }

    public static void save(ProductRange range) {

        if (checkIfExists(range))
            update(range);
        else
            insert(range);
    }

    public static void update(ProductRange range) {

        // Only name and bitmap_name are quoted; the points settings and the ids must already be
        // numeric text.
        String query = String.format("UPDATE product_range SET country_id = %s, name = '%s', bitmap_name = '%s', points_for_gift = %s, ref_points_enabled = %s, ref_points_per_loyalty_point = %s, modified_on = %s WHERE id = %s",
                                        range.country_id, escapeLiteral(range.name), escapeLiteral(range.bitmap_name), range.points_for_gift, range.ref_points_enabled, range.ref_points_per_loyalty_point, range.modified_on, range.product_range_id);
        DBManager.executeQuery(query);
    }

    public static void insert(ProductRange range) {

        // The id is supplied from product_range_id, not generated by the database.
        String query = String.format("INSERT INTO product_range(id, country_id, name, bitmap_name, points_for_gift, ref_points_enabled, ref_points_per_loyalty_point, modified_on) VALUES(%s,%s,'%s','%s',%s,%s,%s,%s)",
                                            range.product_range_id, range.country_id, escapeLiteral(range.name), escapeLiteral(range.bitmap_name), range.points_for_gift, range.ref_points_enabled, range.ref_points_per_loyalty_point, range.modified_on);
        DBManager.executeQuery(query);
    }

    public static ProductRange getFromId(String product_range_id) {

        // The id is compared unquoted as a number.
        String query = String.format("SELECT * FROM product_range WHERE id = %s", product_range_id);
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        // Exactly one row is required; zero rows, several rows or a null result give null.
        if (rows != null && rows.size() == 1)
            return new ProductRange(rows.get(0));
        else
            return null;
    }

    public static ArrayList<ProductRange> getProductRanges() {

        // There is no ORDER BY, so the list follows whatever order the database returns.
        String query = "SELECT id FROM product_range";
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        ArrayList<ProductRange> productRanges = new ArrayList<>();
        for(HashMap<String, String> map : rows)
        {
            // Each id is loaded with its own query; ranges that fail to load are left out.
            ProductRange pr = getFromId(map.get("id"));
            if (pr != null)
                productRanges.add(pr);
        }
        return productRanges;
    }
}
