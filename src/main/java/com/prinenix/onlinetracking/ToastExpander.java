/*
 * Keeps a toast up past one short duration by showing it again from a background thread, sleeping
 * 1750 ms after each show and adding the measured time until the total passes the requested
 * duration.
 */
package com.prinenix.onlinetracking;

import android.util.Log;
import android.widget.Toast;

public class ToastExpander {

    public static final String TAG = "ToastExpander";

    /**
     * For 4000 ms, the passes end near 1750, 3500 and 5250 ms, so the toast is shown three times.
     */
    public static void showFor(final Toast aToast, final long durationInMilliseconds) {

        aToast.setDuration(Toast.LENGTH_SHORT);

        new Thread() {
            @Override
            public void run() {
                long timeElapsed = 0;
                try {
                    while (timeElapsed <= durationInMilliseconds) {
                        long startTime = System.currentTimeMillis();
                        aToast.show();
                        sleep(3500 / 2);
                        long endTime = System.currentTimeMillis();
                        timeElapsed += (endTime - startTime);
                    }
                }
                catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }.start();

    }

}
