/*
 * Loads any stored session into Constance and, when it says logged in, hands over to
 * TabTwoActivity at once. Otherwise the form sends the user name, password and the device's
 * ANDROID_ID as encrypted JSON. The reply's data field is URL-decoded and decrypted; status 200
 * fills the token and user fields of Constance, persists them and opens TabTwoActivity. Any other
 * status only shows the server's message, and a null or unreadable reply is ignored.
 */
package com.prinenix.onlinetracking;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Lansato.TaskListener;
import com.Lansato.VolleyRequestCommon;
import com.constance.Constance;
import com.constance.UTILS;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen. A stored session skips it; otherwise the user name and password are sent to
 * the login call (request 201) and a 200 reply becomes the session in Constance and preferences.
 */
public class LoginActivity extends AppCompatActivity implements TaskListener, View.OnClickListener {
    private EditText editTextUserName;
    private EditText editTextPassword;
    private Button buttonLogin;
    private VolleyRequestCommon volleyRequestCommon;
    private PreferenceManager mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mPrefs = new PreferenceManager(this);
        // getPrefs comes before loadFromPrefs, and Constance.logged_in is only meaningful once the
        // load has run.
        this.mPrefs.getPrefs();
        this.mPrefs.loadFromPrefs();
        if (Constance.logged_in) {
            startActivity(new Intent(this, TabTwoActivity.class));
            finish();
            // Returning here skips setContentView, so no view fields are bound on this path.
            return;
        }
        setContentView(R.layout.activity_login);
        this.volleyRequestCommon = new VolleyRequestCommon(this);
        this.editTextUserName = findViewById(R.id.editTextUserName);
        this.editTextPassword = findViewById(R.id.editTextPassword);
        this.buttonLogin = findViewById(R.id.buttonLogin);
        this.buttonLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLogin:
                // The user name is trimmed but the password is sent as typed, so spaces around a
                // password count.
                String userName = this.editTextUserName.getText().toString().trim();
                String password = this.editTextPassword.getText().toString();
                // Both fields are required; nothing is sent while one is empty.
                if (userName.isEmpty() || password.isEmpty()) {
                    Toast.makeText(this, getString(R.string.login_empty_message), Toast.LENGTH_SHORT).show();
                } else if (UTILS.isNetworkAvailable(this)) {
                    callLoginAPI(userName, password);
                } else {
                    UTILS.showNetworkAlertDialog(this);
                }
                break;
        }
    }

    private void callLoginAPI(String userName, String password) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", userName);
            jsonObject.put("password", password);
            // Settings.Secure.ANDROID_ID is a device identifier the server receives along with the
            // credentials.
            jsonObject.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            HashMap<String, String> params = new HashMap<>();
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            // 201 is the request code onTaskComplete matches for this reply, not an HTTP status.
            this.volleyRequestCommon.makeStringRequest(params, 201, "https://service.example/api/auth/v2/login", true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskComplete(String result, int TypeOfAPI) {
        // A null result is ignored and the form stays as it was.
        if (TypeOfAPI == 201 && result != null) {
            try {
                JSONObject mMainObject = new JSONObject(result);
                // The data field is URL-decoded, then decrypted, then parsed, reversing how the
                // request was built.
                JSONObject mJsonObjectResult = new JSONObject(UTILS.AES256Decryption(URLDecoder.decode(mMainObject.getString("data"), "UTF-8")));
                int status = mJsonObjectResult.getInt("status");
                String message = mJsonObjectResult.getString("message");
                // Any status other than 200 leaves the user on the form with the server's message.
                if (status == 200) {
                    // Each getString throws JSONException on a missing key, which skips the rest:
                    // logged_in stays false and nothing is stored, though fields set before that
                    // key remain in Constance.
                    Constance.token = mJsonObjectResult.getString("token");
                    Constance.userId = mJsonObjectResult.getString("userId");
                    Constance.user_name = mJsonObjectResult.getString("user_name");
                    Constance.userType = mJsonObjectResult.getString("userType");
                    Constance.guestId = mJsonObjectResult.getString("guestId");
                    Constance.deviceID = mJsonObjectResult.getString("deviceID");
                    Constance.logged_in = true;

                    // The session is saved only after every field and logged_in are set in
                    // Constance.
                    this.mPrefs.getPrefs();
                    this.mPrefs.editPrefs();
                    this.mPrefs.storeInPrefs();

                    startActivity(new Intent(this, TabTwoActivity.class));
                    // finish takes the login screen off the back stack, so Back from
                    // TabTwoActivity does not return to it.
                    finish();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
