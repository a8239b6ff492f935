/*
 * Home screen with a tracks page and, for the "user" user type, a groups page, switched by two
 * header labels. On resume it sends requests through VolleyRequestCommon, each tagged with an
 * integer code, and onTaskComplete routes each reply by that code. The tracker reply fills the
 * shared Constance.mDriverList and then asks for groups, the group reply asks for the map type,
 * and a 401 on a delete or map-type reply asks for a token refresh that starts the tracker fetch
 * again. Every reply is an envelope whose "data" field is URL-decoded, AES-decrypted and parsed as
 * JSON holding "status" and "message". Edit mode for groups lives in the shared
 * Constance.isGrpEdit flag, which the menu callbacks and the group click handler both read.
 */
package com.prinenix.onlinetracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.Lansato.CustomViewPager;
import com.Lansato.TaskListener;
import com.Lansato.VolleyRequestCommon;
import com.Quarevex.GroupFragment;
import com.Quarevex.TrackFragment;
import com.adapter.GroupListAdapter;
import com.adapter.TrackersListAdapter;
import com.constance.Constance;
import com.constance.UTILS;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quarezo.activity.GroupMapActivity;
import com.quarezo.activity.TrackerActivity;
import com.model.DriverModel;
import com.model.GroupModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the TaskListener to VolleyRequestCommon, so replies come back to onTaskComplete with
 * the code given to makeStringRequest; also the click listener for the two header labels.
 */
public class TabTwoActivity extends AppCompatActivity implements TaskListener, View.OnClickListener {
    /**
     * The 211 reply calls setAdapter on this, so it must be set before that reply arrives.
     */
    public RecyclerView recycleViewTracks;
    /**
     * The 202 reply calls setAdapter on this, so it must be set before that reply arrives.
     */
    public RecyclerView recycleViewGroups;
    public TrackersListAdapter trackersListAdapter;
    public GroupListAdapter groupListAdapter;
    /**
     * Rows for the group adapter; after a successful 202 reply index 0 is the added "All" entry
     * and server groups start at index 1.
     */
    public ArrayList<GroupModel> mGroupList = new ArrayList<>();
    public Menu menu;
    /**
     * Row in mGroupList removed when a 203 reply reports status 200; starts at -1.
     */
    public int deletePosition = -1;
    public FloatingActionButton buttonAddGroup;
    public VolleyRequestCommon volleyRequestCommon;
    /**
     * True while the tracks page is showing; the menu callbacks read it to decide whether edit or
     * save can appear.
     */
    boolean isTrackSelected = true;
    private PreferenceManager mPrefs;
    boolean isFromNotification = false;
    Dialog dialogShowNotification;
    private MenuItem itemEdit;
    private MenuItem itemSave;
    private TextView tracks;
    private TextView groups;

    private CustomViewPager viewPager;
    LinearLayout linearLayoutHeader;
    View separator;

    /**
     * Notification extras are handled first, preferences are loaded before the pager is built, and
     * the header is shown only for user types that get a second page.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("OnCreate", "TabTwoActivity" + this.isTrackSelected);
        setContentView(R.layout.activity_tab_two);
        this.volleyRequestCommon = new VolleyRequestCommon(this);

        // Launched with fromNotification=true, the screen shows the extras' title and message in a
        // dialog that can only be closed with OK.
        if (getIntent().hasExtra("fromNotification")) {
            isFromNotification = getIntent().getBooleanExtra("fromNotification", false);
        }
        if (isFromNotification) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TabTwoActivity.this);
            builder.setCancelable(false);
            builder.setMessage(getIntent().getStringExtra("message"));
            builder.setTitle(getIntent().getStringExtra("title"));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogShowNotification = builder.create();
            dialogShowNotification.show();
        }
        // Loads stored preferences, including the map type, before any reply here stores new
        // values through the same manager.
        this.mPrefs = new PreferenceManager(this);
        this.mPrefs.getPrefs();
        this.mPrefs.loadFromPrefs();
        this.mPrefs.getMapTypeFromPref();
        getSupportActionBar().setTitle(getString(R.string.home_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.viewPager = findViewById(R.id.viewPager);
        // setupViewPager adds the group page only for "user", so page index 1 exists only for that
        // type.
        setupViewPager(this.viewPager);
        this.viewPager.setPagingEnabled(false);
        this.tracks = findViewById(R.id.tracks);
        this.groups = findViewById(R.id.groups);
        linearLayoutHeader = findViewById(R.id.linearLayoutHeader);
        separator = findViewById(R.id.separator);

        // The header holding both labels shows only for "user", matching the page count; other
        // types see just the tracks page.
        if (Constance.userType.equalsIgnoreCase("user")) {
            linearLayoutHeader.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        } else {
            linearLayoutHeader.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }
        // Starts on the tracks label, matching the default isTrackSelected of true.
        this.tracks.setSelected(true);
        this.tracks.setTextColor(getResources().getColor(android.R.color.white));
        this.tracks.setOnClickListener(this);
        this.groups.setOnClickListener(this);
    }

    /**
     * Runs on every return to this screen, so trackers and map type are fetched again each time;
     * with no network nothing is sent and the lists keep their last contents.
     */
    protected void onResume() {
        super.onResume();
        if (UTILS.isNetworkAvailable(this)) {
            callGetTrackersAPI();
            callGetMapTypeAPI();

            if (Constance.userType.equalsIgnoreCase("user"))
                callGetGroupListAPI();
        }
    }

    /**
     * Sends {"usertype": ...} AES-encrypted, then URL-encoded, as the "data" parameter, tagged 202
     * so the reply lands in the 202 branch. An encoding or JSON error is only printed and no
     * request goes out.
     */
    private void callGetGroupListAPI() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("usertype", Constance.userType);
            HashMap<String, String> params = new HashMap<>();
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            this.volleyRequestCommon.makeStringRequest(params, 202, "https://service.example/api/auth/v2/groupdetails", false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same envelope as the group request, tagged 211; a guest also sends its guestId.
     */
    private void callGetTrackersAPI() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("usertype", Constance.userType);
            if (Constance.userType.equalsIgnoreCase("guest"))
                jsonObject.put("guestId", Constance.guestId);
            HashMap<String, String> params = new HashMap<>();
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            this.volleyRequestCommon.makeStringRequest(params, 211, "https://service.example/api/auth/v2/get-trackers", false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a new token for Constance.user_name, tagged 212; the 212 branch saves it and
     * restarts the tracker fetch.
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

    /**
     * The track page is always index 0; the group page is index 1 and exists only for "user".
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TrackFragment(), getString(R.string.txt_track_title));

        if (Constance.userType.equalsIgnoreCase("user"))
            adapter.addFragment(new GroupFragment(), getString(R.string.txt_group_title));

        viewPager.setAdapter(adapter);
    }

    /**
     * Moves the pager and swaps the selected state and colour of the two labels; isTrackSelected
     * is read later by the menu callbacks.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.groups:
                this.isTrackSelected = false;
                this.groups.setSelected(true);
                this.groups.setTextColor(getResources().getColor(android.R.color.white));
                this.tracks.setSelected(false);
                this.tracks.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.viewPager.setCurrentItem(1);
                return;
            case R.id.tracks:
                this.isTrackSelected = true;
                this.tracks.setSelected(true);
                this.tracks.setTextColor(getResources().getColor(android.R.color.white));
                this.groups.setSelected(false);
                this.groups.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.viewPager.setCurrentItem(0);
                return;
            default:
                return;
        }
    }

    /**
     * Clears the shared group-edit flag so screens that read it next start outside edit mode.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Constance.isGrpEdit = false;
        finish();
    }

    /**
     * Keeps the edit and save items for later toggling. On the tracks page neither shows; on the
     * groups page save shows while Constance.isGrpEdit is set, edit otherwise.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_logout).setVisible(true);
        menu.findItem(R.id.action_help).setVisible(true);
        this.itemEdit = menu.findItem(R.id.action_edit);
        this.itemSave = menu.findItem(R.id.action_save);
        if (this.isTrackSelected) {
            this.itemEdit.setVisible(false);
            this.itemSave.setVisible(false);
        } else if (Constance.isGrpEdit) {
            this.itemSave.setVisible(true);
            this.itemEdit.setVisible(false);
        } else {
            this.itemEdit.setVisible(true);
            this.itemSave.setVisible(false);
        }
        return true;
    }

    /**
     * Save and edit mirror each other: each swaps the visible item, the add-group button and
     * Constance.isGrpEdit, then refreshes the group adapter so rows redraw for the new mode.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                startActivity(new Intent(this, WebViewForPdf.class));
                break;
            case R.id.action_save:
                this.itemEdit.setVisible(true);
                this.itemSave.setVisible(false);
                this.buttonAddGroup.setVisibility(View.VISIBLE);
                Constance.isGrpEdit = false;
                this.groupListAdapter.notifyDataSetChanged();
                break;
            case R.id.action_edit:
                this.itemSave.setVisible(true);
                this.itemEdit.setVisible(false);
                this.buttonAddGroup.setVisibility(View.GONE);
                Constance.isGrpEdit = true;
                this.groupListAdapter.notifyDataSetChanged();
                break;
            // Logout goes through a confirmation dialog first.
            case R.id.action_logout:
                CreateDialog();
                break;
            case android.R.id.home:
                Constance.isGrpEdit = false;
                finish();
                break;
        }
        // The superclass result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    /**
     * On the groups page this only turns one item on, save if the edit flag is set, edit if not,
     * and leaves the other as it was; a null menu or the tracks page changes nothing.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i("OnPrepare", "OnPrepare");
        if (!(menu == null || this.isTrackSelected)) {
            if (Constance.isGrpEdit) {
                this.itemSave.setVisible(true);
            } else {
                this.itemEdit.setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog that can't be cancelled by tapping outside; OK builds {device_id, token} from
     * Constance and sends the logout when online, or shows the network alert; Cancel only
     * dismisses.
     */
    private void CreateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.logout_message)).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONObject params = new JSONObject();
                try {
                    params.put("device_id", Constance.deviceID);
                    params.put("token", Constance.token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (UTILS.isNetworkAvailable(TabTwoActivity.this))
                    TabTwoActivity.this.callLogOutAPI(params);
                else
                    UTILS.showNetworkAlertDialog(TabTwoActivity.this);

            }
        }).setNegativeButton(getString(R.string.txt_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Tagged 210; unlike the other requests here it passes true as the last makeStringRequest
     * argument.
     */
    public void callLogOutAPI(JSONObject jsonObject) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            this.volleyRequestCommon.makeStringRequest(params, 210, "https://service.example/api/auth/v2/logout", true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends no parameters; the 208 reply sets Constance.isGoogleMap.
     */
    private void callGetMapTypeAPI() {
        this.volleyRequestCommon.makeStringRequest(null, 208, "https://service.example/api/auth/v2/get-current-map", false);
    }

    /**
     * A null result skips every branch. Each branch unwraps the same envelope and lets "status"
     * choose the path; parse and decode failures are only printed, except in 212, where they also
     * log the user out.
     */
    public void onTaskComplete(String result, int TypeOfAPI) {
        if (TypeOfAPI == 211 && result != null) {
            try {
                JSONObject mMainObject = new JSONObject(result);
                JSONObject mJsonObjectResult = new JSONObject(UTILS.AES256Decryption(URLDecoder.decode(mMainObject.getString("data"), "UTF-8")));
                int status = mJsonObjectResult.getInt("status");
                mJsonObjectResult.getString("message");
                if (status == 200) {
                    // The shared driver list is replaced by the parsed "trackingID" array and a
                    // new adapter is built over it, so row indexes match Constance.mDriverList.
                    Constance.mDriverList = new ArrayList<>();
                    JSONArray mJsonArray = mJsonObjectResult.getJSONArray("trackingID");
                    Constance.mDriverList = new GsonBuilder().create().fromJson(mJsonArray.toString(), new TypeToken<ArrayList<DriverModel>>() {
                    }.getType());
                    this.trackersListAdapter = new TrackersListAdapter(this, Constance.mDriverList);
                    this.recycleViewTracks.setAdapter(this.trackersListAdapter);
                    // Each reply builds a new adapter, so the click listener has to be attached
                    // again.
                    setTrackersListener();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            //////////Get GroupList
            // Cleared in place and the adapter told, so no row is shown without its group.
            this.mGroupList.clear();
            if (this.groupListAdapter != null) this.groupListAdapter.notifyDataSetChanged();
            // A group fetch follows every non-null 211 reply, successful or not and for any user
            // type; its 202 reply then asks for the map type.
            callGetGroupListAPI();
        } else if (TypeOfAPI == 202 && result != null) {
            try {
                JSONObject mMainObject = new JSONObject(result);
                JSONObject mJsonObjectResult = new JSONObject(UTILS.AES256Decryption(URLDecoder.decode(mMainObject.getString("data"), "UTF-8")));
                int status = mJsonObjectResult.getInt("status");
                String message = mJsonObjectResult.getString("message");
                if (status == 200) {
                    JSONArray mJsonArray = mJsonObjectResult.getJSONArray("data");
                    // Gson returns a new list object, so a fresh adapter is built below rather
                    // than notifying the old one.
                    this.mGroupList = new GsonBuilder().create().fromJson(mJsonArray.toString(), new TypeToken<ArrayList<GroupModel>>() {
                    }.getType());
                    // An empty GroupModel named "All" goes to index 0, so two server groups give
                    // three rows with server group k at row k+1; the click handler treats row 0 as
                    // all trackers.
                    GroupModel model = new GroupModel();
                    model.setGroupName("All");
                    this.mGroupList.add(0, model);
                    this.groupListAdapter = new GroupListAdapter(this, this.mGroupList);
                    this.recycleViewGroups.setAdapter(this.groupListAdapter);
                    setGroupListener();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The map type is fetched after every non-null group reply, on top of the fetch from
            // onResume.
            callGetMapTypeAPI();
        } else if (TypeOfAPI == 203 && result != null) {
            try {
                JSONObject mMainObject = new JSONObject(result);
                JSONObject mJsonObjectResult = new JSONObject(UTILS.AES256Decryption(URLDecoder.decode(mMainObject.getString("data"), "UTF-8")));
                int status = mJsonObjectResult.getInt("status");
                String message = mJsonObjectResult.getString("message");
                if (status == 200) {
                    // The row at deletePosition is removed only once the server confirms; a 401
                    // asks for a token refresh instead.
                    this.mGroupList.remove(this.deletePosition);
                    this.groupListAdapter.notifyDataSetChanged();
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                } else if (status == 401) {
                    callRefreshTokenAPI();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (TypeOfAPI == 208 && result != null) {
            try {
                JSONObject mMainObject = new JSONObject(result);
                JSONObject mJsonObjectResult = new JSONObject(UTILS.AES256Decryption(URLDecoder.decode(mMainObject.getString("data"), "UTF-8")));

                int status = mJsonObjectResult.getInt("status");
                String message = mJsonObjectResult.getString("message");

                if (status == 200) {
                    // Only a data value of exactly 1 selects Google Maps; 0 or 2 send clicks to
                    // the other map screens.
                    Constance.isGoogleMap = mJsonObjectResult.getInt("data") == 1;

                    // Saves the new flag so the next onCreate reads it back.
                    this.mPrefs.getPrefs();
                    this.mPrefs.editPrefs();
                    this.mPrefs.storeMapTypeInPref();
                } else if (status == 401) {
                    callRefreshTokenAPI();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (TypeOfAPI == 210 && result != null) {
            try {
                JSONObject mMainObject = new JSONObject(result);
                JSONObject mJsonObjectResult = new JSONObject(UTILS.AES256Decryption(URLDecoder.decode(mMainObject.getString("data"), "UTF-8")));

                int status = mJsonObjectResult.getInt("status");
                String message = mJsonObjectResult.getString("message");
                if (status == 200) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    // Local state is cleared only when the server confirms the logout; otherwise
                    // the message is shown and the session stays.
                    setLogoutParams();
                } else
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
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
                    // The new token replaces Constance.token and is saved; the tracker fetch then
                    // reruns, and its reply in turn fetches groups and the map type again.
                    Constance.token = mJsonObjectResult.getString("data");

                    this.mPrefs.getPrefs();
                    this.mPrefs.editPrefs();
                    this.mPrefs.storeInPrefs();

                    Constance.mDriverList = new ArrayList<>();
                    callGetTrackersAPI();
                } else {
                    // A refusal, as well as an unparsable reply below, ends the session through
                    // setLogoutParams.
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    setLogoutParams();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                setLogoutParams();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                setLogoutParams();
            }
        }
    }

    /**
     * Clears the shared flags and stored prefs and commits them, then opens LoginActivity with
     * CLEAR_TOP and finishes this activity.
     */
    private void setLogoutParams() {
        Constance.isGrpEdit = false;
        Constance.logged_in = false;
        this.mPrefs.getPrefs();
        this.mPrefs.editPrefs();
        this.mPrefs.clearPrefs();
        this.mPrefs.commitPrefs();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Saves the tapped index in Constance.selectedTrackerPosition and passes it as
     * "intent_position"; the map flag chooses TrackerActivity for Google Maps and TabFourActivity
     * otherwise.
     */
    public void setTrackersListener() {
        this.trackersListAdapter.setOnItemClickListener(new TrackersListAdapter.OnItemClickListener() {
            public void onItemClick(int position) {
                Intent mIntent;
                Constance.selectedTrackerPosition = position;
                if (Constance.isGoogleMap)
                    mIntent = new Intent(TabTwoActivity.this, TrackerActivity.class);
                else
                    mIntent = new Intent(TabTwoActivity.this, TabFourActivity.class);

                mIntent.putExtra("intent_position", position);
                TabTwoActivity.this.startActivity(mIntent);
            }
        });
    }

    /**
     * In edit mode a tap on a real group opens AddGroupActivity with that group's trackers, and a
     * tap on the "All" row does nothing. Outside edit mode it opens a group map screen, with isALL
     * true only for row 0.
     */
    public void setGroupListener() {
        this.groupListAdapter.setOnItemClickListener(new GroupListAdapter.OnItemClickListener() {
            public void onItemClick(int position) {
                if (Constance.isGrpEdit) {
                    if (position != 0) {
                        // Matches the group's trackers to full entries in Constance.mDriverList by
                        // tracking username, ignoring case. A group with A and B against drivers
                        // A, B, C gives [A, B] in group order; a group tracker missing from the
                        // driver list is left out, and a username listed twice there is added
                        // twice.
                        ArrayList<DriverModel> mFilteredList = new ArrayList<>();
                        ArrayList<DriverModel> mDriverList = TabTwoActivity.this.mGroupList.get(position).getTrackerList();
                        for (int i = 0; i < mDriverList.size(); i++) {
                            for (int j = 0; j < Constance.mDriverList.size(); j++) {
                                if (Constance.mDriverList.get(j).getTrackinguname().equalsIgnoreCase(mDriverList.get(i).getTrackinguname())) {
                                    mFilteredList.add(Constance.mDriverList.get(j));
                                }
                            }
                        }
                        Intent intent = new Intent(TabTwoActivity.this, AddGroupActivity.class);
                        intent.putExtra("groupName", TabTwoActivity.this.mGroupList.get(position).getGroupName());
                        intent.putExtra("groupId", TabTwoActivity.this.mGroupList.get(position).getGroupID());
                        intent.putExtra("trackerList", mFilteredList);
                        TabTwoActivity.this.startActivity(intent);
                    }
                } else {
                    Intent mIntent;
                    // Same map choice as for trackers: GroupMapActivity for Google Maps,
                    // GroupActivity otherwise.
                    if (Constance.isGoogleMap)
                        mIntent = new Intent(TabTwoActivity.this, GroupMapActivity.class);
                    else
                        mIntent = new Intent(TabTwoActivity.this, GroupActivity.class);

                    mIntent.putExtra("groupName", TabTwoActivity.this.mGroupList.get(position).getGroupName());
                    mIntent.putExtra("isALL", position == 0);
                    mIntent.putExtra("groupId", TabTwoActivity.this.mGroupList.get(position).getGroupID());
                    TabTwoActivity.this.startActivity(mIntent);
                }
            }
        });
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both so one index
     * gives a page and its title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returns the instances added in setupViewPager; no fragment is created here.
         */
        public Fragment getItem(int position) {
            return this.mFragmentList.get(position);
        }

        public int getCount() {
            return this.mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            this.mFragmentList.add(fragment);
            this.mFragmentTitleList.add(title);
        }

        public CharSequence getPageTitle(int position) {
            return this.mFragmentTitleList.get(position);
        }
    }
}
