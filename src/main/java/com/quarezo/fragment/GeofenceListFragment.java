/*
 * Lists the geofences of the tracker chosen in Constance.selectedTrackerPosition and lets the user
 * delete the checked ones or open the screen for making a new fence. Both the fetch and the delete
 * post a JSON payload to the same geofence_savekmldata.php endpoint on that tracker's server
 * through VolleyCommonTwo, and the replies arrive in onTaskComplete, told apart by request code.
 * mGeofenceList is the list the adapter shows, so it is cleared before each fetch and filled from
 * the reply. The static TrackerActivity.fromCreate flag, set when leaving for the create screen,
 * decides whether becoming visible again refetches the list.
 */
package com.quarezo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.Lansato.TaskListener;
import com.Lansato.VolleyCommonTwo;
import com.constance.Constance;
import com.constance.UTILS;
import com.quarezo.activity.TrackerActivity;
import com.quarezo.adapter.GeofenceListAdapter;
import com.model.GeofenceModel;
import com.prinenix.onlinetracking.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceListFragment extends Fragment implements View.OnClickListener, TaskListener {
    /**
     * Holds the endpoint of the latest request; each API method overwrites it before sending.
     */
    String url = "";
    ImageView imageViewAddGeofence;
    /**
     * Shared with every GeofenceListAdapter made here, so clearing or filling it followed by
     * notifyDataSetChanged updates the list on screen.
     */
    public ArrayList<GeofenceModel> mGeofenceList = new ArrayList<>();
    ListView listViewGeofence;
    private GeofenceListAdapter geofenceAdapter;
    TextView textViewDelete;
    VolleyCommonTwo volleyCommonTwo;
    View view;

    /**
     * One builder is reused for every dialog; each dialog is stored in its own field so its OK
     * listener can dismiss it.
     */
    private AlertDialog.Builder builder;
    private AlertDialog alertSelectFence, alertDelete, alertNoData;
    /**
     * Index into Constance.mDriverList, taken once in initialization and used for the server and
     * tracking name of every request.
     */
    public int position;

    TrackerActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        activity = (TrackerActivity) getActivity();

        view = inflater.inflate(R.layout.activity_geofence_list, container, false);
        // Registers this fragment as the TaskListener, so each reply comes back through
        // onTaskComplete.
        volleyCommonTwo = new VolleyCommonTwo(GeofenceListFragment.this, getActivity());
        initialization();

        return view;
    }


    /**
     * Runs when the fragment's visibility changes, for example as a pager page. If the create
     * screen was not just used and no fences are loaded, it only shows a no-data notice; if the
     * create screen was used, it refetches so a new fence appears.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!TrackerActivity.fromCreate && mGeofenceList.size() <= 0) {
                builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.txt_No_data)).setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                alertNoData.dismiss();
                            }
                        });
                alertNoData = builder.create();
                alertNoData.show();
            }

            if (TrackerActivity.fromCreate) {
                callGeofenceListAPI();
            }
        }
    }

    /**
     * Must run after the view is inflated, since it looks up the widgets in view and starts the
     * first fetch, which uses the adapter set here.
     */
    public void initialization() {

        imageViewAddGeofence = view.findViewById(R.id.imageViewAddGeofence);
        listViewGeofence = view.findViewById(R.id.listViewGeofence);
        textViewDelete = view.findViewById(R.id.textViewDelete);


        position = Constance.selectedTrackerPosition;
        geofenceAdapter = new GeofenceListAdapter(activity, getContext(), mGeofenceList);
        listViewGeofence.setAdapter(geofenceAdapter);

        imageViewAddGeofence.setOnClickListener(this);
        textViewDelete.setOnClickListener(this);
        callGeofenceListAPI();
    }

    /**
     * Clears the list first because the 213 reply appends to mGeofenceList; without the clear, a
     * refetch would show each fence twice. With no network it shows an alert and sends nothing.
     */
    public void callGeofenceListAPI() {
        if (UTILS.isNetworkAvailable(getActivity())) {
            mGeofenceList.clear();
            geofenceAdapter.notifyDataSetChanged();
            callGetGeoFenceListAPI(Constance.mDriverList.get(position).getServer(), Constance.mDriverList.get(position).getTrackinguname());
        } else {
            UTILS.showNetworkAlertDialog(getActivity());
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageViewAddGeofence:
                TrackerActivity.fromCreate = true;
                activity.loadFragment(new CreateNewFenceFragment());
                break;
            case R.id.textViewDelete:
                // Delete asks for confirmation only when at least one row is checked; otherwise it
                // tells the user to select a fence first.
                if (geofenceAdapter.getCheckedItem().size() > 0) {
                    OpenDeleteDialog();
                } else {
                    OpenSelectFenceDialog();
                }
                break;
            default:
                break;
        }
    }

    public void OpenSelectFenceDialog() {
        builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.select_fence_first)).setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        alertSelectFence.dismiss();
                    }
                });

        alertSelectFence = builder.create();
        alertSelectFence.show();
    }

    public void OpenDeleteDialog() {
        builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.delete_message)).setCancelable(false)
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        alertDelete.dismiss();

                        // The checked items are read again at the moment Delete is pressed, after
                        // the dialog has closed.
                        ArrayList<GeofenceModel> details = geofenceAdapter.getCheckedItem();
                        if (details.size() > 0) {
                            // Joins the ids with commas and no comma before the first, e.g.
                            // checked ids 4, 9 and 12 give "4,9,12", sent in one request.
                            String ids = "";
                            for (int i = 0; i < details.size(); i++) {
                                if (ids.equalsIgnoreCase("")) {
                                    ids = ids + details.get(i).getId();
                                } else {
                                    ids = ids + "," + details.get(i).getId();
                                }

                            }
                            callDeleteFenceAPI(ids);
                        }

                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDelete = builder.create();
        alertDelete.show();
    }

    private void callDeleteFenceAPI(String ids) {

        // Sends the comma list under "ids" with type delete_single_fence_data; the JSON text goes
        // through UTILS.AES256Encryption and is URL-encoded as UTF-8 into the single "data" form
        // field.
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject json = new JSONObject();
            json.put("ids", ids);
            json.put("type", "delete_single_fence_data");
            HashMap<String, String> params = new HashMap<>();
            // If encoding or JSON building throws, the error is only printed and no request goes
            // out.
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(json.toString().trim()), "UTF-8"));
            // 214: request code for deleting fences
            volleyCommonTwo.makeStringRequest(params, 214, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the fences of one tracker, identified by the current user id and trackingId, using
     * the same data-field packing as the delete request.
     */
    private void callGetGeoFenceListAPI(String host, String trackingId) {
        url = "http://" + host + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject json = new JSONObject();
            json.put("uid", Constance.userId);
            json.put("type", "fetchdata_for_single");
            json.put("trackinguname", trackingId);
            HashMap<String, String> params = new HashMap<>();
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(json.toString().trim()), "UTF-8"));
            Log.e("Progress Dialog", "Fence Get List");
            // 213: request code for the fence list
            volleyCommonTwo.makeStringRequest(params, 213, url, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onTaskComplete(String json, int apiCode) {

        if (apiCode == 213 && json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                String result = UTILS.AES256Decryption(URLDecoder.decode(obj.getString("data"), "UTF-8"));
                JSONObject resultObject = new JSONObject(result);
                int resCode = resultObject.getInt("status");
                String resMesg = resultObject.getString("message");
                if (resCode == 200) {
                    // Each entry of "details" becomes one GeofenceModel. A missing key throws
                    // JSONException, which stops the loop, so the entries before it stay in the
                    // list.
                    JSONArray jsonArray = resultObject.getJSONArray("details");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        GeofenceModel model = new GeofenceModel();
                        model.setId(jsonArray.getJSONObject(i).getString("id"));
                        model.setOptions(jsonArray.getJSONObject(i).getString("options"));
                        model.setType(jsonArray.getJSONObject(i).getString("fence_type"));
                        model.setParam(jsonArray.getJSONObject(i).getString("fence_para"));
                        model.setCommentName(jsonArray.getJSONObject(i).getString("fence_name"));
                        model.setEmailOrNumber(jsonArray.getJSONObject(i).getString("email"));
                        model.setInside(jsonArray.getJSONObject(i).getString("inside_outside"));
                        model.setLastLatitude(jsonArray.getJSONObject(i).getString("lat"));
                        model.setLastLongitude(jsonArray.getJSONObject(i).getString("long"));
                        model.setLastUpdateDateTime(jsonArray.getJSONObject(i).getString("tr_date"));
                        mGeofenceList.add(model);

                        // A new adapter over the same list is bound after each added item whenever
                        // the list view exists, so geofenceAdapter always refers to the adapter on
                        // screen.
                        if (listViewGeofence != null) {
                            geofenceAdapter = new GeofenceListAdapter(activity, getContext(), mGeofenceList);
                            listViewGeofence.setAdapter(geofenceAdapter);
                        }
                    }
                    geofenceAdapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(getContext(), resMesg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (apiCode == 214 && json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                String result = UTILS.AES256Decryption(URLDecoder.decode(obj.getString("data"), "UTF-8"));
                JSONObject resultObject = new JSONObject(result);
                int resCode = resultObject.getInt("status");
                String resMesg = resultObject.getString("message");
                // After a successful delete the list is cleared and fetched again, so the screen
                // shows what the server now holds rather than removing rows locally.
                if (resCode == 200) {
                    mGeofenceList.clear();
                    geofenceAdapter.notifyDataSetChanged();
                    callGetGeoFenceListAPI(Constance.mDriverList.get(position).getServer(), Constance.mDriverList.get(position).getTrackinguname());
                } else {
                    Toast.makeText(getContext(), resMesg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
