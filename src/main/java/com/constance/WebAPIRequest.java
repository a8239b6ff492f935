/*
 * Performs one blocking HTTP call with HttpURLConnection and returns the parsed body, so it must
 * run off the main thread. The query is appended before the URL goes through UTILS.serverUrl. The
 * connection is released in finally whenever it was opened.
 */
package com.constance;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class WebAPIRequest {

    /**
     * Sends the request with params appended to url (which already ends with "?") as a URL-encoded
     * query string and parses the body as a JSON object. Any failure gives an empty JSONObject.
     */
    public static JSONObject makeJsonObjHttpRequest(String url, String method, List<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            for (NameValuePair pair : params) {
                // Example: [a=1, b=x y] gives "a=1&b=x+y". An empty list adds nothing, leaving the
                // URL unchanged.
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(UTILS.serverUrl(url + query)).openConnection();
            connection.setRequestMethod(method);
            // The 30 s limit applies to connecting and to each read; a timeout lands in the catch.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            StringBuilder body = new StringBuilder();
            // getInputStream throws on HTTP error statuses, so error responses also yield the
            // empty object.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            // A body that is not a single JSON object, such as an array, also yields the empty
            // object through the catch.
            return new JSONObject(body.toString());
        } catch (Exception e) {
            Log.e("WebAPIRequest", "" + e);
            return new JSONObject();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
