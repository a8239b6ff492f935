/*
 * Shows the selected geofence's name, alert address and options, lets the user edit the name and
 * alert or delete the fence, and goes back once the server confirms. The fence shown comes from
 * the shared Constance.selectedGeofenceModel, and the server host comes from the driver at the
 * argument position in Constance.mDriverList, so both must be set before the view is built. Edit
 * and delete each build a JSON payload, encrypt it with UTILS.AES256Encryption, URL-encode it and
 * send it through VolleyCommonTwo under a numeric code. onTaskComplete uses that code to pick a
 * branch, reverses the encoding and reads status and message.
 */
package com.quarezo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.Lansato.TaskListener;
import com.Lansato.VolleyCommonTwo;
import com.constance.Constance;
import com.constance.UTILS;
import com.model.GeofenceModel;
import com.prinenix.onlinetracking.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with VolleyCommonTwo as its TaskListener, so replies to both requests arrive through
 * onTaskComplete.
 */
public class CustomInfoWindowFragment extends Fragment implements TaskListener {
    View customView;

    /**
     * Index into Constance.mDriverList, read from the arguments in onCreateView; every request URL
     * and the edit payload's trackinguname depend on it.
     */
    int position;
    String url;
    VolleyCommonTwo volleyCommonTwo;
    LinearLayout linearLayoutInfoWindow;
    ScrollView scrollViewEditWindow;
    TextView textViewEmail,textViewName, textViewParam;
    ImageView imageViewEditFence, imageViewDeleteFence;

    EditText editTextName, editTextAlert;
    Button buttonSet, buttonCancel;


    /**
     * No-argument constructor for the framework when it recreates the fragment; position then
     * comes only from arguments already saved, and requireArguments in onCreateView throws if
     * there are none.
     */
    public CustomInfoWindowFragment() {
    }

    public CustomInfoWindowFragment(int position) {
        // Kept in the arguments, which the framework restores into a fragment it recreates.
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        customView = inflater.inflate(R.layout.speed_message_edit_window, container, false);
        position = requireArguments().getInt("position");
        // Built again for each view, with this fragment as listener and the hosting activity as
        // context.
        volleyCommonTwo = new VolleyCommonTwo(this, getActivity());



        return customView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        linearLayoutInfoWindow = view.findViewById(R.id.linearLayoutInfoWindow);
        scrollViewEditWindow = view.findViewById(R.id.scrollViewEditWindow);
        textViewName = view.findViewById(R.id.textViewName);
        textViewEmail = view.findViewById(R.id.textViewEmail);
        textViewParam = view.findViewById(R.id.textViewParam);
        imageViewEditFence = view.findViewById(R.id.imageViewEditFence);
        imageViewDeleteFence = view.findViewById(R.id.imageViewDeleteFence);
        editTextName = view.findViewById(R.id.editTextName);
        editTextAlert = view.findViewById(R.id.editTextAlert);
        buttonSet = view.findViewById(R.id.buttonSet);
        buttonCancel = view.findViewById(R.id.buttonCancel);

        // The read-only panel and the edit fields start from the same selected fence; the edit
        // fields hold the values that the Set button sends.
        textViewName.setText(Constance.selectedGeofenceModel.getCommentName());
        textViewEmail.setText(Constance.selectedGeofenceModel.getEmailOrNumber());
        textViewParam.setText(Constance.selectedGeofenceModel.getOptions());

        editTextName.setText(Constance.selectedGeofenceModel.getCommentName());
        editTextAlert.setText(Constance.selectedGeofenceModel.getEmailOrNumber());

        // Starts in view mode, with the info panel shown and the edit form hidden; the edit icon
        // and Cancel switch between the two.
        linearLayoutInfoWindow.setVisibility(View.VISIBLE);
        scrollViewEditWindow.setVisibility(View.GONE);

        imageViewEditFence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearLayoutInfoWindow.setVisibility(View.GONE);
                scrollViewEditWindow.setVisibility(View.VISIBLE);
            }
        });

        imageViewDeleteFence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check comes first; with no connection only a dialog is shown and no
                // request is made.
                if (UTILS.isNetworkAvailable(getActivity())) {
                    callDeleteFenceAPI();
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }
            }
        });

        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UTILS.isNetworkAvailable(getActivity())) {
                    callEditFenceInfoAPI();
                } else {
                    UTILS.showNetworkAlertDialog(getActivity());
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before returning to the info panel; the edited text stays in
                // the fields, so reopening the form shows it again.
                InputMethodManager imm = (InputMethodManager) customView.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(customView.getWindowToken(), 0);
                linearLayoutInfoWindow.setVisibility(View.VISIBLE);
                scrollViewEditWindow.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the edited name and alert, both trimmed, together with the fence's existing options
     * and id, the logged-in user and the driver's trackinguname, under code 216.
     */
    private void callEditFenceInfoAPI() {
        // The host is read on each call from the driver at position, so edit and delete both go to
        // that driver's server.
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject data = new JSONObject();
            data.put("fence_name", editTextName.getText().toString().trim());
            data.put("email", editTextAlert.getText().toString().trim());
            data.put("parameters", Constance.selectedGeofenceModel.getOptions());
            data.put("fence_id", Constance.selectedGeofenceModel.getId());
            data.put("loginuser_id", Constance.userId);
            data.put("type", "editmap_for_single");
            data.put("trackinguname", Constance.mDriverList.get(position).getTrackinguname());
            HashMap<String, String> params = new HashMap<>();
            // The payload is serialised, encrypted and then URL-encoded; onTaskComplete undoes
            // these steps in reverse order, URL-decoding first and then decrypting.
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(data.toString().trim()), "UTF-8"));
            volleyCommonTwo.makeStringRequest(params, 216, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by fence id alone; code 214 marks the reply for onTaskComplete.
     */
    private void callDeleteFenceAPI() {
        url = "http://" + Constance.mDriverList.get(position).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject data = new JSONObject();
            data.put("ids", Constance.selectedGeofenceModel.getId());
            data.put("type", "delete_single_fence_data");
            HashMap<String, String> params = new HashMap<>();
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(data.toString().trim()), "UTF-8"));
            volleyCommonTwo.makeStringRequest(params, 214, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles replies by code, 214 for delete and 216 for edit; a null response or any other code
     * is ignored.
     */
    @Override
    public void onTaskComplete(String response, int methodName) {
        if (methodName == 214 && response != null) {
            try {
                JSONObject mainObj = new JSONObject(response);
                // The reply's data field is URL-decoded, then decrypted into a JSON object that
                // must hold both status and message, or a JSONException is printed and nothing
                // else happens.
                String data = mainObj.getString("data");
                String mainResult = UTILS.AES256Decryption(URLDecoder.decode(data, "UTF-8"));
                JSONObject jsonObject = new JSONObject(mainResult);
                int status = jsonObject.getInt("status");
                String message = jsonObject.getString("message");
                // On status 200 the shared selection is replaced by an empty GeofenceModel and the
                // activity goes back. Any other status shows the server's message as a toast; for
                // example, a status of 400 toasts its message and keeps this screen open.
                if (status == 200) {
                    Constance.selectedGeofenceModel = new GeofenceModel();
                    getActivity().onBackPressed();
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (methodName == 216 && response != null) {
            try {
                JSONObject mainObj = new JSONObject(response);
                String data = mainObj.getString("data");
                String mainResult = UTILS.AES256Decryption(URLDecoder.decode(data, "UTF-8"));
                JSONObject jsonObject = new JSONObject(mainResult);
                int status = jsonObject.getInt("status");
                String message = jsonObject.getString("message");
                if (status == 200) {
                    // Unlike delete, a successful edit also hides the keyboard before going back,
                    // because the edit form may still hold focus.
                    InputMethodManager imm = (InputMethodManager) customView.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(customView.getWindowToken(), 0);
                    Constance.selectedGeofenceModel = new GeofenceModel();
                    getActivity().onBackPressed();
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
}
