package com.Lansato;

/**
 * Receives the result of a Volley request: the response body, or VolleyError.toString() on error,
 * together with the request code the caller passed.
 */
public interface TaskListener {
    void onTaskComplete(String response, int requestCode);
}
