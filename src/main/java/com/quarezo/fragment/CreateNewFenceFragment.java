/*
 * A form screen for creating a fence on the tracker that was selected when the screen opened.
 * Picking a type on the type spinner shows one of two layouts and records the kind in the static
 * `type` and `typeText`. For Speed and Message, Save builds a JSON request, encrypts it with
 * AES-256, URL-encodes it and posts it as "data" under task code 215. `onTaskComplete` reverses
 * those steps on the reply. For Circle and Polygon, Save keeps the comment and e-mail in statics
 * and loads a draw fragment.
 */
package com.quarezo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.Lansato.TaskListener;
import com.Lansato.VolleyCommonTwo;
import com.constance.Constance;
import com.constance.UTILS;
import com.prinenix.onlinetracking.R;
import com.quarezo.activity.TrackerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google-Maps twin of com.Quarevex.CreateGeofenceFragment (same layout and statics). Speed and
 * Message fences are saved here (215); Circle and Polygon keep the form in the statics and load
 * the draw fragment, which sends the insert.
 */
public class CreateNewFenceFragment extends Fragment implements View.OnClickListener, TaskListener {
    /**
     * The inflated root view; `onClick` uses its window token to hide the keyboard.
     */
    View view;
    private VolleyCommonTwo volleyCommonTwo;
    TextView textViewBack;
    String url;
    public int pos;
    /**
     * Static view and state fields outlive this fragment instance; each new view overwrites them
     * in `initialization`.
     */
    public static Spinner spinnerType;
    Spinner spinnerOptions;
    public static LinearLayout linearLayoutContent;
    RelativeLayout relativeLayoutOptions;
    EditText editTextOptions, editTextComment, editTextEmail;
    public static TextView textViewSave;
    /**
     * One of "Speed", "Message", "Circle", "Polygon" or "", set only by the type spinner;
     * `onClick` branches on it and the save request sends it as `fence_type`.
     */
    public static String type = "";
    /**
     * Holds "Both", "Exit", "Enter" or "1Shot" from the options spinner.
     */
    public static String option = "";
    public static String typeText = "";
    public static String circleSelectedComment, polygonSelectedComment;
    public static String circleEmail, polygonEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built with this fragment as the `TaskListener`, so replies reach `onTaskComplete`.
        volleyCommonTwo = new VolleyCommonTwo(CreateNewFenceFragment.this, getActivity());
        view = inflater.inflate(R.layout.fragment_create_geofence, container, false);
        initialization();
        return view;
    }

    public void initialization() {
        // Read once, so every later `mDriverList` lookup uses the tracker chosen when this view
        // was created.
        pos = Constance.selectedTrackerPosition;
        textViewBack = view.findViewById(R.id.textViewBack);
        spinnerType = view.findViewById(R.id.spinnerType);
        spinnerOptions = view.findViewById(R.id.spinnerOptions);
        linearLayoutContent = view.findViewById(R.id.linearLayoutContent);
        relativeLayoutOptions = view.findViewById(R.id.relativeLayoutOptions);
        editTextOptions = view.findViewById(R.id.editTextOptions);
        editTextComment = view.findViewById(R.id.editTextComment);
        editTextEmail = view.findViewById(R.id.editTextEmail);
        textViewSave = view.findViewById(R.id.textViewSave);

        // Index 0 is the prompt; selecting it hides the form through the listener's last branch,
        // which `resetForm` relies on.
        String[] typeArray = new String[]{getString(R.string.select_type), getString(R.string.speed_fence), getString(R.string.circle_fence), getString(R.string.message_fence), getString(R.string.polygon_fence)};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, typeArray);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(typeAdapter);

        String[] optionArray = new String[]{getString(R.string.both), getString(R.string.exit), getString(R.string.enter), getString(R.string.oneshot)};
        ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, optionArray);
        optionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOptions.setAdapter(optionsAdapter);

        textViewBack.setOnClickListener(this);
        textViewSave.setOnClickListener(this);

        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = parent.getItemAtPosition(position).toString();
                // Matching is done on the shown labels, so each test compares against the same
                // string resource that filled the array.
                if (selected.equalsIgnoreCase(getString(R.string.speed_fence))) {
                    // Speed prefills the options field with "65" and Message with "ign_on"; the
                    // user can edit them before saving.
                    showSaveForm("65", getString(R.string.speed_fence));
                    type = "Speed";
                } else if (selected.equalsIgnoreCase(getString(R.string.message_fence))) {
                    showSaveForm("ign_on", getString(R.string.message_fence));
                    type = "Message";
                } else if (selected.equalsIgnoreCase(getString(R.string.circle_fence))) {
                    showDrawForm(getString(R.string.circle_fence), getString(R.string.draw_circle));
                    type = "Circle";
                } else if (selected.equalsIgnoreCase(getString(R.string.polygon_fence))) {
                    showDrawForm(getString(R.string.polygon_fence), getString(R.string.draw_polygon));
                    type = "Polygon";
                } else {
                    linearLayoutContent.setVisibility(View.GONE);
                    textViewSave.setVisibility(View.GONE);
                    type = "";
                }
                // Keeps the label as shown, so after choosing the prompt `typeText` holds the
                // prompt text; it is sent as `fence_text`.
                typeText = selected;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spinnerOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = parent.getItemAtPosition(position).toString();
                // No final else, so a label that matches none of these leaves `option` at its
                // previous value.
                if (selected.equalsIgnoreCase(getString(R.string.both))) {
                    option = "Both";
                } else if (selected.equalsIgnoreCase(getString(R.string.exit))) {
                    option = "Exit";
                } else if (selected.equalsIgnoreCase(getString(R.string.enter))) {
                    option = "Enter";
                } else if (selected.equalsIgnoreCase(getString(R.string.oneshot))) {
                    option = "1Shot";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // Speed / Message: the options field (prefilled) and a save button.
    private void showSaveForm(String defaultOption, String name) {
        linearLayoutContent.setVisibility(View.VISIBLE);
        editTextOptions.setVisibility(View.VISIBLE);
        // Speed and Message take a free-text options value, so the options spinner row is hidden.
        relativeLayoutOptions.setVisibility(View.GONE);
        textViewSave.setVisibility(View.VISIBLE);
        editTextOptions.setText(defaultOption);
        editTextComment.setText(name);
        textViewSave.setText(getString(R.string.save_alert));
    }

    // Circle / Polygon: the options spinner and a button leading to the draw screen.
    private void showDrawForm(String name, String buttonText) {
        linearLayoutContent.setVisibility(View.VISIBLE);
        relativeLayoutOptions.setVisibility(View.VISIBLE);
        // Circle and Polygon take their option from the spinner, so the free-text field is hidden.
        editTextOptions.setVisibility(View.GONE);
        textViewSave.setVisibility(View.VISIBLE);
        editTextComment.setText(name);
        textViewSave.setText(buttonText);
    }

    private void resetForm() {
        linearLayoutContent.setVisibility(View.GONE);
        textViewSave.setVisibility(View.GONE);
        // Returning to the prompt lets the type listener clear `type` when the spinner reports the
        // change.
        spinnerType.setSelection(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewBack:
                // The keyboard is hidden before leaving so it does not stay over the previous
                // screen.
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                resetForm();
                getActivity().onBackPressed();
                break;
            case R.id.textViewSave:
                // Save means different things per type; with `type` "" no branch matches and
                // nothing happens.
                if (type.equalsIgnoreCase("Speed") || type.equalsIgnoreCase("Message")) {
                    if (UTILS.isNetworkAvailable(getActivity())) {
                        callAddSpeedMessageFenceAPI();
                    } else {
                        UTILS.showNetworkAlertDialog(getActivity());
                    }
                } else if (type.equalsIgnoreCase("Circle")) {
                    // Values are trimmed and kept in static fields before the draw fragment is
                    // loaded; no request is sent from here for Circle.
                    circleSelectedComment = editTextComment.getText().toString().trim();
                    circleEmail = editTextEmail.getText().toString().trim();
                    ((TrackerActivity) getActivity()).loadFragment(new DrawCircleOnGoogleMapFragment());
                } else if (type.equalsIgnoreCase("Polygon")) {
                    // Same as for Circle, but into the polygon statics.
                    polygonSelectedComment = editTextComment.getText().toString().trim();
                    polygonEmail = editTextEmail.getText().toString().trim();
                    ((TrackerActivity) getActivity()).loadFragment(new DrawPolygonOnGoogleMapFragment());
                }
                break;
        }
    }

    private void callAddSpeedMessageFenceAPI() {
        // The host comes from the selected tracker's record, so different trackers may post to
        // different servers.
        url = "http://" + Constance.mDriverList.get(pos).getServer() + "/webservices/v1/geofence_savekmldata.php";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", Constance.userId);
            // Concatenating with "" turns the id into a JSON string rather than a number.
            jsonObject.put("track_id", "" + Constance.mDriverList.get(pos).getId());
            jsonObject.put("trackinguname", Constance.mDriverList.get(pos).getTrackinguname());
            jsonObject.put("fence_type", type);
            jsonObject.put("fence_text", typeText);
            jsonObject.put("options", editTextOptions.getText().toString().trim());
            jsonObject.put("fence_name", editTextComment.getText().toString().trim());
            jsonObject.put("email", editTextEmail.getText().toString().trim());
            jsonObject.put("message", "1");//static value
            jsonObject.put("alarm", "5");//static value
            jsonObject.put("type", "insert_for_single");

            HashMap<String, String> params = new HashMap<String, String>();
            // The payload is the JSON text, then AES-256 encrypted, then URL-encoded as UTF-8,
            // carried in a single "data" parameter.
            params.put("data", URLEncoder.encode(UTILS.AES256Encryption(jsonObject.toString().trim()), "UTF-8"));
            // 215 is the task code that `onTaskComplete` matches to recognise this reply.
            volleyCommonTwo.makeStringRequest(params, 215, url, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskComplete(String response, int task_type) {
        // Replies with another task code, or a null response, are ignored.
        if (task_type == 215 && response != null) {
            try {
                JSONObject resultObj = new JSONObject(response);
                // The reply is undone in reverse order of the request: URL-decode "data", decrypt
                // it, then parse the JSON.
                String data = URLDecoder.decode(resultObj.getString("data"), "UTF-8");
                JSONObject dataObject = new JSONObject(UTILS.AES256Decryption(data));
                int status = dataObject.getInt("status");
                String message = dataObject.getString("message");
                // Status 200 clears the form and leaves the screen; any other status shows the
                // server's message as a toast and keeps the form filled.
                if (status == 200) {
                    resetForm();
                    // The list reloads when it is shown again with fromCreate set.
                    TrackerActivity.fromCreate = true;
                    // Runs after `fromCreate` is set, so the list screen sees the flag when it is
                    // shown again.
                    getActivity().onBackPressed();
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A reply that fails to parse is only printed; the form stays as it was.
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
