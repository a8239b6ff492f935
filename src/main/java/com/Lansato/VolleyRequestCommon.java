/*
 * Sends a form-encoded POST through the application-wide Volley queue, tagged with the user's id
 * and bearer token, and returns the reply or the error's text to a TaskListener with the caller's
 * task number. The listener is the Activity or Fragment given to the constructor, cast at
 * construction, so it must implement TaskListener. With isShow set, a non-cancelable progress
 * dialog is created on the UI thread before the request is queued and dismissed in both callbacks,
 * through the field that showDialog and hideDialog share.
 */
package com.Lansato;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.MyApplication;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.constance.Constance;
import com.prinenix.onlinetracking.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VolleyRequestCommon {
    Activity context;
    /**
     * Null until the first request with isShow set, which the null checks in showDialog and
     * hideDialog allow for.
     */
    ProgressDialog progressDialog;
    TaskListener taskListener;


    public VolleyRequestCommon(Activity context) {
        this.context = context;
        taskListener = (TaskListener) context;
    }

    /**
     * Results go to the fragment; the activity is used for the UI thread, string resources and the
     * dialog.
     */
    public VolleyRequestCommon(Fragment fragment, Activity act) {
        this.context = act;
        taskListener = (TaskListener) fragment;
    }

    public void makeStringRequest(final HashMap<String, String> params, final int int_task_type, String url, final boolean isShow) {
        if (isShow) {
            context.runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(context.getResources().getString(R.string.loading));
                    progressDialog.setIndeterminate(false);
                    showDialog();

                }
            });
        }

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @SuppressLint("LongLogTag")
            @Override
            public void onResponse(String response) {
                Log.d("MY", "Response: " + response);
                if (isShow)
                    hideDialog();
                // The listener gets the body here and error.toString() on failure through the same
                // method, told apart only by content.
                taskListener.onTaskComplete(response, int_task_type);
            }
        }, new Response.ErrorListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("My", "Error: " + error.getMessage());
                if (isShow)
                    hideDialog();
                taskListener.onTaskComplete(error.toString(), int_task_type);
            }
        }) {
            // Volley reads this while building the body, so later changes to the caller's map
            // before sending are included.
            @Override
            protected Map<String, String> getParams() {
                String TAG = "Params";
                Log.e(TAG, "" + params);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                Log.e("device-id", " " + Constance.deviceID);
                headers.put("X-localization", Locale.getDefault().getLanguage());
                headers.put("userId", Constance.userId);
                // Produces "Bearer " followed by the token; if the token is null the header reads
                // "Bearer null".
                headers.put("Authorization", "Bearer " + Constance.token);

                return headers;
            }
        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        // Waits 40000 ms at first, then retries with Volley's default count and backoff
        // multiplier; setShouldCache(false) keeps replies out of Volley's cache.
        strReq.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyApplication.getInstance().addToRequestQueue(strReq, "req_login");
    }

    public void showDialog() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    public void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
