/*
 * Stateless helpers used from many screens: URL redirection, network checks, payload encryption,
 * text bitmaps and toasts. serverUrl is applied both by MyApplication's Volley stack and by
 * WebAPIRequest, so one system property redirects both request paths. Encryption and decryption
 * share one key, IV and mode, which makes each call self-contained and the two methods exact
 * inverses.
 */
package com.constance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.prinenix.onlinetracking.R;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UTILS {

    /**
     * The key is 32 UTF-8 bytes, which selects AES-256. The 16-byte IV on the next line matches
     * the AES block size.
     */
    private static final byte[] AES_KEY = "OnlineTrackingAesKey0123456789AB".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AES_IV = "OnlineTrackingIV".getBytes(StandardCharsets.UTF_8);

    /**
     * The one place that reads the onlinetracking.server property. When it is set (host:port), the
     * scheme and host of url are replaced by "http://" + that value; otherwise url is returned as is.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("onlinetracking.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int path = url.indexOf('/', start);
        return "http://" + server + (path < 0 ? "" : url.substring(path));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNetworkAlertDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.core_network_alert_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** AES/CBC/PKCS5Padding of the UTF-8 text, as Base64 without line breaks; "" on failure. */
    public static String AES256Encryption(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
            // NO_WRAP keeps the Base64 on one line, so it can be URL-encoded and sent as a single
            // parameter.
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("UTILS", "" + e);
            return "";
        }
    }

    /** Reverses AES256Encryption; "" on failure. */
    public static String AES256Decryption(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
            // Bad Base64, wrong padding or a key mismatch all land in the catch and return "".
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("UTILS", "" + e);
            return "";
        }
    }

    /** The text drawn in one line on a transparent bitmap just large enough to hold it. */
    public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // ascent() is negative, so -ascent is the distance from the top to the baseline. The
        // height adds the descent below it and rounds with +0.5.
        float baseline = -paint.ascent();
        // Math.max(1, …) keeps an empty string from asking createBitmap for a zero size, which it
        // rejects.
        int width = Math.max(1, (int) (paint.measureText(text) + 0.5f));
        int height = Math.max(1, (int) (baseline + paint.descent() + 0.5f));
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(image).drawText(text, 0, baseline, paint);
        return image;
    }

    public static void ShowToastNoDataAvailable(Context context) {
        Toast.makeText(context, context.getString(R.string.core_no_data_available), Toast.LENGTH_SHORT).show();
    }

    public static void ShowInterNetLostToast(Activity activity) {
        Toast.makeText(activity, activity.getString(R.string.core_internet_lost), Toast.LENGTH_SHORT).show();
    }
}
