/*
 * Sends GET, POST and PUT requests through one private execute routine. That routine installs
 * SSLHelper's socket factory, writes an optional JSON body as UTF-8, and returns the trimmed UTF-8
 * response text when the status is 2xx. executeGET also parses that text into a JSONObject. POST
 * and PUT return the raw string for the caller to interpret.
 */
package com.pelrira.loyalty.miscellaneous;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Calls to the backend over HTTPS, trusting only the app's certificate (SSLHelper). Callers run
 * these on worker threads. On any failure (network, status, body that is not JSON) null is returned.
 */
public class HttpRequestHelper {

    public static JSONObject executeGET(String url) {
        String body = execute("GET", url, null);
        try {
            return body == null ? null : new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    public static String executePOST(String url, JSONObject body) {
        return execute("POST", url, body);
    }

    public static String executePUT(String url, JSONObject body) {
        return execute("PUT", url, body);
    }

    private static String execute(String method, String url, JSONObject body) {
        HttpsURLConnection connection = null;
        try {
            SSLContext sslContext = SSLHelper.getSSLContext();
            // When SSLHelper gives no context, the call returns before any connection is opened,
            // so nothing is sent.
            if (sslContext == null)
                return null;

            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            // The connect waits at most 15 seconds and each read at most 30. A stalled server
            // therefore ends in the catch with null instead of blocking the worker thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);

            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }

            // Integer division keeps only the status class. For example, 200 and 204 give 2 and
            // pass, while 301 gives 3 and 404 gives 4; both of those return null without reading
            // the body.
            if (connection.getResponseCode() / 100 != 2)
                return null;

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, length);
            }
            in.close();

            return bytes.toString("UTF-8").trim();
        } catch (Exception e) {
            return null;
        } finally {
            // This runs on every exit path, including the early return after a bad status and any
            // exception.
            if (connection != null)
                connection.disconnect();
        }
    }
}
