/*
 * Stores the process-wide Application instance in a static field at onCreate and builds one shared
 * Volley queue lazily on first use. Requests are tagged with the caller's tag and then added to
 * that queue.
 */
package com;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.constance.UTILS;

/**
 * The application object. It owns the Volley request queue every screen sends through; the queue's
 * HurlStack passes each URL through UTILS.serverUrl.
 */
public class MyApplication extends Application {

    public static final String TAG = MyApplication.class.getSimpleName();

    private static MyApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment has run.
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Created on the first request rather than in onCreate, with the application itself as the
        // context.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this, new HurlStack(url -> UTILS.serverUrl(url)));
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }
}
