/*
 * Performs a blocking HTTP GET and returns the whole response body as UTF-8 text;
 * getXmlFromUrl_GET opens a connection to the address UTILS.serverUrl builds from its argument and
 * disconnects in the finally block, whether reading succeeds or throws.
 */
package com.constance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class XMLParser {

    /** The body of a GET of url (through UTILS.serverUrl); throws on a connection or HTTP error. */
    public String getXmlFromUrl_GET(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(UTILS.serverUrl(url)).openConnection();
        try {
            connection.setRequestMethod("GET");
            // Both timeouts are 30 seconds, and an expired one reaches the caller as an
            // IOException.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine strips line endings, so each line gets '\n' back: a body of "a\r\nb" comes
            // back as "a\nb\n".
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
