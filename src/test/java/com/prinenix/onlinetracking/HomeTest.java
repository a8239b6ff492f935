/*
 * Checks what a user does on the home screen reached through LoginActivity: sign-in validation and
 * the stored session, the guest view without groups, and the tracks and groups tabs with their
 * edit menu. It also checks which screens rows open for each stored map type, help, log-out, and
 * token renewal. Sessions are read back from the "onlinetracking" SharedPreferences through
 * prefs() and from static Constance fields, and then compared against the TrackingServer in
 * `server`. restart() builds LoginActivity again, so a saved session is expected to forward
 * straight to home.
 */
package com.prinenix.onlinetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.constance.Constance;
import com.quarezo.activity.GroupMapActivity;
import com.quarezo.activity.TrackerActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TrackingServer;

/** What a user does on the home screen, from LoginActivity against the stand-in server. */
public class HomeTest extends StandInBase {

    private static SharedPreferences prefs(Activity a) {
        // The file name and private mode must match what the app writes, or every read here sees
        // an empty file.
        return a.getSharedPreferences("onlinetracking", Activity.MODE_PRIVATE);
    }

    /** Taps a row of a list and returns the screen this asks for. */
    private static Intent tap(Activity on, RecyclerView list, int position) {
        // getNextStartedActivity consumes the recorded Intent and returns null if the tap started
        // nothing.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(on).getNextStartedActivity();
    }

    private static void toast(String text) {
        // Waits instead of reading once, since the toast may only come after a server reply.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void logOut(TabTwoActivity home, int button) {
        shadowOf(home).clickMenuItem(R.id.action_logout);
        // button is DialogInterface.BUTTON_POSITIVE to confirm or BUTTON_NEGATIVE to cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** Once the stored session is there, the app opens home directly (a restart). */
    private static TabTwoActivity restart() {
        // setupActivity runs create, start and resume, and next() returns the screen the login
        // screen started from the saved session.
        return (TabTwoActivity) next(Robolectric.setupActivity(LoginActivity.class));
    }

    @Test
    public void signIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("user123");
        login.findViewById(R.id.buttonLogin).performClick();
        // A password without a user name is refused before any request.
        assertEquals(login.getString(R.string.login_empty_message), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.editTextUserName)).setText("user");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("user12");
        login.findViewById(R.id.buttonLogin).performClick();
        // A wrong password leaves the login screen open and gives the server no token.
        toast("Invalid username or password");
        assertFalse(login.isFinishing());
        assertFalse(server.hasValidToken("user"));

        assertTrue(signIn("user", "user123") instanceof TabTwoActivity);
        assertTrue(server.hasValidToken("user"));
        // The session lives both in static Constance fields and in preferences, and the stored
        // token must equal the static one.
        assertEquals("user", Constance.userType);
        assertEquals("101", Constance.userId);
        assertEquals(Constance.token, prefs(login).getString("token", null));
        assertTrue(prefs(login).getBoolean("logged_in", false));
        assertTrue(restart() instanceof TabTwoActivity);
    }

    @Test
    public void myTrackers_guestHasNoGroupsPage() {
        TabTwoActivity home = (TabTwoActivity) signIn("guest", "guest123");
        toast("Groups are not available for guest accounts");
        assertEquals(View.GONE, home.findViewById(R.id.linearLayoutHeader).getVisibility());
        // The pager holds only the tracks page for a guest.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(2, home.recycleViewTracks.getAdapter().getItemCount());
        for (TrackingServer.Tracker t : server.trackers("guest")) {
            // Each guest tracker appears as its driver line followed by its indented name.
            assertTrue(screen(home).contains(t.driver + "\n  " + t.name + "\n"));
        }
    }

    @Test
    public void myGroupsWithAllOnTop() {
        TabTwoActivity home = (TabTwoActivity) signIn("user", "user123");
        home.findViewById(R.id.groups).performClick();
        waitFor(() -> home.mGroupList.size() == 3);
        // "All" comes first, then the server's groups in server order.
        assertTrue(screen(home).contains("  All\n  North fleet\n  Lake side\n"));
    }

    @Test
    public void switchTracksAndGroups() {
        TabTwoActivity home = (TabTwoActivity) signIn("user", "user123");
        ViewPager pager = home.findViewById(R.id.viewPager);
        Menu menu = home.menu;
        home.findViewById(R.id.groups).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(menu.findItem(R.id.action_edit).isVisible());
        assertFalse(menu.findItem(R.id.action_save).isVisible());
        // Edit swaps the menu item to Save and hides the add button, and Save swaps both back.
        home.onOptionsItemSelected(menu.findItem(R.id.action_edit));
        assertTrue(menu.findItem(R.id.action_save).isVisible());
        assertFalse(menu.findItem(R.id.action_edit).isVisible());
        assertEquals(View.GONE, home.buttonAddGroup.getVisibility());
        home.onOptionsItemSelected(menu.findItem(R.id.action_save));
        assertTrue(menu.findItem(R.id.action_edit).isVisible());
        assertEquals(View.VISIBLE, home.buttonAddGroup.getVisibility());
        // On the tracks tab neither Edit nor Save is shown.
        home.findViewById(R.id.tracks).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(menu.findItem(R.id.action_edit).isVisible());
        assertFalse(menu.findItem(R.id.action_save).isVisible());
    }

    @Test
    public void groupsTabKeepsEditWhenTheMenuIsPreparedAgain() {
        TabTwoActivity home = (TabTwoActivity) signIn("user", "user123");
        home.findViewById(R.id.groups).performClick();
        home.invalidateOptionsMenu(); // the menu is built and prepared again
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.menu.findItem(R.id.action_edit).isVisible());
        assertFalse(home.menu.findItem(R.id.action_save).isVisible());
    }

    @Test
    public void mapTypeDecidesScreens() {
        TabTwoActivity home = (TabTwoActivity) signIn("user", "user123");
        // Waits until the map-type preference is true and the groups have loaded, since row taps
        // depend on both.
        waitFor(() -> prefs(home).getBoolean("isGoogleMap", false) && home.mGroupList.size() == 3);
        settle();
        // For a Google-map user a tracker row opens TrackerActivity, and group row 2 opens
        // GroupMapActivity with groupId "2".
        assertEquals(TrackerActivity.class.getName(), tap(home, home.recycleViewTracks, 1).getComponent().getClassName());
        home.findViewById(R.id.groups).performClick();
        Intent group = tap(home, home.recycleViewGroups, 2);
        assertEquals(GroupMapActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("2", group.getStringExtra("groupId"));

        settle();
        logOut(home, DialogInterface.BUTTON_POSITIVE);
        waitFor(home::isFinishing);
        TabTwoActivity osm = (TabTwoActivity) signIn("osmuser", "osm123");
        waitFor(() -> prefs(osm).contains("isGoogleMap") && osm.mGroupList.size() == 3);
        settle();
        // For the osmdroid user the preference is stored as false, and rows open TabFourActivity
        // and GroupActivity.
        assertFalse(prefs(osm).getBoolean("isGoogleMap", true));
        assertEquals(TabFourActivity.class.getName(), tap(osm, osm.recycleViewTracks, 0).getComponent().getClassName());
        osm.findViewById(R.id.groups).performClick();
        assertEquals(GroupActivity.class.getName(), tap(osm, osm.recycleViewGroups, 0).getComponent().getClassName());
    }

    @Test
    public void help() throws Exception {
        TabTwoActivity home = (TabTwoActivity) signIn("user", "user123");
        shadowOf(home).clickMenuItem(R.id.action_help);
        WebViewForPdf help = (WebViewForPdf) next(home);
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        try (InputStream in = help.getAssets().open("help.html")) {
            // The bundled help page must include a Groups section.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>Groups</h2>"));
        }
    }

    @Test
    public void logOutAfterConfirmation() {
        TabTwoActivity home = (TabTwoActivity) signIn("user", "user123");
        settle();
        // Cancelling keeps both the screen and the server session.
        logOut(home, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        assertTrue(server.hasValidToken("user"));
        logOut(home, DialogInterface.BUTTON_POSITIVE);
        toast("Logged out successfully");
        waitFor(home::isFinishing);
        assertFalse(server.hasValidToken("user"));
        // Log-out removes every stored preference.
        assertTrue(prefs(home).getAll().isEmpty());
        Activity login = next(home);
        assertTrue(login instanceof LoginActivity);
        assertFalse(login.isFinishing());
    }

    @Test
    public void expiredTokenIsRefreshedOrLogsOut() {
        TabTwoActivity home = (TabTwoActivity) signIn("user", "user123");
        settle();
        String old = Constance.token;
        server.expireToken("user");
        // With the list cleared, the wait below can only pass once the trackers are fetched again
        // after renewal.
        Constance.mDriverList.clear();
        TabTwoActivity again = restart();
        waitFor(() -> again.recycleViewTracks.getAdapter().getItemCount() == 4);
        assertTrue(server.hasValidToken("user"));
        // A new token replaced the expired one, in memory and in preferences alike.
        assertNotEquals(old, Constance.token);
        assertEquals(Constance.token, prefs(home).getString("token", null));

        settle();
        // With the user gone, renewal fails: a toast is shown, preferences are cleared and the
        // login screen opens.
        server.removeUser("user");
        TabTwoActivity last = restart();
        toast("Unknown user, please sign in again");
        waitFor(last::isFinishing);
        assertTrue(prefs(home).getAll().isEmpty());
        assertTrue(next(last) instanceof LoginActivity);
    }
}
