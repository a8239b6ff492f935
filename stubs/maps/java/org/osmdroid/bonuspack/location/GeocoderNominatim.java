// Replacement for osmbonuspack's GeocoderNominatim (org.osmdroid.bonuspack.location), because no
// package registry serves osmbonuspack. Only the members the app calls: the reverse look-up, done
// over HTTP against Nominatim's /reverse (sent through UTILS.serverUrl, so the stand-in server
// answers it when the setting is on).
package org.osmdroid.bonuspack.location;

import android.location.Address;

import com.constance.UTILS;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocoderNominatim {
    private final String userAgent;

    public GeocoderNominatim(String userAgent) {
        this.userAgent = userAgent;
    }

    /** The address at the point as one line, or an empty list when Nominatim finds none. */
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        String url = UTILS.serverUrl("https://nominatim.openstreetmap.org/reverse?format=json&lat=" + latitude + "&lon=" + longitude);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        String body;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            body = out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }

        List<Address> addresses = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(body);
            if (maxResults > 0 && json.has("display_name")) {
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, json.getString("display_name"));
                address.setLatitude(json.optDouble("lat", latitude));
                address.setLongitude(json.optDouble("lon", longitude));
                addresses.add(address);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return addresses;
    }
}
