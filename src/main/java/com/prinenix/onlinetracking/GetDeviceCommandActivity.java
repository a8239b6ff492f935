/*
 * Shows the commands available for one device type and sends a chosen command to the currently
 * selected tracker. onCreate reads the device name from the intent and the tracker index from
 * Constance, and init then requests the command list. onTaskComplete routes each server reply by
 * its task code; the list reply builds the adapter and wires the item clicks. A click opens a
 * dialog chosen by the placeholders in the command string, fills them in, and posts the result
 * through callSendCommandAPI. Every request body is JSON, encrypted with UTILS.AES256Encryption
 * and URL-encoded under a "data" key, and every reply is URL-decoded and decrypted the reverse way
 * before its "status" and "message" are read.
 */
package com.prinenix.onlinetracking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Lansato.TaskListener;
import com.Lansato.VolleyRequestCommon;
import com.adapter.DeviceCommandListAdapter;
import com.constance.Constance;
import com.constance.UTILS;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.model.DeviceCommandModel;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceCommandActivity extends AppCompatActivity implements TaskListener {

    /**
     * Constructed with this activity, which is the TaskListener whose onTaskComplete handles the
     * task codes passed to makeStringRequest (206, 207, 210 and 212).
     */
    private VolleyRequestCommon volleyRequestCommon;
    private PreferenceManager mPrefs;
    /**
     * Starts empty and is replaced whole when the list reply is parsed. Click positions from the
     * adapter index into it, and the adapter is built from this same instance, so both must be
     * reassigned together.
     */
    ArrayList<DeviceCommandModel> deviceCommandList = new ArrayList<>();
    RecyclerView recycleViewDeviceType;
    DeviceCommandListAdapter deviceCommandListAdapter;
    private AlertDialog.Builder builder;
    private AlertDialog alert;
    /**
     * Index into Constance.mDriverList of the tracker that every command and the device-clear
     * action refer to. It is copied once in onCreate, so later changes to
     * Constance.selectedTrackerPosition do not reach this screen.
     */
    private int pos = 0;
    /**
     * Working copy of the command string while placeholders are replaced. It is shared by every
     * dialog, so each send handler first resets it from its own command string before editing it.
     */
    private String send_data;
    /**
     * Taken from the "devicename" intent extra. It is used as the action bar title, as device_type
     * in the list request, and as the device-type field in some send payloads.
     */
    String device_name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_device_type);

        // Must exist before init runs, because init fires the list request straight away.
        volleyRequestCommon = new VolleyRequestCommon(this);
        device_name = getIntent().getStringExtra("devicename");
        mPrefs = new PreferenceManager(GetDeviceCommandActivity.this);
        // The index is fixed here for the rest of this screen's life.
        pos = Constance.selectedTrackerPosition;
        getSupportActionBar().setTitle(device_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs last, because the list request inside it reads device_name, which is only set
        // above.
        init();

    }

    /**
     * Gives the RecyclerView a vertical linear layout with divider lines, then asks the server for
     * the commands. No adapter is attached here; one is attached only after a reply with at least
     * one command arrives.
     */
    private void init() {
        recycleViewDeviceType = findViewById(R.id.recycleViewDeviceType);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recycleViewDeviceType.setLayoutManager(linearLayoutManager);

        // The divider takes the layout manager's orientation so the lines run between the stacked
        // rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recycleViewDeviceType.getContext(),
                linearLayoutManager.getOrientation());
        recycleViewDeviceType.addItemDecoration(dividerItemDecoration);

        callGetDeviceCommandListAPI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All three items are forced visible here, whatever their default visibility in the menu
        // resource.
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_logout).setVisible(true);
        menu.findItem(R.id.action_help).setVisible(true);
        menu.findItem(R.id.action_clear_device).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's up arrow, enabled in onCreate, just closes this screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_logout:
                CreateDialog();
                break;
            case R.id.action_help:
                Intent in = new Intent(GetDeviceCommandActivity.this, WebViewForPdf.class);
                startActivity(in);
                break;
            case R.id.action_clear_device:
                CreateDeviceClearDialog();
                break;
        }
        // The super result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);


    }

    /**
     * Asks for confirmation, then clears the saved device type of the selected tracker and sends
     * the user back to GetDeviceTypeActivity to pick a type again. Cancel only dismisses the
     * dialog and changes nothing.
     */
    private void CreateDeviceClearDialog() {
        builder = new AlertDialog.Builder(this);

        builder.setMessage(getApplicationContext().getResources().getString(R.string.clear_device_message)).setCancelable(false)
                .setPositiveButton(getString(R.string.clear), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // Checks every entry rather than stopping at the first match, so duplicate
                        // entries for the same tracker username (compared ignoring case) are all
                        // cleared to an empty device type.
                        for(int i=0; i<Constance.listSelectedDeviceType.size(); i++) {

                            if (Constance.listSelectedDeviceType.get(i).getTrackingUName().equalsIgnoreCase(
                                    Constance.mDriverList.get(pos).getTrackinguname())) {
                                Constance.listSelectedDeviceType.get(i).setDeviceType("");
                            }
                        }
                        // This screen is finished after the type screen starts, so back navigation
                        // does not return to a command list for a type that was just cleared.
                        Intent in = new Intent(GetDeviceCommandActivity.this, GetDeviceTypeActivity.class);
                        startActivity(in);
                        finish();

                    }
                }).setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }
                });

        alert = builder.create();
        alert.show();
    }

    /**
     * Saves through mPrefs on every pause in the order open, edit, set list, commit, so changes
     * such as a cleared device type are written through this sequence.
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
     * Confirms logout, then posts the device id and token to the logout endpoint. The reply is
     * handled under task code 210 in onTaskComplete.
     */
    private void CreateDialog() {

        builder = new AlertDialog.Builder(this);

        builder.setMessage(getApplicationContext().getResources().getString(R.string.logout_message)).setCancelable(false)
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        JSONObject postObj = new JSONObject();
                        try {
                            postObj.put("device_id", Constance.deviceID);
                            postObj.put("token", Constance.token);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Without a network the user sees the network alert and no request is
                        // made.
                        if (UTILS.isNetworkAvailable(GetDeviceCommandActivity.this)) {
                            callLogOutAPI(postObj);
                        } else {
                            UTILS.showNetworkAlertDialog(GetDeviceCommandActivity.this);
                        }
                    }
                }).setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }
                });

        alert = builder.create();
        alert.show();
    }

    public void dialogForModeTwoValue(final String cmd_data) {

        LinearLayout ll = new LinearLayout(this);

        LinearLayout.LayoutParams parentLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(parentLayout);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout layout = new RelativeLayout(this);
        // Width 0 with weight 1 on both containers makes the two spinners split the row equally.
        // The margins are mirrored (30/15 and 15/30), so the outer edges get the wider gap.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(30, 30, 15, 0);
        layout.setLayoutParams(params);
        layout.setBackground(getResources().getDrawable(R.drawable.rounded_shape));

        final Spinner spinnerStartTime = new Spinner(this);
        spinnerStartTime.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 24 start times in half-hour steps from 00:00 to 11:30. The chosen text is inserted
        // verbatim into the command.
        String[] timeArray = {"00:00","00:30","01:00","01:30","02:00","02:30","03:00", "03:30","04:00","04:30",
                "05:00","05:30","06:00","06:30","07:00", "07:30", "08:00", "08:30", "09:00", "09:30", "10:00", "10:30", "11:00", "11:30"};

        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, timeArray);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStartTime.setAdapter(adapter1);

        layout.addView(spinnerStartTime);

        RelativeLayout layout2 = new RelativeLayout(this);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params2.setMargins(15, 30, 30, 0);
        layout2.setLayoutParams(params2);
        layout2.setBackground(getResources().getDrawable(R.drawable.rounded_shape));

        final Spinner spinnerSendTime = new Spinner(this);
        spinnerSendTime.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Send-time choices from 1 to 12, inserted verbatim as text.
        String[] timeIntervalArray = {"1", "2","3","4","5","6","7", "8","9","10","11","12"};

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, timeIntervalArray);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSendTime.setAdapter(adapter2);

        layout2.addView(spinnerSendTime);

        ll.addView(layout);
        ll.addView(layout2);

        // The builder's positive listener is an empty placeholder. The real handler is attached to
        // the button in onShow, which replaces the default click behaviour, so the dialog closes
        // only when that handler dismisses it.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(ll)
                .setMessage(getString(R.string.mode_two_dialog_message))
                .setPositiveButton(getString(R.string.alert_btn), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        // The positive button exists only once the dialog is shown, which is why its handler is
        // attached here and not before show().
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The template is reset on every click so earlier substitutions do not
                        // carry over.
                        send_data = cmd_data;
                        alertDialog.dismiss(); // Close alert Dialog
                        // The first spinner fills @Start_Time@ and the second fills @Send_Time@.
                        // For example, a template "X,@Start_Time@,@Send_Time@" with 01:30 and 4
                        // selected becomes "X,01:30,4".
                        send_data = send_data.replace("@Start_Time@", spinnerStartTime.getSelectedItem().toString().trim());
                        send_data = send_data.replace("@Send_Time@", spinnerSendTime.getSelectedItem().toString().trim());

                        JSONObject postObj = new JSONObject();
                        try {
                            // The payload carries the tracker username and the filled command
                            // under the generic keys, again under the GT_ keys, and the device
                            // name.
                            postObj.put("trackinguname", Constance.mDriverList.get(pos).getTrackinguname());
                            postObj.put("command_s", send_data);
                            postObj.put("GT_trackid", Constance.mDriverList.get(pos).getTrackinguname());
                            postObj.put("GT_commant_string", send_data);
                            postObj.put("GT710_device_type", device_name);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // With no network this branch does nothing; no request is made and no
                        // alert is shown.
                        if (UTILS.isNetworkAvailable(GetDeviceCommandActivity.this)) {
                            callSendCommandAPI(postObj);
                        }
                    }
                });
            }
        });

        alertDialog.show();

    }

    public void dialogForActiveModeValue(final String cmd_data) {

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        final EditText activeMode = new EditText(this);
        activeMode.setHint(getString(R.string.hint_active_command));

        final EditText minutes = new EditText(this);
        minutes.setHint(getString(R.string.hint_enter_minutes));

        final EditText seconds = new EditText(this);
        seconds.setHint(getString(R.string.hint_enter_second));

        // The fields are stacked vertically in this order, matching the order of the checks below.
        ll.addView(activeMode);
        ll.addView(minutes);
        ll.addView(seconds);

        final InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(ll)
                .setMessage(getString(R.string.active_mode_dialog_message))
                .setPositiveButton(getString(R.string.alert_btn), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                // As in the other dialogs, the button handler is replaced after show so that
                // failed validation can keep the dialog open.
                Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        send_data = cmd_data;
                        // The fields are checked top to bottom, and only the first empty one
                        // (after trimming) gets a toast. The dialog stays open so the user can
                        // correct it.
                        if (activeMode.getText().toString().trim().equalsIgnoreCase("")) {
                            Toast.makeText(GetDeviceCommandActivity.this,
                                    getApplicationContext().getResources().getString(R.string.please_enter_active_mode),
                                    Toast.LENGTH_LONG).show();
                        } else if (minutes.getText().toString().trim().equalsIgnoreCase("")) {
                            Toast.makeText(GetDeviceCommandActivity.this,
                                    getApplicationContext().getResources().getString(R.string.please_enter_minutes),
                                    Toast.LENGTH_LONG).show();
                        } else if (seconds.getText().toString().trim().equalsIgnoreCase("")) {
                            Toast.makeText(GetDeviceCommandActivity.this,
                                    getApplicationContext().getResources().getString(R.string.please_enter_seconds),
                                    Toast.LENGTH_LONG).show();
                        } else {


                            // The dialog closes only after all three fields are non-empty. For
                            // example, "AM,@Active_Mode@,@Mode_Min@,@Mode_Sec@" with 2, 5 and 30
                            // becomes "AM,2,5,30". The fields are not checked for being numbers.
                            alertDialog.dismiss(); // Close alert Dialog
                            send_data = send_data.replace("@Active_Mode@", activeMode.getText().toString().trim());
                            send_data = send_data.replace("@Mode_Min@", minutes.getText().toString().trim());
                            send_data = send_data.replace("@Mode_Sec@", seconds.getText().toString().trim());

                            JSONObject postObj = new JSONObject();
                            try {
                                // Alongside the generic trackinguname and command_s, the payload
                                // repeats the tracker under GT_AM_trackid, the command under
                                // command_string, and includes the device name.
                                postObj.put("trackinguname", Constance.mDriverList.get(pos).getTrackinguname());
                                postObj.put("command_s", send_data);
                                postObj.put("GT_AM_trackid", Constance.mDriverList.get(pos).getTrackinguname());
                                postObj.put("command_string", send_data);
                                postObj.put("GT710_device_type", device_name);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (UTILS.isNetworkAvailable(GetDeviceCommandActivity.this)) {
                                callSendCommandAPI(postObj);
                            }
                        }
                    }
                });
            }
        });

        alertDialog.show();

    }

    public void dialogForValue(final String cmd_data, final String cmd_title) {

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        final EditText text_value = new EditText(this);
        text_value.setHint(getResources().getString(R.string.hint_text));

        ll.addView(text_value);

        final InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(ll)
                .setTitle(cmd_title)
                .setPositiveButton(getResources().getString(R.string.alert_btn), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                // Opens the soft keyboard on the field as soon as the dialog appears, so the user
                // can type without tapping first.
                imgr.showSoftInput(text_value, 0);
                text_value.requestFocus();
                Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Trimmed input is used both for the empty check and for the substitution.
                        String value = text_value.getText().toString().trim();

                        send_data = cmd_data;
                        // Empty input shows a toast and leaves the dialog open for another try.
                        if (value.equalsIgnoreCase("")) {
                            Toast.makeText(GetDeviceCommandActivity.this,
                                    getApplicationContext().getResources().getString(R.string.enter_value_message),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            alertDialog.dismiss(); // Close alert Dialog
                            // Both the upper-case and lower-case username placeholders are
                            // recognised and replaced with the selected tracker's trackinguname.
                            if (cmd_data.contains("@UNAME@") || cmd_data.contains("@uname@")) {

                                if (cmd_data.contains("@UNAME@"))
                                    send_data = cmd_data.replace("@UNAME@", Constance.mDriverList.get(pos).getTrackinguname());
                                if (cmd_data.contains("@uname@"))
                                    send_data = cmd_data.replace("@uname@", Constance.mDriverList.get(pos).getTrackinguname());

                            }
                            // Both spellings of the value placeholder get the same trimmed input.
                            // For example, "SET@VALUE@" with input " 30 " becomes "SET30".
                            send_data = send_data.replace("@VALUE@", value).replace("@value@", value);


                            // This payload has only the generic trackinguname and command_s keys,
                            // unlike the mode dialogs.
                            JSONObject postObj = new JSONObject();
                            try {
                                postObj.put("trackinguname", Constance.mDriverList.get(pos).getTrackinguname());
                                postObj.put("command_s", send_data);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            if (UTILS.isNetworkAvailable(GetDeviceCommandActivity.this)) {
                                callSendCommandAPI(postObj);
                            }
                        }
                    }
                });
            }
        });

        alertDialog.show();


    }


    /**
     * Must run after deviceCommandListAdapter is created; onTaskComplete calls it right after
     * building each new adapter.
     */
    private void setListener() {
        deviceCommandListAdapter.setOnItemClickListener(new DeviceCommandListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // The raw command string decides which input dialog is shown, if any.
                final String command_data = deviceCommandList.get(position).getCommand_string();

                // Placeholder groups are tested in a fixed order: value, then active mode, then
                // start/send time. A command holding placeholders from more than one group goes to
                // the first group that matches.
                if (command_data.contains("@VALUE@") || command_data.contains("@value@")) {
                    dialogForValue(deviceCommandList.get(position).getCommand_string(),
                            deviceCommandList.get(position).getName());
                } else if (command_data.contains("@Active_Mode@") || command_data.contains("@Mode_Sec@") || command_data.contains("@Mode_Min@")) {
                    dialogForActiveModeValue(command_data);
                } else if (command_data.contains("@Start_Time@") || command_data.contains("@Send_Time@")) {
                    dialogForModeTwoValue(command_data);
                } else {





                    // Commands with no input placeholders get only a confirmation naming the
                    // command before they are sent.
                    AlertDialog.Builder builder = new AlertDialog.Builder(GetDeviceCommandActivity.this);
                    builder.setMessage(getApplicationContext().getResources().getString(R.string.send_command_message) + " " + deviceCommandList.get(position).getName() + " ?");
                    builder.setPositiveButton(getResources().getString(R.string.alert_btn), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            send_data = command_data;
                            // There are three send paths. A username placeholder is filled first;
                            // otherwise commands containing cancel#, WHERE# or VERSION# get extra
                            // GT710 fields; all others send only the two generic keys.
                            if (command_data.contains("@UNAME@") || command_data.contains("@uname@")) {

                                if (command_data.contains("@UNAME@"))
                                    send_data = command_data.replace("@UNAME@", Constance.mDriverList.get(pos).getTrackinguname());
                                if (command_data.contains("@uname@"))
                                    send_data = command_data.replace("@uname@", Constance.mDriverList.get(pos).getTrackinguname());


                                JSONObject postObj = new JSONObject();
                                try {
                                    postObj.put("trackinguname", Constance.mDriverList.get(pos).getTrackinguname());
                                    postObj.put("command_s", send_data);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (UTILS.isNetworkAvailable(GetDeviceCommandActivity.this)) {
                                    callSendCommandAPI(postObj);
                                }

                            } else if (command_data.contains("cancel#") || command_data.contains("WHERE#") || command_data.contains("VERSION#")) {

                                JSONObject postObj = new JSONObject();
                                try {
                                    postObj.put("trackinguname", Constance.mDriverList.get(pos).getTrackinguname());
                                    postObj.put("command_s", send_data);
                                    postObj.put("GT710_btn_trackid", Constance.mDriverList.get(pos).getTrackinguname());
                                    postObj.put("GT710_btn_com_str", send_data);
                                    postObj.put("GT710_btn_dev_typ", device_name);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (UTILS.isNetworkAvailable(GetDeviceCommandActivity.this)) {
                                    callSendCommandAPI(postObj);
                                }

                            } else {
                                JSONObject postObj = new JSONObject();
                                try {
                                    postObj.put("trackinguname", Constance.mDriverList.get(pos).getTrackinguname());
                                    postObj.put("command_s", send_data);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (UTILS.isNetworkAvailable(GetDeviceCommandActivity.this)) {
                                    callSendCommandAPI(postObj);
                                }
                            }
                        }
                    });
                    // Cancel does nothing beyond the dialog's own dismissal, and
                    // setCancelable(false) means only the two buttons can close it.
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
                    // Set other dialog properties
                    builder.setCancelable(false);
                    // show() returns the built dialog. The message TextView can only be looked up
                    // after that, to center the question text.
                    AlertDialog alert = builder.show();
                    TextView messageText = alert.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);

                }


            }
        });
    }

    /**
     * Sends the device name as device_type under task code 206. Any failure while building or
     * encrypting the body is only logged, and then no request is made.
     */
    public void callGetDeviceCommandListAPI() {
        try {
            JSONObject postObj = new JSONObject();
            postObj.put("device_type", device_name);


            HashMap<String, String> hashMap = new HashMap<>();
            // The encrypted text is URL-encoded as UTF-8 before it is placed in the form map.
            hashMap.put("data", URLEncoder.encode(UTILS.AES256Encryption(postObj.toString().trim()), "UTF-8"));

            volleyRequestCommon.makeStringRequest(hashMap, 206, "https://service.example/api/auth/v2/webgetcommand", true);

        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a new token for Constance.user_name under task code 212. It is called only when the
     * list request returns status 401. Unlike the other calls, it passes false as the last
     * argument.
     */
    private void callRefreshTokenAPI() {
        try {
            JSONObject loginJson = new JSONObject();
            loginJson.put("username", Constance.user_name);


            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("data", URLEncoder.encode(UTILS.AES256Encryption(loginJson.toString().trim()), "UTF-8"));

            // A successful reply stores the new token and retries the command list in
            // onTaskComplete.
            volleyRequestCommon.makeStringRequest(hashMap, 212, "https://service.example/api/auth/v2/get-refresh-token", false);

        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Wraps any prepared command payload, from all four dialog paths, into the encrypted "data"
     * form field under task code 207.
     */
    public void callSendCommandAPI(final JSONObject cmdJson) {
        try {

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("data", URLEncoder.encode(UTILS.AES256Encryption(cmdJson.toString().trim()), "UTF-8"));

            volleyRequestCommon.makeStringRequest(hashMap, 207, "https://service.example/api/auth/v2/getstring", true);

        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        }
    }


    /**
     * Sends the logout payload built in CreateDialog under task code 210. Success is handled by
     * setLogoutParams in onTaskComplete.
     */
    public void callLogOutAPI(JSONObject postObj) {
        try {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("data", URLEncoder.encode(UTILS.AES256Encryption(postObj.toString().trim()), "UTF-8"));

            volleyRequestCommon.makeStringRequest(hashMap, 210, "https://service.example/api/auth/v2/logout", true);

        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        }
    }

    /**
     * Each branch unwraps the same envelope: the outer "data" string is URL-decoded, decrypted and
     * parsed, and then "status" and "message" are read. For codes 206, 207 and 210, a null
     * response is ignored without notice.
     */
    @Override
    public void onTaskComplete(String response, int task_code) {

        if (task_code == 206 && response != null) {
            try {
                JSONObject mainJson = new JSONObject(response);
                String responseString = mainJson.getString("data");
                String decryptedString = UTILS.AES256Decryption(URLDecoder.decode(responseString, "UTF-8"));
                JSONObject commandJson = new JSONObject(decryptedString);

                int statusCode = commandJson.getInt("status");

                String message = commandJson.getString("message");
                if (statusCode == 200) {
                    // The commands sit under the key "Command Info". The array is turned into
                    // DeviceCommandModel objects by Gson through a TypeToken, because the generic
                    // list type is otherwise erased.
                    JSONArray deviceArray = commandJson.getJSONArray("Command Info");
                    if (deviceArray.length() > 0) {
                        Type listType = new TypeToken<ArrayList<DeviceCommandModel>>() {
                        }.getType();
                        // The list, the adapter and the click listener are all rebuilt together,
                        // so a repeat reply after a token refresh replaces the screen contents
                        // instead of appending to them.
                        deviceCommandList = new GsonBuilder().create().fromJson(deviceArray.toString(), listType);
                        deviceCommandListAdapter = new DeviceCommandListAdapter(this, deviceCommandList);
                        recycleViewDeviceType.setAdapter(deviceCommandListAdapter);
                        setListener();
                    } else {
                        // An empty array only shows a toast, and the RecyclerView keeps whatever
                        // it showed before.
                        Toast.makeText(getApplicationContext(), "" + getResources().getString(R.string.alert_nocommand), Toast.LENGTH_LONG).show();

                    }
                } else if (statusCode == 401) {
                    // A 401 starts a token refresh. That refresh's reply then calls
                    // callGetDeviceCommandListAPI again, so the list loads without user action.
                    callRefreshTokenAPI();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException je) {
                je.printStackTrace();
            } catch (UnsupportedEncodingException ue) {
                ue.printStackTrace();
            }
        } else if (task_code == 207 && response != null) {
            try {
                JSONObject mainJson = new JSONObject(response);
                String responseString = mainJson.getString("data");
                String decryptedString = UTILS.AES256Decryption(URLDecoder.decode(responseString, "UTF-8"));
                JSONObject sendJson = new JSONObject(decryptedString);
                int statusCode = sendJson.getInt("status");
                String message = sendJson.getString("message");
                if (statusCode == 200) {
                    // The server message is shown whether or not the command succeeded; the status
                    // only chooses between two identical toasts.
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException je) {
                je.printStackTrace();
            } catch (UnsupportedEncodingException ue) {
                ue.printStackTrace();
            }
        } else if (task_code == 210 && response != null) {
            try {
                JSONObject mainJson = new JSONObject(response);
                String responseString = mainJson.getString("data");
                String decryptedString = UTILS.AES256Decryption(URLDecoder.decode(responseString, "UTF-8"));
                JSONObject logoutJson = new JSONObject(decryptedString);
                int statusCode = logoutJson.getInt("status");
                String message = logoutJson.getString("message");
                if (statusCode == 200) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    // Only a 200 logout clears the session. Any other status leaves the user
                    // logged in after the toast.
                    setLogoutParams();

                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException je) {
                je.printStackTrace();
            } catch (UnsupportedEncodingException ue) {
                ue.printStackTrace();
            }
        } else if (task_code == 212) {
            try {
                if (response != null) {
                    JSONObject mainObject = new JSONObject(response);
                    String responseString = mainObject.getString("data");
                    String decryptedString = UTILS.AES256Decryption(URLDecoder.decode(responseString, "UTF-8"));
                    JSONObject objRes = new JSONObject(decryptedString);
                    int statusCode = objRes.getInt("status");
                    String message = objRes.getString("message");
                    if (statusCode == 200) {
                        // The new token sits in the decrypted object's own "data" field. It
                        // replaces Constance.token and is saved through storeInPrefs before the
                        // list is requested again with it.
                        String newToken = objRes.getString("data");
                        Constance.token = newToken;
                        mPrefs.getPrefs();
                        mPrefs.editPrefs();
                        mPrefs.storeInPrefs();
                        callGetDeviceCommandListAPI();
                    } else {
                        // A refresh refused by the server ends the session after showing the
                        // server's message.
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        setLogoutParams();
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
                setLogoutParams();
            } catch (UnsupportedEncodingException ue) {
                ue.printStackTrace();
                setLogoutParams();
            }
        }
    }

    /**
     * Ends the session: resets the login and group-edit flags, clears the stored preferences, and
     * returns to LoginActivity.
     */
    private void setLogoutParams() {
        Constance.isGrpEdit = false;
        Constance.logged_in = false;
        mPrefs.getPrefs();
        mPrefs.editPrefs();
        mPrefs.clearPrefs();
        mPrefs.commitPrefs();
        Intent i = new Intent(GetDeviceCommandActivity.this, LoginActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing LoginActivity in the task
        // are removed, and this screen is finished explicitly as well.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
