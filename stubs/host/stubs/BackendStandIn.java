package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, which cannot be had here.
 *
 * One HTTPS server on 127.0.0.1:443 answers for every host the app names (stubs/hosts maps them to
 * 127.0.0.1, stubs/backend.p12 holds the certificate that res/raw/prod trusts). It serves the
 * records API on every path containing "/records/" and the scripts token_management.php,
 * register.php, removeUser.php and resetPassword.php, keeping its tables in memory, seeded from
 * stubs/backend-seed.json. Row values are served as strings, except codes.used (a JSON integer).
 *
 * The state lives in the system properties, so every class loader that loads this class (each
 * Robolectric sandbox, plain JUnit) shares one server and one set of tables.
 */
public final class BackendStandIn {

    /** Password of stubs/backend.p12, for the store and the key. */
    public static final String KEY_STORE_PASSWORD = "standin";

    /** Columns per table; ":s" marks text (default ""), ":i" a JSON integer, any other defaults to "0". */
    private static final String[] SCHEMA = {
        "role",               "id name:s",
        "user",               "id role_id country_id referral_code:s birth_date username:s password:s email_address:s"
                              + " first_name:s last_name:s created_on god_user_id ref_points_earned has_uploaded_paper_card"
                              + " emails_optin modified_on app_country_code_id language_bug_fixed",
        "pet",                "id user_id type breed:s name:s gender birth_date weight neutered removed created_on modified_on",
        "reminder",           "id user_id time repeat_type repeat_interval label:s note:s enabled removed by_user_id modified_on",
        "reminder_for_pet",   "id reminder_id pet_id active modified_on",
        "loyalty_card",       "id user_id product_range_id current_points created_on completed_on modified_on",
        "scan",               "id clinic_id product_id loyalty_card_id qr_code:s scanned_on check_result modified_on",
        "codes",              "id qr_code:s used:i",
        "country",            "id name:s free_Loyalty_points_at_first_purchase modified_on",
        "app_country_code",   "id country_id app_code:s displayed_name:s modified_on",
        "product_range",      "id country_id name:s bitmap_name:s points_for_gift ref_points_enabled ref_points_per_loyalty_point modified_on",
        "product",            "id sku_id product_range_id name:s points unit_per_pack unit_per_day modified_on",
        "sku",                "id sku_app_code:s pelrira_sku:s modified_on",
        "clinic",             "id country_id wholesaler_id qr_code:s account_number:s name:s email_address:s address:s zip_code:s town:s modified_on",
        "user_facebook_link", "id system_user_id facebook_user_id:s",
        "user_google_link",   "id system_user_id google_user_id:s",
    };
    private static final Map<String, List<String>> COLUMNS = new LinkedHashMap<>();
    static {
        for (int i = 0; i < SCHEMA.length; i += 2) COLUMNS.put(SCHEMA[i], Arrays.asList(SCHEMA[i + 1].split(" ")));
    }

    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String REFERRAL_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String HEX = "0123456789abcdefABCDEF";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Shared state, also the lock: one TreeMap of rows per table, "next" ids, "tokens" (token to user id), "server". */
    private static final Map<String, Object> STATE = shared();

    @SuppressWarnings("unchecked")
    private static Map<String, Object> shared() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("stubs.BackendStandIn.state", k -> new HashMap<String, Object>());
    }

    private BackendStandIn() {}

    // ---------------------------------------------------------------- public API

    /** Starts the server once per JVM (daemon threads); later calls do nothing. */
    public static void start() {
        synchronized (STATE) {
            if (STATE.containsKey("server")) return;
            try {
                if (!STATE.containsKey("tokens")) reset();
                char[] password = KEY_STORE_PASSWORD.toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(file("backend.p12"))) { keyStore.load(in, password); }
                KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                keys.init(keyStore, password);
                // The JDK's own TLS, whatever provider a test sandbox (Conscrypt) puts first.
                SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
                ssl.init(keys.getKeyManagers(), null, null);

                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "backend-stand-in")));
                server.createContext("/", BackendStandIn::handle);
                // The dispatcher thread takes its daemon flag from the thread that starts the server.
                Thread starter = daemon(server::start, "backend-stand-in-start");
                starter.start();
                starter.join();
                STATE.put("server", server);
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in could not start on 127.0.0.1:443", e);
            }
        }
    }

    /** Starts the server and blocks. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:443");
        new CountDownLatch(1).await();
    }

    /** Puts every table back to stubs/backend-seed.json and forgets every token. */
    public static void reset() {
        synchronized (STATE) {
            try {
                JSONObject seed = new JSONObject(new String(Files.readAllBytes(file("backend-seed.json")), StandardCharsets.UTF_8));
                Map<String, Long> next = new HashMap<>();
                STATE.put("next", next);
                STATE.put("tokens", new HashMap<String, Long>());
                for (String table : COLUMNS.keySet()) {
                    STATE.put(table, new TreeMap<Long, Map<String, Object>>());
                    next.put(table, 1L);
                    JSONArray rows = seed.optJSONArray(table);
                    for (int i = 0; rows != null && i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        store(table, row.getLong("id"), map(row), null);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in could not read its seed", e);
            }
        }
    }

    /** A copy of a table's rows in id order, as served (column to String, or Integer for codes.used). */
    public static List<Map<String, Object>> rows(String table) {
        synchronized (STATE) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> row : table(table).values()) out.add(new LinkedHashMap<>(row));
            return out;
        }
    }

    /** Adds a row as a POST would (any "id" is ignored) and returns its new id. */
    public static long insert(String table, Map<String, ?> row) {
        synchronized (STATE) {
            return create(table, new HashMap<>(row));
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange exchange) {
        int status = 200;
        String body;
        String type = "application/json; charset=utf-8";
        try {
            String path = decode(exchange.getRequestURI().getRawPath());
            Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
            String in = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("GET".equals(exchange.getRequestMethod()) && !path.contains("/records/") && !path.endsWith(".php")) {
                // The web pages (terms, policy, portal, FAQ) that the app shows in a WebView.
                type = "text/html; charset=utf-8";
                String page = (exchange.getRequestHeaders().getFirst("Host") + path).replace("&", "&amp;").replace("<", "&lt;");
                body = "<!DOCTYPE html><html><body><h1>" + page + "</h1></body></html>";
            } else synchronized (STATE) {
                body = route(exchange.getRequestMethod(), path, query, in);
            }
        } catch (Failure f) {
            status = f.status;
            body = new JSONObject(Map.of("code", f.status, "message", f.getMessage())).toString();
        } catch (Exception e) {
            status = 400;
            body = new JSONObject(Map.of("code", 400, "message", String.valueOf(e))).toString();
        }
        try {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static String route(String method, String path, Map<String, List<String>> q, String in) throws JSONException {
        int records = path.indexOf("/records/");
        if (records >= 0) return records(method, path.substring(records + "/records/".length()), q, in);
        String script = path.substring(path.lastIndexOf('/') + 1);
        switch (script) {
            case "token_management.php":
                if (q.containsKey("username")) {
                    Map<String, Object> user = credentials(param(q, "username"), param(q, "pass"));
                    return result(user == null ? "-1" : newToken(id(user)));
                }
                Long owner = tokens().get(param(q, "token"));
                return result(owner == null ? "-1" : String.valueOf(owner));
            case "register.php":
                return "POST".equals(method) ? registerPost(q, new JSONObject(in)) : registerGet(q);
            case "removeUser.php": {
                JSONObject body = new JSONObject(in);
                Map<String, Object> user = byUsername(body.optString("username"));
                if (user == null) return "-1";
                if (!user.get("password").equals(body.optString("password"))) return "-2";
                deleteUser(id(user));
                return "1";
            }
            case "resetPassword.php":
                for (Map<String, Object> user : table("user").values())
                    if (((String) user.get("email_address")).equalsIgnoreCase(param(q, "email"))) return result("1");
                return result("0");
            default:
                throw new Failure(404, "Not found: " + path);
        }
    }

    // ---------------------------------------------------------------- records API

    private static String records(String method, String rest, Map<String, List<String>> q, String in) throws JSONException {
        String[] parts = rest.split("/");
        String table = parts[0];
        if (!COLUMNS.containsKey(table)) throw new Failure(404, "Table '" + table + "' not found");
        if (!tokens().containsKey(param(q, "token"))) throw new Failure(401, "Authentication required");
        Long id = parts.length > 1 ? number(parts[1]) : null;
        switch (method) {
            case "GET": {
                if (parts.length > 1) {
                    Map<String, Object> row = id == null ? null : table(table).get(id);
                    if (row == null) throw new Failure(404, "Record not found");
                    return new JSONObject(row).toString();
                }
                List<String> filters = new ArrayList<>(q.getOrDefault("filter[]", List.of()));
                filters.addAll(q.getOrDefault("filter", List.of()));
                boolean any = "any".equals(param(q, "satisfy"));
                JSONArray out = new JSONArray();
                for (Map<String, Object> row : table(table).values()) {
                    boolean keep = !any || filters.isEmpty();
                    for (String filter : filters) keep = any ? keep || matches(row, filter) : keep && matches(row, filter);
                    if (keep) out.put(new JSONObject(row));
                }
                return new JSONObject().put("records", out).toString();
            }
            case "POST":
                return String.valueOf(create(table, map(new JSONObject(in))));
            case "PUT": {
                Map<String, Object> row = id == null ? null : table(table).get(id);
                if (row == null) return "0";
                store(table, id, map(new JSONObject(in)), row);
                return "1";
            }
            default:
                throw new Failure(405, "Method not allowed");
        }
    }

    /** filter "column,op,value" (split on the first two commas); ops eq, gt, in. */
    private static boolean matches(Map<String, Object> row, String filter) {
        String[] f = filter.split(",", 3);
        if (f.length < 3) throw new Failure(400, "Bad filter: " + filter);
        if (!row.containsKey(f[0])) throw new Failure(400, "Column '" + f[0] + "' not found");
        String cell = String.valueOf(row.get(f[0]));
        switch (f[1]) {
            case "eq": return compare(cell, f[2]) == 0;
            case "gt": return compare(cell, f[2]) > 0;
            case "in":
                for (String value : f[2].split(",")) if (compare(cell, value) == 0) return true;
                return false;
            default: throw new Failure(400, "Unknown filter operator: " + f[1]);
        }
    }

    /** Numbers compare as numbers, anything else as text. */
    private static int compare(String a, String b) {
        try {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    // ---------------------------------------------------------------- register.php

    private static String registerGet(Map<String, List<String>> q) throws JSONException {
        JSONArray records = new JSONArray();
        if (q.containsKey("checkUser")) {
            Map<String, Object> user = credentials(param(q, "username"), param(q, "password"));
            if (user != null) records.put(new JSONObject(user));
        } else if (q.containsKey("genNewRefCode")) {
            return result(newReferralCode());
        } else if (q.containsKey("checkRefCode")) {
            String code = param(q, "checkRefCode");
            for (Map<String, Object> user : table("user").values())
                if (!code.isEmpty() && ((String) user.get("referral_code")).equalsIgnoreCase(code)) records.put(new JSONObject().put("id", user.get("id")));
        } else if (q.containsKey("checkFacebookUserId") || q.containsKey("checkGoogleUserId")) {
            boolean facebook = q.containsKey("checkFacebookUserId");
            String external = facebook ? param(q, "checkFacebookUserId") : param(q, "checkGoogleUserId");
            for (Map<String, Object> link : table(facebook ? "user_facebook_link" : "user_google_link").values()) {
                Long userId = number((String) link.get("system_user_id"));
                if (link.get(facebook ? "facebook_user_id" : "google_user_id").equals(external) && userId != null && table("user").containsKey(userId))
                    records.put(new JSONObject().put("id", link.get("id")).put("system_user_id", link.get("system_user_id")).put("token", newToken(userId)));
            }
        } else {
            throw new Failure(400, "Unknown register.php request");
        }
        return new JSONObject().put("records", records).toString();
    }

    private static String registerPost(Map<String, List<String>> q, JSONObject body) throws JSONException {
        Map<String, Object> user = map(body);
        String username = String.valueOf(user.getOrDefault("username", ""));
        if (q.containsKey("updateUser")) {
            if (!tokens().containsKey(param(q, "token"))) throw new Failure(401, "Authentication required");
            Long id = number(String.valueOf(user.get("id")));
            Map<String, Object> row = id == null ? null : table("user").get(id);
            if (row == null) return "0";
            Map<String, Object> other = username.isEmpty() ? null : byUsername(username);
            if (other != null && other != row) return "-3";
            store("user", id, user, row);
            return "1";
        }
        if (username.isEmpty() || String.valueOf(user.getOrDefault("password", "")).isEmpty()) return "-1";
        if (byUsername(username) != null) return "-3";
        Object code = user.get("referral_code");
        if (code == null || code.toString().isEmpty() || referralCodeTaken(code.toString())) user.put("referral_code", newReferralCode());
        return String.valueOf(create("user", user));
    }

    // ---------------------------------------------------------------- tables

    @SuppressWarnings("unchecked")
    private static TreeMap<Long, Map<String, Object>> table(String name) {
        if (!COLUMNS.containsKey(name)) throw new IllegalArgumentException("No table " + name);
        if (!STATE.containsKey(name)) reset();
        return (TreeMap<Long, Map<String, Object>>) STATE.get(name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Long> tokens() {
        if (!STATE.containsKey("tokens")) reset();
        return (Map<String, Long>) STATE.get("tokens");
    }

    private static long create(String table, Map<String, Object> values) {
        table(table);
        @SuppressWarnings("unchecked") Map<String, Long> next = (Map<String, Long>) STATE.get("next");
        long id = next.get(table);
        store(table, id, values, null);
        return id;
    }

    /** Writes row id of table from values over base (or defaults): every column present, never null. */
    private static void store(String table, long id, Map<String, Object> values, Map<String, Object> base) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String spec : COLUMNS.get(table)) {
            String column = spec.replaceAll(":.*", "");
            Object value = values.get(column);
            if (value == null && base != null) value = base.get(column);
            if (value == null) value = spec.endsWith(":s") ? "" : column.equals("modified_on") ? System.currentTimeMillis() : 0;
            String text = text(value);
            row.put(column, spec.endsWith(":i") ? (Object) Integer.valueOf(new BigDecimal(text).intValueExact()) : text);
        }
        row.put("id", String.valueOf(id));
        table(table).put(id, row);
        @SuppressWarnings("unchecked") Map<String, Long> next = (Map<String, Long>) STATE.get("next");
        next.put(table, Math.max(next.get(table), id + 1));
    }

    private static void deleteUser(long id) {
        table("user").remove(id);
        tokens().values().removeIf(owner -> owner == id);
        for (String link : new String[] {"user_facebook_link", "user_google_link"})
            table(link).values().removeIf(row -> String.valueOf(id).equals(row.get("system_user_id")));
    }

    private static Map<String, Object> byUsername(String username) {
        for (Map<String, Object> user : table("user").values())
            if (((String) user.get("username")).equalsIgnoreCase(username)) return user;
        return null;
    }

    private static Map<String, Object> credentials(String username, String password) {
        Map<String, Object> user = byUsername(username);
        return user != null && user.get("password").equals(password) ? user : null;
    }

    private static boolean referralCodeTaken(String code) {
        for (Map<String, Object> user : table("user").values())
            if (((String) user.get("referral_code")).equalsIgnoreCase(code)) return true;
        return false;
    }

    private static String newReferralCode() {
        String code;
        do code = random(8, REFERRAL_CHARS); while (referralCodeTaken(code));
        return code;
    }

    private static String newToken(long userId) {
        String token = random(24, TOKEN_CHARS);
        tokens().put(token, userId);
        return token;
    }

    // ---------------------------------------------------------------- small helpers

    private static String random(int length, String alphabet) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return s.toString();
    }

    private static long id(Map<String, Object> row) {
        return Long.parseLong((String) row.get("id"));
    }

    private static Long number(String s) {
        try { return Long.valueOf(s); } catch (NumberFormatException e) { return null; }
    }

    /** A JSON value as row text: integral numbers without a fraction, booleans as 1/0. */
    private static String text(Object value) {
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
        }
        if (value instanceof Boolean) return (Boolean) value ? "1" : "0";
        return String.valueOf(value);
    }

    /** A JSON object's members, JSON null left out. */
    private static Map<String, Object> map(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!json.isNull(key)) map.put(key, json.get(key));
        }
        return map;
    }

    private static String result(String value) throws JSONException {
        return new JSONObject().put("res", value).toString();
    }

    private static String param(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    /** Query parameters; a key may be literal or percent-encoded ("filter[]" or "filter%5B%5D"). */
    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            q.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    /** Percent-decoding that keeps "+" and stray "%" as they are (the app sends most values unencoded). */
    private static String decode(String s) {
        // Here a "+" in a query value stays a "+" all the way into the tables, whereas PHP's query
        // parsing, which the .php scripts would get on a PHP server, turns "+" into a space.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && HEX.indexOf(s.charAt(i + 1)) >= 0 && HEX.indexOf(s.charAt(i + 2)) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** stubs/name under -Dbackend.dir (the project root, or the stubs directory itself), else under the working directory. */
    private static Path file(String name) {
        Path dir = Paths.get(System.getProperty("backend.dir", "."));
        Path stubs = dir.resolve("stubs").resolve(name);
        return Files.exists(stubs) ? stubs : dir.resolve(name);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** An HTTP error answer. */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
