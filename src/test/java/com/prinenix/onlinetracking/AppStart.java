package com.prinenix.onlinetracking;

import android.app.Activity;

import com.constance.Constance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app at LoginActivity in Robolectric against a running stand-in server and prints the
 * screen it reaches (README). With -Dapp.user and -Dapp.password it signs in first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        String user = System.getProperty("app.user");
        Activity screen;
        if (user == null) {
            screen = Robolectric.setupActivity(LoginActivity.class);
        } else {
            screen = StandInBase.signIn(user, System.getProperty("app.password", ""));
            StandInBase.waitFor(() -> !Constance.mDriverList.isEmpty());
        }
        System.out.println(StandInBase.screen(screen));
    }
}
