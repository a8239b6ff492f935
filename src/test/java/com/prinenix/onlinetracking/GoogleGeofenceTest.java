/*
 * Exercises TrackerActivity's Fences tab for one account. It lists, ticks and deletes fences,
 * calls or mails recipients, and creates speed, message, circle and polygon fences. It also opens
 * each fence on its map and edits it, checking the results against the fences the server stores
 * for T1 or T4. fences() sets the shared field t. find() and click() then target the fragment in
 * frameLayoutContainer while one is shown and the tracker screen otherwise, so the same ids reach
 * whichever screen is on top. map() gets the GoogleMap through getMapAsync and returns it after
 * idle(). names() and row() only see the ListView's current child views, which the tall screen
 * qualifier gives room to.
 */
package com.prinenix.onlinetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.constance.Constance;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quarezo.activity.TrackerActivity;
import com.quarezo.customInfoWindow.MapInfoWindowFragment;
import com.quarezo.fragment.CircleGoogleMapFragment;
import com.quarezo.fragment.CreateNewFenceFragment;
import com.quarezo.fragment.DrawCircleOnGoogleMapFragment;
import com.quarezo.fragment.DrawPolygonOnGoogleMapFragment;
import com.quarezo.fragment.PolygonFenceGoogleMapFragment;
import com.quarezo.fragment.SpeedMessageFenceGoogleMapFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TrackingServer;

/** Geofences on the Google tracker screen (TrackerActivity's Fences tab), user/user123. */
@Config(qualifiers = "w400dp-h1600dp")
public class GoogleGeofenceTest extends StandInBase {
    /**
     * T1 starts with four fences (two speed/message, a circle and a polygon); T4 starts with none.
     */
    static final String T1 = "358000000000101", T4 = "358000000000104";

    TrackerActivity t;

    /** Signs in, taps the tracker's row and, once its screen has its replies, the Fences tab. */
    void fences(String trackinguname) {
        // Waits for the trackers and then idles so the recycler's rows are laid out;
        // findViewHolderForAdapterPosition returns null for rows that are not.
        TabTwoActivity home = (TabTwoActivity) signIn("user", "user123");
        settle();
        idle();
        int i = 0;
        while (!Constance.mDriverList.get(i).getTrackinguname().equals(trackinguname)) i++;
        home.recycleViewTracks.findViewHolderForAdapterPosition(i).itemView.performClick();
        t = (TrackerActivity) next(home);
        settle();
        // The tracker screen is settled first so the Fences tab opens with its replies already in.
        click(R.id.textViewFences);
    }

    ListView list() {
        return t.findViewById(R.id.listViewGeofence);
    }

    /** Runs the main looper 100 ms, so views are laid out and posted work runs. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The view on the screen shown on top: a loaded fence screen, else the tracker screen. */
    <V extends View> V find(int id) {
        // Only the fragment in frameLayoutContainer is searched while one is shown, so ids of the
        // tracker screen below it are not found then.
        return top() == null ? t.findViewById(id) : top().requireView().findViewById(id);
    }

    void click(int id) {
        find(id).performClick();
        idle();
    }

    Fragment top() {
        return t.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer);
    }

    /** The list's rows as the user reads them: the fence names. */
    List<String> names() {
        idle();
        List<String> out = new ArrayList<>();
        // Reads child views, so a fence whose row is not laid out on screen is missing from the
        // result.
        for (int i = 0; i < list().getChildCount(); i++)
            out.add(((TextView) list().getChildAt(i).findViewById(R.id.textViewComment)).getText().toString());
        return out;
    }

    View row(String name) {
        int i = names().indexOf(name);
        // A missing name gives index -1 and getChildAt returns null, so the caller's findViewById
        // fails with a NullPointerException.
        return list().getChildAt(i);
    }

    /** Waits until the fence screens closed and the reloaded list shows count rows. */
    void backAtList(int count) {
        // Both must hold: the fence fragment is gone, and the list shows the reloaded server
        // count.
        waitFor(() -> top() == null && list().getAdapter().getCount() == count);
        idle();
        // Seeing the pager visible again confirms the tracker's tabs are back in view after the
        // fence screen closes.
        assertEquals(View.VISIBLE, t.findViewById(R.id.viewPager).getVisibility());
    }

    GoogleMap map(int mapId) {
        // The fence screens host either a MapInfoWindowFragment or a plain SupportMapFragment
        // under mapId, and both hand out the map through getMapAsync.
        Fragment map = top().getChildFragmentManager().findFragmentById(mapId);
        AtomicReference<GoogleMap> ref = new AtomicReference<>();
        OnMapReadyCallback got = ref::set;
        if (map instanceof MapInfoWindowFragment) ((MapInfoWindowFragment) map).getMapAsync(got);
        else ((SupportMapFragment) map).getMapAsync(got);
        // The ready callback runs while the looper idles, so the result is null if the map is not
        // ready within that 100 ms.
        idle();
        return ref.get();
    }

    void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    void select(int spinnerId, int position) {
        ((Spinner) find(spinnerId)).setSelection(position);
        idle();
    }

    static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Always acts on the latest dialog, so an earlier dialog still left open is not the one
        // pressed.
        dialog.getButton(button).performClick();
        idle();
    }

    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    TrackingServer.Fence stored(String name) {
        // Returns the first stored fence of T1 with that exact name, or null when none is stored,
        // which the delete tests assert.
        for (TrackingServer.Fence f : server.fences(T1)) if (f.fence_name.equals(name)) return f;
        return null;
    }

    /** Opens the new-fence form and picks a type (1 speed, 2 circle, 3 message, 4 polygon). */
    void newFence(int type) {
        click(R.id.imageViewAddGeofence);
        assertTrue(top() instanceof CreateNewFenceFragment);
        // Changing the type spinner switches the form's fields for that type before the caller
        // fills them.
        select(R.id.spinnerType, type);
    }

    @Test
    public void seeTheFences() {
        fences(T1);
        assertEquals(List.of("Speed limit 65", "Ignition on", "Depot HB", "City centre"), names());
        String screen = screen(t);
        // A circle's parameters read options then longitude, latitude and radius in km: here Both
        // with a 0.25 km radius.
        assertTrue(screen, screen.contains("0791234567") && screen.contains("Both,8.5402,47.3782,0.25"));
    }

    @Test
    public void deleteTickedFences() {
        fences(T1);
        // With nothing ticked, Delete only shows select_fence_first and sends nothing.
        click(R.id.textViewDelete);
        assertEquals(t.getString(R.string.select_fence_first), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        row("Ignition on").findViewById(R.id.checkboxForDelete).performClick();
        row("Depot HB").findViewById(R.id.checkboxForDelete).performClick();
        click(R.id.textViewDelete);
        assertEquals(t.getString(R.string.delete_message), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        // After both ticked fences are deleted, the list reloads from the server, leaving two
        // rows.
        waitFor(() -> list().getAdapter().getCount() == 2);
        assertEquals(List.of("Speed limit 65", "City centre"), names());
        assertEquals(2, server.fences(T1).size());
        assertNull(stored("Depot HB"));
    }

    @Test
    public void callOrMailTheRecipient() {
        fences(T1);
        // Granting CALL_PHONE lets a phone-number recipient start ACTION_CALL straight after the
        // confirm dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row("Ignition on").findViewById(R.id.textViewEmailSmsReceiver).performClick();
        assertEquals("0791234567", alert());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0791234567", call.getDataString());

        row("Speed limit 65").findViewById(R.id.textViewEmailSmsReceiver).performClick();
        // An e-mail recipient opens a chooser whose wrapped intent carries the address in
        // EXTRA_EMAIL.
        Intent chooser = shadowOf(t).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("fleet@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        row("Depot HB").findViewById(R.id.textViewEmailSmsReceiver).performClick();
        // This recipient is refused with the invalid_email alert instead of starting anything.
        assertEquals(t.getString(R.string.invalid_email), alert());
    }

    @Test
    public void createSpeedAndMessageFences() {
        fences(T1);
        newFence(1);
        // The speed form opens with 65 filled in as its limit.
        assertEquals("65", ((EditText) find(R.id.editTextOptions)).getText().toString());
        type(R.id.editTextOptions, "80");
        type(R.id.editTextComment, "Motorway 80");
        type(R.id.editTextEmail, "0761112233");
        click(R.id.textViewSave);
        // One new fence on top of the four gives five rows.
        backAtList(5);
        TrackingServer.Fence speed = stored("Motorway 80");
        assertEquals("Speed 80 0761112233", speed.fence_type + " " + speed.options + " " + speed.email);

        newFence(3);
        type(R.id.editTextComment, "Ignition");
        click(R.id.textViewSave);
        backAtList(6);
        // Stored with options ign_on although no option was picked on the form.
        assertEquals("Message ign_on", stored("Ignition").fence_type + " " + stored("Ignition").options);
        assertTrue(names().contains("Motorway 80") && names().contains("Ignition"));
    }

    @Test
    public void drawAndSaveACircle() {
        fences(T1);
        newFence(2);
        // Options position 2 is stored as Enter, as the assertion below shows.
        select(R.id.spinnerOptions, 2);
        type(R.id.editTextComment, "Airport");
        type(R.id.editTextEmail, "ops@example.com");
        click(R.id.textViewSave);
        assertTrue(top() instanceof DrawCircleOnGoogleMapFragment);
        GoogleMap map = map(R.id.fragmentMapDrawCircle);
        click(R.id.imageViewAddCircle);
        // Index 1 is the circle's centre marker placed by the add button; dragging it moves the
        // circle.
        Marker pin = map.getMarkers().get(1);
        map.dragMarker(pin, new LatLng(47.45, 8.56));
        select(R.id.spinnerRadiusRange, 3);
        // Radius position 3 gives 500 m. Saving then stores it in km: the centre dragged to
        // (47.45, 8.56) becomes "8.56,47.45,0.5".
        assertEquals(500, map.getCircles().get(0).getRadius(), 0);
        click(R.id.textViewAddCircleSave);
        // Two saves are needed: the first closes the circle panel, the second sends the fence.
        click(R.id.imageViewSaveCircle);
        backAtList(5);
        TrackingServer.Fence f = stored("Airport");
        assertEquals("Circle Enter 8.56,47.45,0.5 ops@example.com", f.fence_type + " " + f.options + " " + f.fence_para + " " + f.email);
        assertTrue(names().contains("Airport"));
    }

    @Test
    public void drawAndSaveAPolygon() {
        fences(T1);
        newFence(4);
        type(R.id.editTextComment, "Yard");
        click(R.id.textViewSave);
        assertTrue(top() instanceof DrawPolygonOnGoogleMapFragment);
        GoogleMap map = map(R.id.fragmentMapDrawPolygon);
        map.clickMap(new LatLng(47.40, 8.50));
        map.clickMap(new LatLng(47.40, 8.52));
        // Each map click adds a vertex in click order; the stored parameters list longitude then
        // latitude per vertex, so (47.40, 8.50) is stored as "8.5,47.4".
        map.clickMap(new LatLng(47.38, 8.52));
        idle();
        assertEquals(3, map.getPolygons().get(0).getPoints().size());
        click(R.id.imageViewSavePolygon);
        backAtList(5);
        TrackingServer.Fence f = stored("Yard");
        assertEquals("Polygon Both 8.5,47.4,8.52,47.4,8.52,47.38", f.fence_type + " " + f.options + " " + f.fence_para);
    }

    /** Taps the fence's row and returns its map once drawn. */
    GoogleMap open(String name, Class<?> screen, int mapId) {
        // Tapping the row body, not its checkbox or recipient, opens the fence on its map screen.
        row(name).findViewById(R.id.LinearLayoutListItem).performClick();
        idle();
        assertTrue(screen.isInstance(top()));
        return map(mapId);
    }

    /** Taps the marker and returns the texts then shown. */
    String tap(GoogleMap map, Marker marker) {
        map.clickMarker(marker);
        idle();
        // Returns the text dump of the whole tracker screen, so callers check the info window's
        // lines in it.
        return screen(t);
    }

    @Test
    public void openEachFenceType() {
        fences(T1);
        GoogleMap map = open("Speed limit 65", SpeedMessageFenceGoogleMapFragment.class, R.id.fragmentMapSpeedMessage);
        // A speed fence shows two markers, and the second one opens the fence's info window.
        assertEquals(2, map.getMarkers().size());
        assertTrue(tap(map, map.getMarkers().get(1)).contains("Speed limit 65"));
        click(R.id.textViewBack);
        backAtList(4);

        map = open("Depot HB", CircleGoogleMapFragment.class, R.id.fragmentMapCircleFence);
        assertEquals(250, map.getCircles().get(0).getRadius(), 0);
        // Centre and 250 m radius come from the stored "8.5402,47.3782,0.25", with latitude and
        // longitude swapped into LatLng order.
        assertEquals(new LatLng(47.3782, 8.5402), map.getCircles().get(0).getCenter());
        assertTrue(screen(t).contains("Location: 47.3782,8.5402"));
        click(R.id.textViewBack);
        backAtList(4);

        map = open("City centre", PolygonFenceGoogleMapFragment.class, R.id.fragmentMapPolygonFence);
        assertEquals(4, map.getPolygons().get(0).getPoints().size());
        click(R.id.textViewBack);
        backAtList(4);
    }

    @Test
    public void renameAndChangeRecipientInTheInfoWindow() {
        fences(T1);
        GoogleMap map = open("Depot HB", CircleGoogleMapFragment.class, R.id.fragmentMapCircleFence);
        String window = tap(map, map.getMarkers().get(1));
        // The window shows name, recipient, the "Sent on" title that the circle and polygon info
        // windows set, then the options.
        assertTrue(window, window.contains("Depot HB\n  no@email.com\n  Sent on\n  Both"));
        click(R.id.imageViewEditFence);
        type(R.id.editTextName, "Depot main");
        type(R.id.editTextAlert, "0441112233");
        click(R.id.buttonSet);
        backAtList(4);
        TrackingServer.Fence f = stored("Depot main");
        // Renaming and changing the recipient keeps the options and the circle's parameters as
        // they were.
        assertEquals("0441112233 Both 8.5402,47.3782,0.25", f.email + " " + f.options + " " + f.fence_para);
        assertTrue(names().contains("Depot main"));
    }

    @Test
    public void deleteInTheInfoWindow() {
        fences(T1);
        GoogleMap map = open("City centre", PolygonFenceGoogleMapFragment.class, R.id.fragmentMapPolygonFence);
        tap(map, map.getMarkers().get(1));
        // The info window's delete goes through with no dialog to press, and the list reloads with
        // three rows.
        click(R.id.imageViewDeleteFence);
        backAtList(3);
        assertNull(stored("City centre"));
        assertEquals(List.of("Speed limit 65", "Ignition on", "Depot HB"), names());
    }

    @Test
    public void moveAndResizeACircle() {
        fences(T1);
        GoogleMap map = open("Depot HB", CircleGoogleMapFragment.class, R.id.fragmentMapCircleFence);
        click(R.id.imageViewEditCircle);
        click(R.id.imageViewEditCircle);
        map.dragMarker(map.getMarkers().get(1), new LatLng(47.38, 8.55));
        select(R.id.spinnerRadiusRange, 4);
        // Radius position 4 gives 1000 m, stored as 1.0 km together with the dragged centre.
        assertEquals(1000, map.getCircles().get(0).getRadius(), 0);
        assertEquals(new LatLng(47.38, 8.55), map.getCircles().get(0).getCenter());
        click(R.id.textViewEditCircleSave);
        click(R.id.imageViewSaveCircle);
        backAtList(4);
        assertEquals("8.55,47.38,1.0", stored("Depot HB").fence_para);
    }

    @Test
    public void movePolygonPoints() {
        fences(T1);
        GoogleMap map = open("City centre", PolygonFenceGoogleMapFragment.class, R.id.fragmentMapPolygonFence);
        click(R.id.imageViewEditPolygon);
        Marker vertex = null;
        // Vertex markers carry their index as the snippet, so "1" is the second vertex, which
        // becomes polygon point 1.
        for (Marker m : map.getMarkers()) if ("1".equals(m.getSnippet())) vertex = m;
        map.dragMarker(vertex, new LatLng(47.375, 8.548));
        assertEquals(new LatLng(47.375, 8.548), map.getPolygons().get(0).getPoints().get(1));
        click(R.id.imageViewSavePolygon);
        backAtList(4);
        // Only the second pair changes; every pair is stored longitude first.
        assertEquals("8.536,47.374,8.548,47.375,8.546,47.366,8.536,47.366", stored("City centre").fence_para);
    }

    @Test
    public void backFromTheNewFenceScreens() {
        fences(T1);
        newFence(2);
        click(R.id.textViewSave);
        assertTrue(top() instanceof DrawCircleOnGoogleMapFragment);
        // Back from a drawing screen returns to the form, and back from the form returns to the
        // list without storing anything.
        click(R.id.textViewBack);
        assertTrue(top() instanceof CreateNewFenceFragment);
        select(R.id.spinnerType, 4);
        click(R.id.textViewSave);
        assertTrue(top() instanceof DrawPolygonOnGoogleMapFragment);
        click(R.id.textViewBack);
        assertTrue(top() instanceof CreateNewFenceFragment);
        click(R.id.textViewBack);
        backAtList(4);
        assertEquals(4, server.fences(T1).size());
    }

    @Test
    public void radiusFieldWithoutANumberKeepsTheLastRadius() {
        fences(T1);
        open("Depot HB", CircleGoogleMapFragment.class, R.id.fragmentMapCircleFence);
        click(R.id.imageViewEditCircle);
        click(R.id.imageViewEditCircle);
        EditText km = find(R.id.editTextRadius);
        km.setText("");
        km.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An empty radius field falls back to the radius shown before, 0.25.
        assertEquals("0.25", km.getText().toString());
        click(R.id.textViewBack);
        backAtList(4);
        newFence(2);
        click(R.id.textViewSave);
        map(R.id.fragmentMapDrawCircle);
        click(R.id.imageViewAddCircle);
        km = find(R.id.editTextRadius);
        km.setText(".");
        km.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A lone "." is not a number, so a new circle keeps its starting radius, shown as 0.03.
        assertEquals("0.03", km.getText().toString());
    }

    @Test
    public void aSecondEditTapStillCancelsToTheDrawnPolygon() {
        fences(T1);
        newFence(4);
        click(R.id.textViewSave);
        GoogleMap map = map(R.id.fragmentMapDrawPolygon);
        List<LatLng> drawn = List.of(new LatLng(47.40, 8.50), new LatLng(47.40, 8.52), new LatLng(47.38, 8.52));
        for (LatLng p : drawn) map.clickMap(p);
        click(R.id.imageViewEditPolygon);
        Marker vertex = null;
        for (Marker m : map.getMarkers()) if ("1".equals(m.getSnippet())) vertex = m;
        map.dragMarker(vertex, new LatLng(47.41, 8.53));
        // The second edit tap leaves four markers (the three vertices plus one more), and Cancel
        // restores the points as drawn before the drag.
        click(R.id.imageViewEditPolygon);
        assertEquals(4, map.getMarkers().size());
        click(R.id.textViewEditPolygonCancel);
        assertEquals(drawn, map.getPolygons().get(0).getPoints());
    }

    @Test
    public void backBeforeTheMapIsReady() {
        fences(T1);
        row("Speed limit 65").findViewById(R.id.LinearLayoutListItem).performClick();
        t.getSupportFragmentManager().executePendingTransactions();
        // Back is pressed as soon as the fragment is added, before getMapAsync has delivered a
        // map; the list must still come back.
        find(R.id.textViewBack).performClick();
        backAtList(4);
    }

    @Test
    public void anOpenInfoWindowSurvivesRecreation() {
        fences(T1);
        GoogleMap map = open("Ignition on", SpeedMessageFenceGoogleMapFragment.class, R.id.fragmentMapSpeedMessage);
        tap(map, map.getMarkers().get(1));
        // Has no assertion: it passes if recreating the activity with an info window open throws
        // nothing.
        opened.recreate();
        idle();
    }

    // ---- rules the jobs rest on ----

    @Test
    public void anEmptyListSaysSoAndDeletingTheLastFenceEmptiesIt() {
        fences(T4);
        // A tracker without fences shows the txt_No_data alert when the tab opens.
        assertEquals(t.getString(R.string.txt_No_data), alert());
        press(DialogInterface.BUTTON_POSITIVE);
        newFence(1);
        // Saving the untouched speed form creates a fence named Speed fence.
        click(R.id.textViewSave);
        backAtList(1);
        row("Speed fence").findViewById(R.id.checkboxForDelete).performClick();
        click(R.id.textViewDelete);
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting the last fence empties both the server's store and the list.
        waitFor(() -> server.fences(T4).isEmpty());
        waitFor(() -> names().isEmpty());
    }

    @Test
    public void infoWindowSitsOverItsMarkerAndClosesOnTapOrFling() {
        fences(T1);
        GoogleMap map = open("Ignition on", SpeedMessageFenceGoogleMapFragment.class, R.id.fragmentMapSpeedMessage);
        Marker fence = map.getMarkers().get(1);
        assertTrue(tap(map, fence).contains("Ignition on\n  0791234567\n  ign_on"));
        View window = find(R.id.infoWindowContainer);
        Point at = map.getProjection().toScreenLocation(fence.getPosition());
        int offX = (int) t.getResources().getDimension(R.dimen.marker_offset_x), offY = (int) t.getResources().getDimension(R.dimen.marker_offset_y);
        // The window's horizontal centre sits marker_offset_x right of the marker's screen point,
        // and its bottom marker_offset_y above it, each within 1 px.
        assertEquals(at.x + offX, window.getX() + window.getWidth() / 2f, 1);
        assertEquals(at.y - offY, window.getY() + window.getHeight(), 1);
        // Tapping the same marker again hides the window.
        tap(map, fence);
        assertEquals(View.GONE, window.getVisibility());
        tap(map, fence);
        View area = find(R.id.infoWindowMapArea);
        long now = SystemClock.uptimeMillis();
        // A 200 px sideways drag across the map area in 20 ms also hides the window.
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 300, 300, 0));
        idle();
        assertEquals(View.GONE, window.getVisibility());
    }

    @Test
    public void circleEditRefusesMoreThanOneKmAndCloseRestoresIt() {
        fences(T1);
        GoogleMap map = open("Depot HB", CircleGoogleMapFragment.class, R.id.fragmentMapCircleFence);
        click(R.id.imageViewEditCircle);
        click(R.id.imageViewEditCircle);
        map.dragMarker(map.getMarkers().get(1), new LatLng(47.38, 8.55));
        EditText km = find(R.id.editTextRadius);
        km.setText("1.5");
        // 1.5 km is over the 1 km limit: a radius_up_one_km toast, and the field goes back to
        // 0.25.
        km.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(t.getString(R.string.radius_up_one_km), ShadowToast.getTextOfLatestToast());
        assertEquals("0.25", km.getText().toString());
        km.setText("0.4");
        km.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(400, map.getCircles().get(0).getRadius(), 0);
        // Closing the edit discards the drag and the 400 m radius on the map, and nothing new is
        // stored.
        click(R.id.imageViewCloseEdit);
        assertEquals(250, map.getCircles().get(0).getRadius(), 0);
        assertEquals(new LatLng(47.3782, 8.5402), map.getCircles().get(0).getCenter());
        assertEquals("8.5402,47.3782,0.25", stored("Depot HB").fence_para);
    }
}
