/*
 * Builds a multiple-choice list from Constance.mDriverList, pre-checks the members of an edited
 * group, and on save sends the group name and the checked trackers' trackinguname values as one
 * encrypted form field through VolleyRequestCommon. Replies arrive in onTaskComplete by request
 * code: 204 for the save and 212 for a token refresh. A 401 on save starts a refresh, a successful
 * refresh stores the new token and repeats the save, and a failed one clears the session and opens
 * the login screen. List positions serve as indexes into Constance.mDriverList throughout, so that
 * list must not change while the screen is open.
 */
package com.prinenix.onlinetracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Lansato.TaskListener;
import com.Lansato.VolleyRequestCommon;
import com.constance.Constance;
import com.constance.UTILS;
import com.model.DriverModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a group (opened without extras) or edits one (extras groupName, groupId and
 * trackerList). The trackers to pick from are Constance.mDriverList; the home screen fetches the
 * groups again when this screen closes.
 */
public class AddGroupActivity extends AppCompatActivity implements TaskListener, View.OnClickListener {
    private EditText editTextGroupName;
    private ListView listViewTrackers;
    private Button buttonSaveGroup;
    private VolleyRequestCommon volleyRequestCommon;
    private PreferenceManager mPrefs;
    /** Null when creating a group. */
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        // Gets this activity as its TaskListener, whose onTaskComplete handles the replies below.
        this.volleyRequestCommon = new VolleyRequestCommon(this);
        this.mPrefs = new PreferenceManager(this);
        this.editTextGroupName = findViewById(R.id.editTextGroupName);
        this.listViewTrackers = findViewById(R.id.listViewTrackers);
        this.buttonSaveGroup = findViewById(R.id.buttonSaveGroup);

        // Row i shows tracker i's driver field, so a checked position maps straight back to
        // Constance.mDriverList.get(i) here and in callSaveGroupAPI.
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < Constance.mDriverList.size(); i++)
            names.add(Constance.mDriverList.get(i).getDriver());
        this.listViewTrackers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        this.listViewTrackers.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        // The groupId extra alone decides edit versus create; groupName and trackerList are read
        // only when it is present.
        this.groupId = getIntent().getStringExtra("groupId");
        if (this.groupId != null) {
            this.editTextGroupName.setText(getIntent().getStringExtra("groupName"));
            // Members are matched to the current trackers by trackinguname, ignoring case.
            ArrayList<DriverModel> trackerList = (ArrayList<DriverModel>) getIntent().getSerializableExtra("trackerList");
            // Every current tracker is compared with every member: with trackers "AB" and "CD" and
            // one member "ab", only row 0 is checked, and a member no longer among the trackers
            // checks nothing.
            for (int i = 0; i < Constance.mDriverList.size(); i++) {
                for (int j = 0; j < trackerList.size(); j++) {
                    if (Constance.mDriverList.get(i).getTrackinguname().equalsIgnoreCase(trackerList.get(j).getTrackinguname()))
                        this.listViewTrackers.setItemChecked(i, true);
                }
            }
        }
        // The title follows the same groupId test as the rest of the screen.
        getSupportActionBar().setTitle(getString(this.groupId == null ? R.string.add_group_title : R.string.edit_group_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.buttonSaveGroup.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSaveGroup:
                // The name is tested after trimming, so one of spaces only is rejected, and the
                // same trimmed text is what gets sent.
                if (this.editTextGroupName.getText().toString().trim().isEmpty()) {
                    Toast.makeText(this, getString(R.string.group_name_empty_message), Toast.LENGTH_SHORT).show();
                } else if (UTILS.isNetworkAvailable(this)) {
                    callSaveGroupAPI();
                } else {
                    UTILS.showNetworkAlertDialog(this);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /** Sends the form as it stands: add-group when creating, update-group when editing. */
    private void callSaveGroupAPI() {
        try {
            // Only checked rows are sent; with none checked the array is empty and the group is
            // still sent.
            JSONArray trackerList = new JSONArray();
            for (int i = 0; i < Constance.mDriverList.size(); i++) {
                if (this.listViewTrackers.isItemChecked(i))
                    trackerList.put(Constance.mDriverList.get(i).getTrackinguname());
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("groupName", this.editTextGroupName.getText().toString().trim());
            jsonObject.put("trackerList", trackerList);
            String url = "https://service.example/api/auth/v2/add-group";
            // The id is added only when editing, which also switches the request to the update
            // call instead of the add call.
            if (this.groupId != null) {
                jsonObject.put("groupId", this.groupId);
                url = "https://service.example/api/auth/v2/update-group";
            }
            HashMap<String, String> params = new HashMap<>();
            // The JSON text is encrypted by UTILS.AES256Encryption and URL-encoded, then sent as
            // the single data field.
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            // 204 is the request code onTaskComplete matches for this reply, not an HTTP status.
            this.volleyRequestCommon.makeStringRequest(params, 204, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a new token for Constance.user_name under request code 212, encoded the same way as
     * the save.
     */
    private void callRefreshTokenAPI() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", Constance.user_name);
            HashMap<String, String> params = new HashMap<>();
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            this.volleyRequestCommon.makeStringRequest(params, 212, "https://service.example/api/auth/v2/get-refresh-token", false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskComplete(String result, int TypeOfAPI) {
        // A null result matches neither branch and is ignored, leaving the form as it was.
        if (TypeOfAPI == 204 && result != null) {
            try {
                JSONObject mMainObject = new JSONObject(result);
                // The reply mirrors the request: its data field is URL-decoded, then decrypted,
                // then parsed as JSON carrying status and message.
                JSONObject mJsonObjectResult = new JSONObject(UTILS.AES256Decryption(URLDecoder.decode(mMainObject.getString("data"), "UTF-8")));
                int status = mJsonObjectResult.getInt("status");
                String message = mJsonObjectResult.getString("message");
                if (status == 200) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    finish();
                } else if (status == 401) {
                    // The save is repeated only once the refresh reply comes back with status 200.
                    callRefreshTokenAPI();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (TypeOfAPI == 212 && result != null) {
            try {
                JSONObject mMainObject = new JSONObject(result);
                JSONObject mJsonObjectResult = new JSONObject(UTILS.AES256Decryption(URLDecoder.decode(mMainObject.getString("data"), "UTF-8")));
                int status = mJsonObjectResult.getInt("status");
                String message = mJsonObjectResult.getString("message");
                if (status == 200) {
                    // The new token is saved, then the group is sent again with it.
                    Constance.token = mJsonObjectResult.getString("data");
                    // Same getPrefs, editPrefs, storeInPrefs order LoginActivity uses to persist
                    // the session, here after the token changed.
                    this.mPrefs.getPrefs();
                    this.mPrefs.editPrefs();
                    this.mPrefs.storeInPrefs();
                    callSaveGroupAPI();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    setLogoutParams();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A refresh reply that cannot be decoded or parsed counts as a failed refresh and
                // ends the session, unlike the save branch, which only logs.
                setLogoutParams();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                setLogoutParams();
            }
        }
    }

    /** A failed token refresh ends the session, as on the other screens. */
    private void setLogoutParams() {
        // The in-memory flags are reset as well as the stored preferences, since LoginActivity
        // checks Constance.logged_in after loading preferences to decide whether to skip itself.
        Constance.isGrpEdit = false;
        Constance.logged_in = false;
        this.mPrefs.getPrefs();
        this.mPrefs.editPrefs();
        this.mPrefs.clearPrefs();
        this.mPrefs.commitPrefs();
        Intent intent = new Intent(this, LoginActivity.class);
        // If a LoginActivity is already in the task, CLEAR_TOP removes the activities above it;
        // otherwise a new one starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
