/*
 * Shows the geofences of the tracker picked in shared state and lets the user delete the ones
 * checked in the list. Creating the view wires the list and buttons and asks that tracker's server
 * for its fences. Replies come back through onTaskComplete, told apart by request code: 213 for
 * the list and 214 for a delete. A successful delete starts a new list request, so the list is
 * always rebuilt from the server. The add button and the visibility hook share TabFourActivity's
 * static fromCreate flag: once it is set, showing this page again reloads the list.
 */
package com.Quarevex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.Lansato.TaskListener;
import com.Lansato.VolleyCommonTwo;
import com.adapter.GeofenceAdapter;
import com.constance.Constance;
import com.constance.UTILS;
import com.model.GeofenceModel;
import com.prinenix.onlinetracking.R;
import com.prinenix.onlinetracking.TabFourActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceFragment extends Fragment implements View.OnClickListener, TaskListener {


    /**
     * Index into Constance.mDriverList, copied from the shared selection only in initialization; a
     * later change of selection is not seen until the view is created again.
     */
    public int position;

    //Variable
    private GeofenceAdapter geofenceAdapter;

    //Views
    ImageView imageViewAddGeofence;
    ListView listViewGeofence;
    TextView textViewDelete;

    //Pop up
    private AlertDialog.Builder builder;
    /**
     * Kept in fields so each dialog's own button listener can dismiss it; every open method
     * replaces the shared builder.
     */
    private AlertDialog alertSelectFence, alertDelete, alertNoData;
    View view;

    //    Declaration
    VolleyCommonTwo volleyCommonTwo;
    /**
     * Overwritten by each request method just before its request is sent.
     */
    String url = "";

    /**
     * The adapter is built on this same list object, and both request replies clear it before
     * refilling or reloading.
     */
    public ArrayList<GeofenceModel> mGeofenceList = new ArrayList<>();


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing this as the listener sends every reply to onTaskComplete; the cast needs the
        // host to be TabFourActivity or it throws ClassCastException.
        volleyCommonTwo = new VolleyCommonTwo(this, (TabFourActivity) getActivity());
        view = inflater.inflate(R.layout.activity_geofence_list, container, false);
        initialization();
        return view;
    }

    /**
     * This can run before onCreateView, so the view null check skips both branches until the
     * layout exists; fromCreate is read here but not reset.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && view != null) {
            // An empty list outside the create flow gets a no-data dialog that only the OK button
            // can close.
            if (!TabFourActivity.fromCreate && mGeofenceList.size() <= 0) {
                builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.txt_No_data))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                alertNoData.dismiss();
                            }
                        });
                alertNoData = builder.create();
                alertNoData.show();
            }

            // When the create flow set fromCreate, the list is fetched again so a fence added on
            // the other page shows up.
            if (TabFourActivity.fromCreate) {
                callGeofenceListAPI();
            }
        }
    }

    /**
     * Must run after view is inflated, since every lookup goes through view.findViewById.
     */
    public void initialization() {

        imageViewAddGeofence = view.findViewById(R.id.imageViewAddGeofence);
        listViewGeofence = view.findViewById(R.id.listViewGeofence);
        textViewDelete = view.findViewById(R.id.textViewDelete);

        //Default Tracking Object
        position = Constance.selectedTrackerPosition;

        //Add Adapter
        geofenceAdapter = new GeofenceAdapter(getActivity(), mGeofenceList);
        listViewGeofence.setAdapter(geofenceAdapter);

        //OnClick
        imageViewAddGeofence.setOnClickListener(this);
        textViewDelete.setOnClickListener(this);

        //call Api
        callGeofenceListAPI();

    }

    public void callGeofenceListAPI() {
        if (UTILS.isNetworkAvailable(getActivity())) {
            mGeofenceList.clear();
            // The selected tracker's server picks the host of the endpoint, and its tracking name
            // picks which fences come back.
            callGetGeoFenceListAPI(Constance.mDriverList.get(position).getServer(),
                    Constance.mDriverList.get(position).getTrackinguname());
        } else {
            UTILS.showNetworkAlertDialog(getActivity());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewAddGeofence:
                TabFourActivity.fromCreate = true;
                // The flag is set before switching pages, so the next visible hint on this
                // fragment reloads the list; the switch is not animated.
                TabFourActivity.viewPager.setCurrentItem(5, false);
                break;

            case R.id.textViewDelete:
                // With nothing checked only a prompt is shown and no request is made.
                if (geofenceAdapter.getCheckedItem().size() > 0) {
                    OpenDeleteDialog();
                } else {
                    OpenSelectFenceDialog();
                }
                break;

        }

    }

    public void OpenSelectFenceDialog() {
        builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.select_fence_first))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        alertSelectFence.dismiss();
                    }
                });
        alertSelectFence = builder.create();
        alertSelectFence.show();
    }

    public void OpenDeleteDialog() {
        builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.delete_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        alertDelete.dismiss();
                        // Checked items are read again when the user confirms, not when the dialog
                        // opened.
                        ArrayList<GeofenceModel> delList = geofenceAdapter.getCheckedItem();
                        if (delList.size() > 0) {
                            // Ids are joined with commas and no leading comma: checked ids 7 and 9
                            // give "7" and then "7,9".
                            String ids = "";
                            for (int i = 0; i < delList.size(); i++) {
                                if (ids.equalsIgnoreCase("")) {
                                    ids = ids + delList.get(i).getId();
                                } else {
                                    ids = ids + "," + delList.get(i).getId();
                                }
                            }
                            callDeleteFenceAPI(ids);
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDelete = builder.create();
        alertDelete.show();
    }

    /**
     * Each branch needs a non-null result. The outer JSON's data field is URL-decoded, then
     * decrypted, then parsed. Status 200 counts as success; any other status shows the server
     * message in a toast. A JSON or encoding error only prints a stack trace and leaves the list
     * as it stood.
     */
    @Override
    public void onTaskComplete(String result, int requestCode) {
        if (requestCode == 213 && result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String data = URLDecoder.decode(jsonObject.getString("data"), "UTF-8");
                data = UTILS.AES256Decryption(data);
                JSONObject object = new JSONObject(data);
                int status = object.getInt("status");
                String message = object.getString("message");
                if (status == 200) {
                    // Each detail object must hold all ten keys. A missing key makes getString
                    // throw, which ends the loop with only the items added so far.
                    JSONArray details = object.getJSONArray("details");
                    // The reply holds all fences: it replaces what an earlier reply put in the list.
                    mGeofenceList.clear();
                    for (int i = 0; i < details.length(); i++) {
                        GeofenceModel geofenceModel = new GeofenceModel();
                        geofenceModel.setId(details.getJSONObject(i).getString("id"));
                        geofenceModel.setOptions(details.getJSONObject(i).getString("options"));
                        geofenceModel.setType(details.getJSONObject(i).getString("fence_type"));
                        geofenceModel.setParam(details.getJSONObject(i).getString("fence_para"));
                        geofenceModel.setCommentName(details.getJSONObject(i).getString("fence_name"));
                        geofenceModel.setEmailOrNumber(details.getJSONObject(i).getString("email"));
                        geofenceModel.setInside(details.getJSONObject(i).getString("inside_outside"));
                        geofenceModel.setLastLatitude(details.getJSONObject(i).getString("lat"));
                        geofenceModel.setLastLongitude(details.getJSONObject(i).getString("long"));
                        geofenceModel.setLastUpdateDateTime(details.getJSONObject(i).getString("tr_date"));
                        mGeofenceList.add(geofenceModel);
                    }
                    // A new adapter is set so the field points at the one now shown, which the
                    // delete dialog asks for checked items.
                    if (listViewGeofence != null) {
                        geofenceAdapter = new GeofenceAdapter(getActivity(), mGeofenceList);
                        listViewGeofence.setAdapter(geofenceAdapter);
                    }
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 214 && result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String data = URLDecoder.decode(jsonObject.getString("data"), "UTF-8");
                data = UTILS.AES256Decryption(data);
                JSONObject object = new JSONObject(data);
                int status = object.getInt("status");
                String message = object.getString("message");
                if (status == 200) {
                    // After a delete, the list is fetched again straight away, without the network
                    // check that callGeofenceListAPI makes.
                    mGeofenceList.clear();
                    callGetGeoFenceListAPI(Constance.mDriverList.get(position).getServer(),
                            Constance.mDriverList.get(position).getTrackinguname());
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ======== Call Api delete_single_fence_data
     */
    private void callDeleteFenceAPI(String ids) {
        // Deleting posts to the same endpoint as listing; the type field tells the two apart.
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject object = new JSONObject();
            object.put("ids", ids);
            object.put("type", "delete_single_fence_data");
            HashMap<String, String> map = new HashMap<>();
            // The JSON payload is trimmed, encrypted and URL-encoded, then sent as the single data
            // parameter, the reverse of how replies are decoded.
            map.put("data", URLEncoder.encode(UTILS.AES256Encryption(object.toString().trim()), "UTF-8"));
            volleyCommonTwo.makeStringRequest(map, 214, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ======== Call Api geofence_savekmldata.php
     */
    private void callGetGeoFenceListAPI(String server, String trackingUname) {
        // Request code 213 below matches the list branch of onTaskComplete.
        url = "http://" + server + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject object = new JSONObject();
            object.put("uid", Constance.userId);
            object.put("type", "fetchdata_for_single");
            object.put("trackinguname", trackingUname);
            HashMap<String, String> map = new HashMap<>();
            map.put("data", URLEncoder.encode(UTILS.AES256Encryption(object.toString().trim()), "UTF-8"));
            volleyCommonTwo.makeStringRequest(map, 213, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
