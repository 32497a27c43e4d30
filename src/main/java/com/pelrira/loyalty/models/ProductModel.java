/*
 * Looks up and saves products in the local product table via DBManager. A scanned QR code is
 * matched by its first three characters against sku.sku_app_code, joining product to its sku and
 * product_range. save chooses UPDATE or INSERT after an id lookup, and the list methods fetch ids
 * first and then load each product through getFromId, dropping any that fail to load.
 */
package com.pelrira.loyalty.models;

import com.pelrira.loyalty.classes.Product;
import com.pelrira.loyalty.miscellaneous.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductModel {

    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    public static Product getProductFromQrCode(String qrCode)
    {
        // the scanned code is escaped so that quotes cannot break out of the SQL literal
        String query = String.format("SELECT product.* FROM product INNER JOIN product_range ON product_range.id = product.product_range_id INNER JOIN sku ON sku.id = product.sku_id AND sku.sku_app_code LIKE '%s'", qrCode.substring(0,3).replace("'", "''"));
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        // Exactly one product must match; several products sharing the SKU code give null.
        if (rows != null && rows.size() == 1)
            return new Product(rows.get(0));
        else
            return null;
    }

    public static boolean checkIfExists(Product product) {

        // product_id is placed unquoted, so it is compared as a number.
        String query = String.format("SELECT id FROM product WHERE id = %s", product.product_id);
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);
        if (rows != null && rows.size() > 0)
            return true;
        else
            return false;
    }

    public static void save(Product product) {

        if (checkIfExists(product))
            update(product);
        else
            insert(product);
    }

    public static void update(Product product) {

        // Only name is quoted and escaped; all other values are written as SQL numbers.
        String query = String.format("UPDATE product SET sku_id = %s, product_range_id = %s, name = '%s', points = %s, unit_per_day = %s, unit_per_pack = %s, modified_on = %s WHERE id = %s",
                                        product.sku_id, product.product_range_id, escapeLiteral(product.name), product.points, product.unit_per_day, product.unit_per_pack, product.modified_on, product.product_id);
        DBManager.executeQuery(query);
    }

    public static void insert(Product product) {

        // The INSERT lists unit_per_pack before unit_per_day, and the arguments follow that order.
        String query = String.format("INSERT INTO product(id, sku_id, product_range_id, name, points,unit_per_pack, unit_per_day, modified_on) VALUES(%s,%s,%s,'%s',%s,%s,%s,%s)",
                                            product.product_id, product.sku_id, product.product_range_id, escapeLiteral(product.name), product.points, product.unit_per_pack, product.unit_per_day, product.modified_on);
        DBManager.executeQuery(query);
    }

    public static Product getFromId(String id) {

        String query = String.format("SELECT * FROM product WHERE id = %s", id);
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        // Zero rows, several rows or a null result all give null.
        if (rows != null && rows.size() == 1)
            return new Product(rows.get(0));
        else
            return null;
    }

    public static ArrayList<Product> getProducts() {

        // Ids are read in ascending order, and the result keeps that order.
        String query = "SELECT id FROM product ORDER BY id ASC";
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        ArrayList<Product> products = new ArrayList<>();
        for(HashMap<String, String> map : rows)
        {
            // Each product costs one more query; a row that getFromId cannot load is skipped
            // rather than added as null.
            Product p = getFromId(map.get("id"));
            if (p != null)
                products.add(p);
        }
        return products;
    }

    public static ArrayList<Product> getProductsForRange(String range_id) {

        // range_id is unquoted and there is no ORDER BY, so products come back in the database's
        // own order.
        String query = String.format("SELECT id FROM product WHERE product_range_id = %s", range_id);
        ArrayList<HashMap<String, String>> rows = DBManager.executeQuery(query);

        ArrayList<Product> products = new ArrayList<>();
        for(HashMap<String, String> map : rows)
        {
            Product p = getFromId(map.get("id"));
            if (p != null)
                products.add(p);
        }
        return products;
    }
}
