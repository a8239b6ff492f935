package com.prinenix.onlinetracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.MyApplication;
import com.constance.Constance;
import com.model.GeofenceModel;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TrackingServer;

/** Runs each test against a fresh stand-in server on a free port, with the app's setting pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInBase {
    protected TrackingServer server;
    /** The controller of the activity that open() started last (to take it through its lifecycle). */
    protected static ActivityController<? extends Activity> opened;

    @Before
    public void startServer() throws Exception {
        server = TrackingServer.start(0, 3600);
        System.setProperty("onlinetracking.server", server.host());
        Constance.logged_in = false;
        Constance.isGoogleMap = false;
        Constance.isGrpEdit = false;
        Constance.mDriverList.clear();
        Constance.listSelectedDeviceType.clear();
        Constance.selectedGeofenceModel = new GeofenceModel();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (replies arrive on Volley's threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until every request the app sent has been answered and handled (a user
     * acts on a screen only after that; Robolectric would act in between).
     */
    public static void settle() {
        waitFor(() -> {
            int[] pending = {0};
            MyApplication.getInstance().getRequestQueue().cancelAll(r -> { // counts, cancels none
                pending[0]++;
                return false;
            });
            return pending[0] == 0;
        });
    }

    /** Signs in on LoginActivity as a user would and returns the screen it opens. */
    public static Activity signIn(String user, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextUserName)).setText(user);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        return next(login);
    }

    /** Starts the activity that the given one started last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts an activity and lays out its views before onResume sends its requests: the stand-in
     * answers faster than Robolectric's first frame, which a device never does.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).visible();
        opened = controller;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.resume().postResume().get();
    }

    /** The texts a user sees on the screen, one visible TextView a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"\n");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
