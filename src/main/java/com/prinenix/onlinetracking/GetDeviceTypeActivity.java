/*
 * Shows the device types the server offers for the tracker picked earlier, records the user's
 * choice for that tracker in a shared list, and then opens the command screen for that type. Each
 * network call goes through VolleyRequestCommon with an integer tag, and every response comes back
 * to onTaskComplete, which branches on that tag. The list request builds the adapter, and only
 * then is the click handler attached. A 401 reply starts a token refresh, which stores the new
 * token and repeats the list request. A failed refresh or a confirmed logout clears the
 * preferences and returns to the login screen. State is shared with other screens through static
 * fields on Constance.
 */
package com.prinenix.onlinetracking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Lansato.TaskListener;
import com.Lansato.VolleyRequestCommon;
import com.adapter.DeviceTypeListAdapter;
import com.constance.Constance;
import com.constance.UTILS;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.model.DeviceTypeModel;
import com.model.SelectedDeviceTypeModel;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing TaskListener lets volleyRequestCommon hand every response to onTaskComplete,
 * together with the tag the request was sent with.
 */
public class GetDeviceTypeActivity extends AppCompatActivity implements TaskListener{

    /**
     * This list is replaced whenever a device-type response is parsed, and the click handler
     * indexes into it by adapter position, so it must stay the same list the adapter was built
     * from.
     */
    ArrayList<DeviceTypeModel> deviceTypeList = new ArrayList<>();
    RecyclerView recycleViewDeviceType;
    DeviceTypeListAdapter deviceTypeListAdapter;
    private PreferenceManager mPrefs;
    /**
     * Index into Constance.mDriverList for the tracker this screen works on, copied once from
     * Constance.selectedTrackerPosition in onCreate.
     */
    private  int pos = 0;
    private AlertDialog alert;
    private AlertDialog.Builder builder;
    private VolleyRequestCommon volleyRequestCommon;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layout_device_type);
        // Created before init runs, because init may start the list request straight away.
        volleyRequestCommon = new VolleyRequestCommon(this);
        mPrefs = new PreferenceManager(this);


        // Read before the title is set and before init, since the title and later click handling
        // both look up mDriverList at this index.
        pos = Constance.selectedTrackerPosition;
        getSupportActionBar().setTitle(Constance.mDriverList.get(pos).getDriver());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init();
    }

    private void init(){
        recycleViewDeviceType = findViewById(R.id.recycleViewDeviceType) ;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recycleViewDeviceType.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recycleViewDeviceType.getContext(),
                linearLayoutManager.getOrientation());
        recycleViewDeviceType.addItemDecoration(dividerItemDecoration);

        // Without a network no request is made and no adapter is attached, so the list stays empty
        // apart from the alert.
        if (UTILS.isNetworkAvailable(GetDeviceTypeActivity.this)) {
            callGetDeviceTypeListAPI();
        } else
            UTILS.showNetworkAlertDialog(this);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_logout).setVisible(true);
        menu.findItem(R.id.action_help).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The up arrow just closes this screen and returns to whichever activity started it.
            case android.R.id.home:{
                finish();
                break;
            }
            case R.id.action_help:
                Intent intent =  new Intent(GetDeviceTypeActivity.this,WebViewForPdf.class);
                startActivity(intent);
                break;
            case R.id.action_logout:
                CreateDialog();
                break;

        }
        // Each handled case breaks out of the switch and the item is still passed on to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a dialog that can't be dismissed by tapping outside it. Only OK sends the logout
     * request; the session is cleared later in onTaskComplete, and only if that response reports
     * status 200.
     */
    private void CreateDialog() {
        builder = new AlertDialog.Builder(this);

        builder.setMessage(getApplicationContext().getResources().getString(R.string.logout_message))
                .setCancelable(false)
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // device_id and token come from Constance. A failure while adding them is
                        // only logged, so the request can go out with an incomplete object.
                        JSONObject object = new JSONObject();
                        try {
                            object.put("device_id", Constance.deviceID);
                            object.put("token", Constance.token);

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        if (UTILS.isNetworkAvailable(GetDeviceTypeActivity.this)) {
                            callLogOutAPI(object);
                        }else{
                            UTILS.showNetworkAlertDialog(GetDeviceTypeActivity.this);
                        }
                    }
                })
                .setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alert = builder.create();
        alert.show();
    }

    /**
     * Runs getPrefs, editPrefs, setArrayList and commitPrefs in that order on each pause, so
     * whatever setArrayList writes is committed even when the user leaves without picking a type.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mPrefs.getPrefs();
        mPrefs.editPrefs();
        mPrefs.setArrayList();
        mPrefs.commitPrefs();
    }
    /**
     * Compares tracking user names without regard to case and doesn't stop at the first match, so
     * the result is true if any entry matches. An empty shared list gives false.
     */
    private boolean isDeviceAvailable(){
        boolean available=false;
        for (int i=0;i< Constance.listSelectedDeviceType.size();i++){
            if(Constance.listSelectedDeviceType.get(i).getTrackingUName().equalsIgnoreCase(Constance.mDriverList.get(pos).getTrackinguname())){
                available = true;
            }
        }

        return available;
    }


    private void setListener(){

        // Only called from the 205 response branch, after the adapter exists, because the adapter
        // field is null until then.
        deviceTypeListAdapter.setOnItemClickListener(new DeviceTypeListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // If an entry already exists, every entry for this tracker gets the new type
                // instead of a duplicate being added. For example, an entry named "abc" is
                // overwritten when the current tracker is "ABC"; otherwise a new entry is
                // appended.
                if(isDeviceAvailable()){
                    for (int i=0;i<Constance.listSelectedDeviceType.size();i++){
                        if(Constance.listSelectedDeviceType.get(i).getTrackingUName().equalsIgnoreCase(Constance.mDriverList.get(pos).getTrackinguname())){
                            Constance.listSelectedDeviceType.get(i).setDeviceType(deviceTypeList.get(position).getDevice_type());
                        }
                    }
                }else{
                    SelectedDeviceTypeModel selectedDeviceTypeModel= new SelectedDeviceTypeModel();
                    selectedDeviceTypeModel.setTrackingUName(Constance.mDriverList.get(pos).getTrackinguname());
                    selectedDeviceTypeModel.setDeviceType(deviceTypeList.get(position).getDevice_type());
                    Constance.listSelectedDeviceType.add(selectedDeviceTypeModel);
                }

                // The chosen type goes to the command screen as the "devicename" extra. finish()
                // removes this screen, so going back from the command screen skips it.
                Intent intent = new Intent(GetDeviceTypeActivity.this,GetDeviceCommandActivity.class);
                intent.putExtra("devicename",deviceTypeList.get(position).getDevice_type());
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Sends an empty parameter map tagged 205; the 205 branch of onTaskComplete parses the reply
     * and builds the list.
     */
    public void callGetDeviceTypeListAPI() {

        HashMap<String, String> mParam = new HashMap<String, String>();
        volleyRequestCommon.makeStringRequest(mParam,205,"https://fleet-service.example/api/auth/v2/getdevicetype",true);

    }
    /**
     * Packs {"username": ...} into a JSON string, passes it through UTILS.AES256Encryption and
     * URL-encodes it as UTF-8 into a single "data" parameter, tagged 212. If encoding or JSON
     * fails, the error is only logged and no request or callback follows.
     */
    private void callRefreshTokenAPI() {
        try {

            JSONObject object = new JSONObject();
            object.put("username", Constance.user_name);
            HashMap<String, String> mParam = new HashMap<String, String>();
            mParam.put("data", URLEncoder.encode(UTILS.AES256Encryption(object.toString().trim()),"UTF-8"));
            volleyRequestCommon.makeStringRequest(mParam,212,"https://fleet-service.example/api/auth/v2/get-refresh-token",false);

        }
        catch (UnsupportedEncodingException e) {e.printStackTrace();
        }
        catch (JSONException e) {e.printStackTrace();
        }
    }
    /**
     * Packs the given object into one "data" parameter the same way as the refresh call, tagged
     * 210.
     */
    public void callLogOutAPI(JSONObject jsonObject) {
        try {
            HashMap<String, String> mParam = new HashMap<String, String>();
            mParam.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()),"UTF-8"));
            volleyRequestCommon.makeStringRequest(mParam,210,"https://fleet-service.example/api/auth/v2/logout",true);

        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every branch needs a non-null result, so a null response for any tag is ignored. Each reply
     * is outer JSON whose "data" string is URL-decoded and then passed through
     * UTILS.AES256Decryption, giving inner JSON with status and message.
     */
    @Override
    public void onTaskComplete(String result, int from) {

        if(from == 205 && result != null) // get device type from server
        {
            try {
                String decResponse = UTILS.AES256Decryption(URLDecoder.decode(new JSONObject(result).getString("data"), "UTF-8"));

                JSONObject jsonObject = new JSONObject(decResponse);
                // Status 200 fills the list, 401 starts a token refresh whose success repeats this
                // request, and any other status only shows the server message.
                int status = jsonObject.getInt("status");
                String message = jsonObject.getString("message");
                if(status == 200){

                    // The key contains a space and must match the server's field name exactly.
                    JSONArray jsondeviceTypes = jsonObject.getJSONArray("device types");
                    if(jsondeviceTypes.length() > 0){
                        Type listtype = new TypeToken<ArrayList<DeviceTypeModel>>() {}.getType();
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson = builder.create();
                        // Gson maps each array element onto a DeviceTypeModel. A new adapter and
                        // listener are set on each success, so a repeated request after a token
                        // refresh replaces the earlier list.
                        deviceTypeList = gson.fromJson(jsondeviceTypes.toString(), listtype) ;
                        deviceTypeListAdapter = new DeviceTypeListAdapter(GetDeviceTypeActivity.this,deviceTypeList);
                        recycleViewDeviceType.setAdapter(deviceTypeListAdapter);
                        setListener();
                    } else {
                        // An empty array leaves any adapter set earlier in place and only shows a
                        // message.
                        Toast.makeText(getApplicationContext(), "" + getResources().getString(R.string.alert_nodevice), Toast.LENGTH_LONG).show();
                    }

                }else if(status == 401){ // unAuthentication
                    // Refresh Token
                    callRefreshTokenAPI();

                }else {
                    Toast.makeText(GetDeviceTypeActivity.this, message, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }
        else if(from == 210 && result != null) // Logout
        {
            try {
                String decResponse = UTILS.AES256Decryption(URLDecoder.decode(new JSONObject(result).getString("data"), "UTF-8"));

                JSONObject jsonObject = new JSONObject(decResponse);
                int status = jsonObject.getInt("status");
                String message = jsonObject.getString("message");
                // Only status 200 ends the session; any other status shows the message and the
                // user stays logged in.
                if(status == 200){
                    Toast.makeText(GetDeviceTypeActivity.this, message, Toast.LENGTH_SHORT).show();
                    setLogoutParams();
                }
                else {
                    Toast.makeText(GetDeviceTypeActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }
        else if(from == 212 && result != null) // Refresh token
        {
            try {
                String decResponse = UTILS.AES256Decryption(URLDecoder.decode(new JSONObject(result).getString("data"), "UTF-8"));
                JSONObject jsonObject = new JSONObject(decResponse);
                int status = jsonObject.getInt("status");
                String message = jsonObject.getString("message");

                if(status == 200){
                    // The new token is the inner "data" field. It is set on Constance before
                    // storeInPrefs runs, and the list is then requested again, which closes the
                    // 401, refresh, retry cycle.
                    Constance.token = jsonObject.getString("data");

                    mPrefs.getPrefs();
                    mPrefs.editPrefs();
                    mPrefs.storeInPrefs();

                    //Call for get device type list
                    callGetDeviceTypeListAPI();
                }
                else {
                    Toast.makeText(GetDeviceTypeActivity.this, message, Toast.LENGTH_SHORT).show();
                    // A rejected refresh logs the user out, and so does a parse or decoding
                    // failure in the catch blocks below.
                    setLogoutParams();
                }

            } catch (JSONException e){
                e.printStackTrace();
                setLogoutParams();
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
                setLogoutParams();
            }
        }
    }

    /**
     * Resets both login flags and clears and commits the preferences, then opens LoginActivity
     * with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen, so if LoginActivity is already in the
     * back stack, the activities above it are removed.
     */
    private void setLogoutParams() {
        Constance.isGrpEdit = false;
        Constance.logged_in = false;

        mPrefs.getPrefs();
        mPrefs.editPrefs();
        mPrefs.clearPrefs();
        mPrefs.commitPrefs();

        Intent intent = new Intent(GetDeviceTypeActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
