/*
 * Drives the groups page of TabTwoActivity and the group map screens through Robolectric against
 * the TrackingServer held in `server`, then checks both what the server stores and what the
 * screens show. Every test starts from home(), which signs in and switches to the groups tab, and
 * then acts on rows, dialogs and menus. Map tests go through openMap(), which walks the separate
 * location permission screen before handing back the map activity. The osmdroid map is read
 * through markers() and labels(), and the Google map through googleMap(). Timed refreshes run by
 * advancing the main looper's shadow clock, while static Constance fields carry the tracker list,
 * refresh value and current latitude that the screens write and the tests read.
 */
package com.prinenix.onlinetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.constance.Constance;
import com.constance.UTILS;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.quarezo.activity.GroupMapActivity;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TrackingServer;

public class GroupsTest extends StandInBase {

    /** Signs in, waits for the trackers and the server's groups after "All", and shows the groups page. */
    private TabTwoActivity home(String user, String password) {
        // The cast assumes sign-in lands on TabTwoActivity; any other screen ends the test with a
        // ClassCastException.
        TabTwoActivity home = (TabTwoActivity) signIn(user, password);
        // The adapter holds one more row than the server has groups, because "All" sits at
        // position 0. A user with two groups is therefore ready at 3 rows, and the static tracker
        // list must also be non-empty before groups or maps are used.
        waitFor(() -> home.groupListAdapter != null && home.groupListAdapter.getItemCount() == server.groups(user).size() + 1
                && Constance.mDriverList.size() > 0);
        settle();
        // Switches the pager to the groups tab, whose RecyclerView row() reads.
        home.findViewById(R.id.groups).performClick();
        return home;
    }

    private static void idle() {
        // Advances the shadow clock by 100 ms and runs the main-looper tasks that fall due, so
        // posted layout, adapter and dialog work happens before views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View row(TabTwoActivity home, int position) {
        // Idling first lets the RecyclerView lay out. findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, which would end the test with a
        // NullPointerException.
        idle();
        return home.recycleViewGroups.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pick(ListView list, int... positions) {
        // Uses the child at the same index as the position, so every picked row must be on screen.
        // In a multiple-choice list a click toggles the row, so clicking a checked row unchecks
        // it.
        for (int p : positions) list.performItemClick(list.getChildAt(p), p, p);
    }

    /** Fills the settings dialog the settings icon opens and taps Done. */
    private static void settings(Activity map, String refresh, String zoom) {
        map.findViewById(R.id.imageViewSettings).performClick();
        // The dialog the settings icon opens is taken as the latest AlertDialog Robolectric
        // recorded.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editTextRefresh)).setText(refresh);
        ((EditText) d.findViewById(R.id.editTextZoomLevel)).setText(zoom);
        // An empty string is passed through unchanged, which lets tests reach the dialog's refusal
        // and fallback paths.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a group row; the map screen asks for the location permission, which is granted (with a GPS fix, if given). */
    private Activity openMap(TabTwoActivity home, int position, boolean grant, Location fix) {
        // A GPS provider is enabled and given a last known location; passing null for fix leaves
        // none, the case the permission test uses to reach the GPS settings dialog.
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Tapping a group row outside edit mode starts the map screen for that group.
        row(home, position).performClick();
        Activity map = next(home);
        // The map screen starts a screen for result, and its Intent is replayed into
        // LocationPermissionActivity so the permission flow runs as its own activity.
        Intent asked = shadowOf(map).getNextStartedActivityForResult().intent;
        Activity perm = open(LocationPermissionActivity.class, asked);
        String[] permissions = shadowOf(perm).getLastRequestedPermission().requestedPermissions;
        // Only the first requested permission is checked, and it must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, permissions[0]);
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Both result entries carry the same outcome, granted or denied, and are sent back with
        // the request code the screen itself used.
        perm.onRequestPermissionsResult(shadowOf(perm).getLastRequestedPermission().requestCode, permissions, new int[]{result, result});
        // The permission screen must close itself once it has the answer.
        assertTrue(perm.isFinishing());
        // Its result code goes back to the map screen as an activity result with no data Intent,
        // which completes the handshake before the map is returned.
        shadowOf(map).receiveResult(asked, shadowOf(perm).getResultCode(), null);
        return map;
    }

    private Activity openMap(TabTwoActivity home, int position) {
        // Latitude 47.37 and longitude 8.54 form the default fix; the latitude is read back from
        // Constance.Current_lat in osmGroupMapShowsEachTrackerWithItsLabel.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.37);
        here.setLongitude(8.54);
        return openMap(home, position, true, here);
    }

    /** The osmdroid map's markers and the driver label of each. */
    private static List<Marker> markers(Activity map) {
        List<Marker> out = new ArrayList<>();
        // Only Marker overlays are kept, in overlay order; index-based asserts and labels() depend
        // on that order.
        for (Overlay o : ((MapView) map.findViewById(R.id.map)).getOverlays())
            if (o instanceof Marker) out.add((Marker) o);
        return out;
    }

    private static List<String> labels(Activity map) {
        List<String> out = new ArrayList<>();
        for (Marker m : markers(map))
            out.add(((TextView) m.getInfoWindow().getView().findViewById(R.id.textViewGroupName)).getText().toString());
        return out;
    }

    private static GoogleMap googleMap(Activity activity) {
        // A one-element array lets the callback store the map, since a captured local must be
        // effectively final.
        GoogleMap[] out = new GoogleMap[1];
        // The SupportMapFragment is a child of the fragment with id fragmentMapGroup, so the
        // host's child fragment manager is searched.
        Fragment host = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragmentMapGroup);
        for (Fragment f : host.getChildFragmentManager().getFragments())
            if (f instanceof SupportMapFragment) ((SupportMapFragment) f).getMapAsync(m -> out[0] = m);
        idle();
        return out[0];
    }

    // ---- jobs ----

    @Test
    public void createGroupWithTwoTrackersEmptyNameRefused() {
        TabTwoActivity home = home("osmuser", "osm123");
        home.buttonAddGroup.performClick();
        AddGroupActivity add = (AddGroupActivity) next(home);
        ListView list = add.findViewById(R.id.listViewTrackers);
        // Picks the first and third trackers in the list.
        pick(list, 0, 2);
        // With no name, saving shows a toast and keeps the editor open.
        add.findViewById(R.id.buttonSaveGroup).performClick();
        assertEquals(add.getString(R.string.group_name_empty_message), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.editTextGroupName)).setText("Night shift");
        add.findViewById(R.id.buttonSaveGroup).performClick();
        waitFor(add::isFinishing);
        // The new group is appended after the user's two existing groups, so it is third and sits
        // at index 2.
        assertEquals(3, server.groups("osmuser").size());
        TrackingServer.Group g = server.groups("osmuser").get(2);
        assertEquals("Night shift", g.groupName);
        // Picked positions 0 and 2 map to the first and third tracker ids.
        assertEquals(Arrays.asList("358000000000201", "358000000000203"), g.trackers);
        // Resuming home makes it load the groups again; "All" plus three groups gives four rows.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> home.groupListAdapter.getItemCount() == 4);
        // The screen dump lists rows in order, so the new group follows Pickups.
        assertTrue(screen(home).contains("Pickups\n  Night shift\n"));
    }

    @Test
    public void editGroupNameAndTrackers() {
        TabTwoActivity home = home("osmuser", "osm123");
        // Edit mode must be on, so that tapping a row opens the editor for that group instead of
        // its map.
        shadowOf(home).clickMenuItem(R.id.action_edit);
        // Row 1 is the first real group, Vans; row 0 is "All".
        row(home, 1).performClick();
        AddGroupActivity add = (AddGroupActivity) next(home);
        EditText name = add.findViewById(R.id.editTextGroupName);
        ListView list = add.findViewById(R.id.listViewTrackers);
        assertEquals("Vans", name.getText().toString());
        // The editor pre-checks the group's two trackers at list positions 0 and 1.
        assertEquals("{0=true, 1=true}", list.getCheckedItemPositions().toString());
        name.setText("Vans and spare");
        // Clicking 1 unchecks it and clicking 3 checks it, leaving positions 0 and 3, which are
        // the first and fourth tracker ids.
        pick(list, 1, 3);
        add.findViewById(R.id.buttonSaveGroup).performClick();
        waitFor(add::isFinishing);
        // The edited group keeps its place as the first server group.
        TrackingServer.Group g = server.groups("osmuser").get(0);
        assertEquals("Vans and spare", g.groupName);
        assertEquals(Arrays.asList("358000000000201", "358000000000204"), g.trackers);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        waitFor(() -> screen(home).contains("All\n  Vans and spare\n  Pickups\n"));
    }

    @Test
    public void deleteGroupAfterConfirmation() {
        TabTwoActivity home = home("osmuser", "osm123");
        // Outside edit mode the delete icon is hidden even on real group rows.
        assertEquals(View.GONE, row(home, 1).findViewById(R.id.imageViewDeleteGroup).getVisibility());
        shadowOf(home).clickMenuItem(R.id.action_edit);
        // In edit mode the "All" row still offers no delete.
        assertEquals(View.GONE, row(home, 0).findViewById(R.id.imageViewDeleteGroup).getVisibility());
        // Row 2 is Pickups; its name is filled into the confirmation message.
        row(home, 2).findViewById(R.id.imageViewDeleteGroup).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.delete_group_message, "Pickups"), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the deletion only "All" and Vans remain.
        waitFor(() -> home.groupListAdapter.getItemCount() == 2);
        assertEquals("Group Pickups deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.groups("osmuser").size());
        assertTrue(screen(home).contains("All\n  Vans\n  Online"));
    }

    @Test
    public void aTrackersReplyLeavesNoGroupRowWithoutItsGroup() throws Exception {
        TabTwoActivity home = home("osmuser", "osm123");
        // Keeps the current list object so the loop can tell when a new list replaces it; the
        // check below is by identity, not by content.
        Object trackers = Constance.mDriverList;
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // Runs the main looper one task at a time for at most 20 s of wall time, stopping as soon
        // as a new tracker list is in place. It sleeps while idle so that background replies can
        // post their tasks.
        long end = System.currentTimeMillis() + 20000;
        while (Constance.mDriverList == trackers && System.currentTimeMillis() < end) { // up to the trackers reply
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // At that exact moment the adapter count must already equal mGroupList's size, so no row
        // is drawn for a group the list no longer holds.
        assertEquals(home.mGroupList.size(), home.recycleViewGroups.getAdapter().getItemCount());
        waitFor(() -> home.mGroupList.size() == 3);
    }

    @Test
    public void osmGroupMapShowsEachTrackerWithItsLabel() {
        // Row 1 opens Vans, whose two trackers give two markers.
        Activity map = openMap(home("osmuser", "osm123"), 1);
        waitFor(() -> markers(map).size() == 2);
        assertEquals(Arrays.asList("Eva Brunner", "Felix Huber"), labels(map));
        assertTrue(screen(map).endsWith("  Vans\n"));
        assertEquals(47.37, Constance.Current_lat, 0); // GPSService's fix
        // The second marker must sit at the latest position the server recorded for that tracker,
        // within 1e-6 degrees.
        TrackingServer.Position p = server.positions("358000000000202").get(server.positions("358000000000202").size() - 1);
        assertEquals(Double.parseDouble(p.lat), markers(map).get(1).getPosition().getLatitude(), 1e-6);
        assertEquals(Double.parseDouble(p.lon), markers(map).get(1).getPosition().getLongitude(), 1e-6);
    }

    @Test
    public void osmGroupMapRedrawsOnePinPerTrackerOnlyWhileShown() {
        Activity map = openMap(home("osmuser", "osm123"), 1);
        waitFor(() -> markers(map).size() == 2);
        // Keeps the shown Marker objects so that a redraw, which brings new markers, shows up as
        // an unequal list.
        List<Marker> shown = markers(map);
        // While paused for longer than the interval, the map keeps the very same markers.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // a refresh interval
        assertEquals(shown, markers(map));
        // Once resumed, one interval later the markers differ yet there are still two with the
        // same labels, so a refresh replaces pins rather than adding to them.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(shown.equals(markers(map)));
        assertEquals(Arrays.asList("Eva Brunner", "Felix Huber"), labels(map));
    }

    @Test
    public void googleGroupMapShowsEachTrackerWithItsLabelAndWindow() {
        Activity map = openMap(home("user", "user123"), 1);
        // A Google-map user gets GroupMapActivity in place of the osmdroid screen.
        assertTrue(map instanceof GroupMapActivity);
        GoogleMap gm = googleMap(map);
        waitFor(() -> gm.getMarkers().size() == 2);
        // Each snippet begins with "Name: ", the driver and a trailing space and newline, in
        // marker order.
        assertTrue(gm.getMarkers().get(0).getSnippet().startsWith("Name: Anna Keller \n"));
        assertTrue(gm.getMarkers().get(1).getSnippet().startsWith("Name: Beat Meier \n"));
        // The icon is the driver's label over the 24x36 red pin.
        assertTrue(gm.getMarkers().get(0).getIcon().getBitmap().getHeight() > 36);
        assertTrue(screen(map).endsWith("  North fleet\n"));
        gm.clickMarker(gm.getMarkers().get(1)); // the tapped marker's window shows its snippet
        idle();
        // The open window's text appears as its own indented line in the screen dump.
        assertTrue(screen(map).contains("\n  " + gm.getMarkers().get(1).getSnippet() + "\n"));
    }

    /** The open window keeps its text when the screen is made again from its saved state. */
    @Test
    public void googleInfoWindowKeepsItsTextOnRecreation() {
        Activity map = openMap(home("user", "user123"), 1);
        GoogleMap gm = googleMap(map);
        waitFor(() -> gm.getMarkers().size() == 2);
        gm.clickMarker(gm.getMarkers().get(1));
        idle();
        Bundle state = new Bundle();
        // A fresh GroupMapActivity is built from the same Intent and the saved Bundle, running
        // only create and start. The text must therefore come from the saved state, since no
        // marker is tapped on the new screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(map, state);
        Activity again = Robolectric.buildActivity(GroupMapActivity.class, map.getIntent()).create(state).start().get();
        assertEquals(gm.getMarkers().get(1).getSnippet(), ((TextView) again.findViewById(R.id.textViewAddress)).getText().toString());
    }

    /** Every refresh interval the positions are asked again and replace the markers; paused, nothing is asked. */
    @Test
    public void googleGroupMapRefreshesOnlyWhileShown() {
        Activity map = openMap(home("user", "user123"), 1);
        GoogleMap gm = googleMap(map);
        waitFor(() -> gm.getMarkers().size() == 2);
        settle();
        // One second more than the configured refresh seconds, so one idleFor passes a whole
        // interval; a value of 30 gives 31 s.
        Duration interval = Duration.ofSeconds(Long.parseLong(Constance.refresh_value) + 1);
        String pins = "/api/auth/v2/tracker-latestpin-new";
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
        // Counts requests to the latest-pin endpoint before the pause, as the baseline.
        int asked = server.requests(pins);
        shadowOf(Looper.getMainLooper()).idleFor(interval);
        settle();
        // Paused, a full interval brings no new request.
        assertEquals(asked, server.requests(pins));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(map);
        settle(); // back on screen: asked at once
        shadowOf(Looper.getMainLooper()).idleFor(interval);
        settle();
        // Two new requests: one on resuming and one after the interval.
        assertEquals(asked + 2, server.requests(pins));
        // The refresh replaced the markers, leaving still two.
        assertEquals(2, gm.getMarkers().size());
    }

    @Test
    public void allRowShowsEveryTrackerWithAPosition() {
        // Row 0, "All", maps every tracker that has a position, three for this user.
        Activity map = openMap(home("osmuser", "osm123"), 0);
        waitFor(() -> markers(map).size() == 3);
        assertEquals(Arrays.asList("Eva Brunner", "Felix Huber", "Gina Steiner"), labels(map));
    }

    @Test
    public void tappingAMarkerShowsItsDetails() throws Exception {
        Activity map = openMap(home("osmuser", "osm123"), 2);
        waitFor(() -> markers(map).size() == 1);
        MapView view = map.findViewById(R.id.map);
        // Drawing once into an offscreen bitmap gives the MapView a projection, so the marker's
        // position can be turned into pixels.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        Point at = view.getProjection().toPixels(markers(map).get(0).getPosition(), null);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point, 5 px above the marker's anchor pixel.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
        // 500 ms of shadow time lets the view recognise the tap before the toast is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // The expected details come from the tracker's latest stored position, with the time as
        // dd.MM.yyyy HH:mm:ss and coordinates as longitude then latitude.
        TrackingServer.Position p = server.positions("358000000000203").get(server.positions("358000000000203").size() - 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Name: Gina Steiner \nDate & Time: "
                + p.time.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")) + " \nMessage: Toyota Hilux ZH 203\nSpeed: "));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" \nCo-ordinates: " + p.lon + "," + p.lat));
        // The toast is shown again for 5 s on its own thread; let it end inside this test.
        for (Thread th : Thread.getAllStackTraces().keySet())
            if (Arrays.toString(th.getStackTrace()).contains("ToastExpander")) th.join();
    }

    @Test
    public void settingsOutOfRangeAreClampedAndZoomSaved() {
        Activity map = openMap(home("user", "user123"), 1);
        GoogleMap gm = googleMap(map);
        // With refresh empty the dialog refuses all input, so zoom 20 is not stored and the zoom
        // stays at 16.
        settings(map, "", "20");
        assertEquals(map.getString(R.string.please_fill_value), ShadowToast.getTextOfLatestToast());
        assertEquals("16", new PreferenceManager(map).getZoomValue());
        // A refresh of 5000 is clamped to 3600 with a toast, and zoom 30 is stored as 22 while the
        // Google map's camera stops at 21.
        settings(map, "5000", "30");
        assertEquals(map.getString(R.string.below_refresh_value_message), ShadowToast.getTextOfLatestToast());
        assertEquals("3600", Constance.refresh_value);
        assertEquals("22", new PreferenceManager(map).getZoomValue());
        assertEquals(21, gm.getCameraZoom(), 0); // the map's own limit
    }

    /** Satellite tapped before the map is handed over: the map comes up in satellite view. */
    @Test
    public void googleMapSatelliteTappedBeforeItIsReady() {
        Activity map = openMap(home("user", "user123"), 1);
        // No idle runs between opening the map and this click, so the tap can come before the map
        // callback; the choice must still apply once the map arrives.
        map.findViewById(R.id.satelliteView).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap(map).getMapType());
        assertTrue(map.findViewById(R.id.satelliteView).isSelected());
    }

    @Test
    public void satelliteAndStandardView() {
        Activity map = openMap(home("osmuser", "osm123"), 1);
        MapView view = map.findViewById(R.id.map);
        map.findViewById(R.id.satelliteView).performClick();
        // Satellite view swaps in a tile source whose URLs order tiles as zoom, y, x, checked with
        // the tile at zoom 3, x 4, y 2.
        assertTrue(((org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase) view.getTileProvider().getTileSource())
                .getTileURLString(org.osmdroid.util.MapTileIndex.getTileIndex(3, 4, 2)).equals("http://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/3/2/4.png"));
        assertTrue(map.findViewById(R.id.satelliteView).isSelected());
        map.findViewById(R.id.standardView).performClick();
        // Standard view returns to the Mapnik tiles and clears the satellite selection.
        assertEquals("Mapnik", view.getTileProvider().getTileSource().name());
        assertFalse(map.findViewById(R.id.satelliteView).isSelected());
    }

    // ---- rules and error paths ----

    @Test
    public void osmSettingsFallBackWhenEmptyAndClampAt19() {
        Activity map = openMap(home("osmuser", "osm123"), 1);
        // With both fields empty the osmdroid screen falls back to refresh 30 and zoom 14 instead
        // of refusing.
        settings(map, "", "");
        assertEquals("30", Constance.refresh_value);
        assertEquals("14", new PreferenceManager(map).getZoomValue());
        // A refresh of 10 is refused with a toast, keeping 30, while zoom 25 is clamped to 19,
        // stored, and applied to the map.
        settings(map, "10", "25");
        assertEquals(map.getString(R.string.refresh_value_message), ShadowToast.getTextOfLatestToast());
        assertEquals("30", Constance.refresh_value);
        assertEquals("19", new PreferenceManager(map).getZoomValue());
        assertEquals(19, ((MapView) map.findViewById(R.id.map)).getZoomLevelDouble(), 0);
    }

    @Test
    public void osmPinWhoseNameHoldsNoDateIsStillShown() throws Exception {
        Activity map = openMap(home("osmuser", "osm123"), 1);
        waitFor(() -> markers(map).size() == 2);
        // A reply with one pin whose name field holds no date.
        String pins = "{\"status\":200,\"message\":\"Success\",\"tr_details\":[{\"coordinates\":\"8.54,47.37\","
                + "\"driver\":\"Eva Brunner\",\"description\":\"VW Caddy\",\"name\":\"201 pending\"}]}";
        ((GroupActivity) map).onTaskComplete(new JSONObject().put("data", URLEncoder.encode(UTILS.AES256Encryption(pins), "UTF-8")).toString(), 209);
        // The single pin replaces both earlier markers.
        assertEquals(Arrays.asList("Eva Brunner"), labels(map));
    }

    @Test
    public void mapWaitsForThePermissionAndAsksToTurnLocationOn() {
        TabTwoActivity home = home("osmuser", "osm123");
        // Denied: the map screen shows neither the group title nor any marker.
        Activity denied = openMap(home, 1, false, null);
        idle();
        assertFalse(screen(denied).contains("Vans"));
        assertEquals(0, markers(denied).size());
        // Granted, but with no last known fix, the GPS settings dialog appears.
        Activity map = openMap(home, 1, true, null);
        // Progress dialogs are skipped and the last remaining shown dialog is taken; get() throws
        // if there is none.
        AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(x -> !(x instanceof ProgressDialog)).reduce((a, b) -> b).get();
        assertEquals(map.getString(R.string.core_gps_settings_message), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming opens the system location source settings, and the markers still load
        // afterwards.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        waitFor(() -> markers(map).size() == 2);
    }

    @Test
    public void expiredTokenIsRenewedAndTheRequestSentAgain() {
        TabTwoActivity home = home("osmuser", "osm123");
        // The token expires before the map asks for positions. Markers arriving, together with a
        // valid token afterwards, show that the token was renewed and the request sent again.
        server.expireToken("osmuser");
        Activity map = openMap(home, 1);
        waitFor(() -> markers(map).size() == 2);
        assertTrue(server.hasValidToken("osmuser"));
        // Expired again, so that saving a group goes through the same renewal path.
        server.expireToken("osmuser");
        home.buttonAddGroup.performClick();
        AddGroupActivity add = (AddGroupActivity) next(home);
        ((EditText) add.findViewById(R.id.editTextGroupName)).setText("Spare");
        // Position 3 is the fourth tracker.
        pick(add.findViewById(R.id.listViewTrackers), 3);
        add.findViewById(R.id.buttonSaveGroup).performClick();
        waitFor(add::isFinishing);
        assertEquals("Spare", server.groups("osmuser").get(2).groupName);
    }

    @Test
    public void googleMapSatelliteHelpAndLogOut() {
        Activity map = openMap(home("user", "user123"), 1);
        GoogleMap gm = googleMap(map);
        map.findViewById(R.id.satelliteView).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, gm.getMapType());
        map.findViewById(R.id.standardView).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, gm.getMapType());
        shadowOf(map).clickMenuItem(R.id.action_help);
        // Help opens WebViewForPdf from the map screen's menu.
        assertEquals(WebViewForPdf.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        shadowOf(map).clickMenuItem(R.id.action_logout);
        // Confirms the log-out dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(map::isFinishing);
        assertFalse(server.hasValidToken("user"));
        assertEquals(LoginActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }
}
