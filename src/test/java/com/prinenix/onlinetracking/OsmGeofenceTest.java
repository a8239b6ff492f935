/*
 * Drives the tracker screen's fence pages through Robolectric as a user would, then checks what
 * the screen shows and what the test server stored. View helpers (find, tap, shown, click, type,
 * select) act on the pager's current page. Map helpers (at, on, tapMap, drag, openInfoWindow) turn
 * geo points into touch events and hand them to the MapView's overlay manager. Flow helpers
 * (fences, row, open, back) walk from sign-in to a fence. Each test calls fences() first, because
 * it sets tab and the helpers read the static TabFourActivity.viewPager; after any action that
 * sends requests, replies() must run before asserting.
 */
package com.prinenix.onlinetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;

import com.constance.Constance;
import com.model.GeofenceModel;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TrackingServer;
import standin.TrackingServer.Fence;

/** Geofences on the osmdroid tracker screen (TabFourActivity pages 2, 4-9), signed in as osmuser. */
public class OsmGeofenceTest extends StandInBase {
    /**
     * The tracker whose fences most tests read back from the server through names() and fence().
     */
    static final String EVA = "358000000000201";
    TabFourActivity tab;

    /** Animations off, as in a device's developer options: Robolectric would run each map animation frame by frame. */
    @Before
    public void noAnimations() {
        // A scale of 0 makes every ValueAnimator end at once, so a pan or zoom has landed before
        // the next touch position is computed from the projection.
        ValueAnimator.setDurationScale(0);
    }

    // ---- the screen ----
    /** Runs the main looper 100 ms, so views are laid out and posted work runs. */
    static void idle() {
        // Advances the paused main looper's clock by 100 ms and runs every message due by then,
        // including work posted with short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits until the app's requests are answered and handled. */
    static void replies() {
        // settle() waits until the request queue is empty; idle() then runs what the response
        // handlers posted, such as a list refresh.
        settle();
        idle();
    }

    /**
     * Depth-first search for the first visible TextView whose text equals text exactly, or null. A
     * hidden view cuts off its whole subtree. Buttons and EditTexts are TextViews, so they can
     * match too.
     */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // The instanceof check sits in the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Clicks v or, if it has no click listener, its nearest ancestor with one. */
    static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Reached after climbing from the tapped text to the first ancestor that has a click
        // listener, as a real touch would bubble to the row.
        v.performClick();
        idle();
    }

    /** The texts of the visible views under v, one a line. */
    static String shown(View v) {
        // A hidden view adds nothing, and neither does anything inside it.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Empty texts add no line. For example, a row holding "Bellevue", an empty view and
        // "Enter" gives "Bellevue\nEnter\n", which is why the tests use startsWith and contains on
        // these joined lines.
        String s = v instanceof TextView && ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += shown(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /**
     * The tests compare this index with fixed pages: 2 for the fence list, 5 for the new-fence
     * form, 7 and 9 for drawing a circle or polygon, and 4, 6 and 8 for an opened fence.
     */
    static int pageNo() {
        return TabFourActivity.viewPager.getCurrentItem();
    }

    static View page() {
        // Asks the app's adapter for the fragment at the current index and takes its root view, so
        // the lookups below search only the shown page.
        return ((FragmentPagerAdapter) TabFourActivity.viewPager.getAdapter()).getItem(pageNo()).getView();
    }

    static void click(int id) {
        // An id that is not on the current page gives null here, and the click then throws.
        page().findViewById(id).performClick();
        idle();
    }

    /**
     * The text is set without idling: the form reads it only when a later click sends it.
     */
    static void type(int id, String text) {
        ((EditText) page().findViewById(id)).setText(text);
    }

    /** Types km into the radius field and presses Done. */
    static void typeRadius(String km) {
        // onEditorAction calls the field's editor-action listener as the keyboard's Done key
        // would; typing alone does not commit the radius.
        type(R.id.editTextRadius, km);
        ((EditText) page().findViewById(R.id.editTextRadius)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * Matches on each item's toString. With no match the selection stays as it was; with
     * duplicates the last match wins.
     */
    static void select(int spinnerId, String item) {
        Spinner s = page().findViewById(spinnerId);
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).toString().equals(item)) s.setSelection(i);
        // The spinner's selection callback arrives through the looper, so idling lets the page
        // react before the next step.
        idle();
    }

    static void okAlert() {
        // Uses the latest AlertDialog Robolectric saw shown, so a dialog must have appeared since
        // the test began.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // ---- the map: taps go to the overlays as MapView hands them on ----
    static MapView map() {
        // Each drawing page has its own MapView, so after a page change this returns the new
        // page's map.
        return page().findViewById(R.id.mapView);
    }

    /** A touch dy pixels below p, on the map panned to p when asked and drawn (markers are hit where they were drawn). */
    static MotionEvent at(GeoPoint p, int dy, int action, boolean pan) {
        MapView m = map();
        // Panning first keeps p inside the view, so its pixel lies within the drawn area.
        if (pan) m.getController().setCenter(p);
        // Drawing onto an off-screen bitmap of the map's size makes each overlay lay itself out;
        // Marker.hitTest uses the bounds from the last draw.
        m.draw(new Canvas(Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888)));
        // The projection maps lat/lon to view pixels; dy then shifts the touch down, and a
        // negative dy moves it up.
        Point px = m.getProjection().toPixels(p, null);
        return MotionEvent.obtain(0, 0, action, px.x, px.y + dy, 0);
    }

    /** A touch on the icon of the given marker. */
    static MotionEvent on(Marker marker, int action) {
        // An icon may sit above its position (a bottom anchor), so the position's own pixel can
        // miss it. Tries pixels 0 to 99 above it, panning only on the first try so later tries
        // keep the same projection and drawn bounds.
        for (int dy = 0; dy < 100; dy++) {
            MotionEvent e = at(marker.getPosition(), -dy, action, dy == 0);
            if (marker.hitTest(e, map())) return e;
        }
        // No pixel within 100 above the position hit the icon.
        throw new AssertionError("marker not drawn");
    }

    static Marker markerNear(GeoPoint p) {
        Marker best = null;
        for (Overlay o : map().getOverlays())
            if (o instanceof Marker && (best == null || ((Marker) o).getPosition().distanceToAsDouble(p) < best.getPosition().distanceToAsDouble(p))) best = (Marker) o;
        return best;
    }

    static void tapMap(double lat, double lon) {
        // Handing a confirmed single tap straight to the overlay manager skips gesture detection,
        // so whatever overlay the page listens with gets the tap, e.g. to add a polygon point.
        map().getOverlayManager().onSingleTapConfirmed(at(new GeoPoint(lat, lon), 0, MotionEvent.ACTION_UP, true), map());
        idle();
    }

    /** Taps the fence's marker (the one with an info window), which opens its window. */
    static void openInfoWindow() {
        // A copy is iterated because a tap can add or remove overlays. Every marker that has an
        // info window is tapped, not just the first.
        for (Overlay o : new ArrayList<>(map().getOverlays()))
            if (o instanceof Marker && ((Marker) o).getInfoWindow() != null) map().getOverlayManager().onSingleTapConfirmed(on((Marker) o, MotionEvent.ACTION_UP), map());
        idle();
    }

    /** Long-presses the marker nearest to (lat, lon) and drags it to (toLat, toLon). */
    static void drag(double lat, double lon, double toLat, double toLon) {
        MapView m = map();
        // A long press on the icon starts a drag; MOVE and UP at the target then move the marker
        // there and end the drag. They pass pan=false, so the projection used for the press still
        // holds.
        m.getOverlayManager().onLongPress(on(markerNear(new GeoPoint(lat, lon)), MotionEvent.ACTION_DOWN), m);
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            m.getOverlayManager().onTouchEvent(at(new GeoPoint(toLat, toLon), 0, action, false), m);
        idle();
    }

    /** How many overlays of the given kind the map holds. */
    static long count(Class<?> kind) {
        // Subclasses count as the given kind too.
        return map().getOverlays().stream().filter(kind::isInstance).count();
    }

    // ---- from the start of the app ----
    /** Signs in as osmuser, opens the driver's tracker and, once its requests are answered, its Fences tab. */
    void fences(String driver) {
        // Signs in with a user the test server knows.
        Activity home = signIn("osmuser", "osm123");
        // The home screen fills its driver list from the server, so the driver's name exists only
        // after the replies.
        replies();
        tap(find(home.getWindow().getDecorView(), driver));
        // Starts TabFourActivity from the intent the tap fired.
        tab = (TabFourActivity) next(home);
        replies();
        // Clicked through the activity rather than page(), since the pager does not yet show the
        // fence list.
        tab.findViewById(R.id.textViewFences).performClick();
        idle();
    }

    ListView list() {
        // Looked up on the activity, so it is found whichever page the pager shows.
        return tab.findViewById(R.id.listViewGeofence);
    }

    /** Scrolls the list to the fence's row and returns it. */
    View row(String fence) {
        // A ListView holds views only for rows on screen, so the row is scrolled into view before
        // its children are searched. If names repeat, the last matching index is selected.
        for (int i = 0; i < list().getCount(); i++)
            if (((GeofenceModel) list().getItemAtPosition(i)).getCommentName().equals(fence)) list().setSelection(i);
        idle();
        // Matches through find, so a row whose name view is hidden is not found.
        for (int i = 0; i < list().getChildCount(); i++) if (find(list().getChildAt(i), fence) != null) return list().getChildAt(i);
        throw new AssertionError("no row " + fence + " in\n" + shown(list()));
    }

    /** Taps the fence's row, which opens the fence's page. */
    void open(String fence) {
        // Taps the name's TextView; tap climbs to the row or whatever ancestor handles the click.
        tap(find(row(fence), fence));
    }

    /** Leaves the page by the Fences tab (not its Back), adds a fence and sends the form as it was left. */
    void leaveByTheTabAndComeBack() {
        // Leaving by the tab skips the page's own Back handling; the list reload is awaited, then
        // adding a fence and pressing Save on the form as it was left shows the drawing page
        // again.
        tab.findViewById(R.id.textViewFences).performClick();
        replies();
        click(R.id.imageViewAddGeofence);
        click(R.id.textViewSave);
    }

    void back() {
        // Back leads to the list, which reloads from the server, hence the wait.
        click(R.id.textViewBack);
        replies();
    }

    List<String> names() {
        List<String> out = new ArrayList<>();
        // Read from the server in the server's order, not from the list on screen.
        for (Fence f : server.fences(EVA)) out.add(f.fence_name);
        return out;
    }

    Fence fence(String name) {
        // Returns the first fence with that name; on failure, all names are listed.
        for (Fence f : server.fences(EVA)) if (f.fence_name.equals(name)) return f;
        throw new AssertionError("no fence " + name + " in " + names());
    }

    // ---- jobs ----
    @Test
    public void seeTheTrackersFences() {
        fences("Eva Brunner");
        assertEquals(2, pageNo());
        assertEquals(4, list().getCount());
        // The tracker's last recorded position; each row shows it after the fence's own fields.
        TrackingServer.Position last = server.positions(EVA).get(server.positions(EVA).size() - 1);
        String position = last.lat + ", " + last.lon + ", ";
        // A row lists name, recipient and options, then the position.
        assertTrue(shown(row("Speed limit 80")).startsWith("Speed limit 80\nvans@example.com\n80\n" + position));
        // A circle's row shows option, longitude, latitude and radius in km.
        assertTrue(shown(row("Bellevue")).startsWith("Bellevue\n0441234567\nEnter,8.5450,47.3667,0.3\n" + position));
        // A polygon's row shows four longitude, latitude pairs.
        assertTrue(shown(row("Hardbruecke zone")).contains("Both,8.5200,47.3850,8.5300,47.3850,8.5300,47.3780,8.5200,47.3780\n"));
        assertTrue(find(row("Ignition on"), "ign_on") != null);
    }

    @Test
    public void deleteTickedFences() {
        fences("Eva Brunner");
        // Ticking a row's checkbox marks the fence for the bulk delete.
        tap(row("Speed limit 80").findViewById(R.id.checkboxForDelete));
        tap(row("Bellevue").findViewById(R.id.checkboxForDelete));
        // Delete asks for confirmation first; only OK sends the request.
        click(R.id.textViewDelete);
        assertEquals(tab.getString(R.string.delete_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        okAlert();
        replies();
        // The two unticked fences remain, in the server's order.
        assertEquals(List.of("Ignition on", "Hardbruecke zone"), names());
        assertEquals(2, list().getCount());
        assertTrue(find(list(), "Ignition on") != null && find(list(), "Hardbruecke zone") != null);
    }

    @Test
    public void createSpeedAndMessageFences() {
        fences("Eva Brunner");
        // These types have no drawing page: Save sends at once and returns to the list.
        for (String type : new String[]{tab.getString(R.string.speed_fence), tab.getString(R.string.message_fence)}) {
            click(R.id.imageViewAddGeofence);
            assertEquals(5, pageNo());
            select(R.id.spinnerType, type);
            type(R.id.editTextEmail, "0791234567");
            click(R.id.textViewSave);
            replies();
            assertEquals(2, pageNo());
        }
        Fence speed = fence(tab.getString(R.string.speed_fence)), message = fence(tab.getString(R.string.message_fence));
        // The test picks no option, so 65 and ign_on are the form's defaults for these types.
        assertEquals("Speed 65 0791234567", speed.fence_type + " " + speed.options + " " + speed.email);
        assertEquals("Message ign_on 0791234567", message.fence_type + " " + message.options + " " + message.email);
        assertEquals(6, list().getCount());
    }

    @Test
    public void drawACircleAndSaveIt() {
        fences("Eva Brunner");
        click(R.id.imageViewAddGeofence);
        select(R.id.spinnerType, tab.getString(R.string.circle_fence));
        select(R.id.spinnerOptions, tab.getString(R.string.exit));
        type(R.id.editTextComment, "Depot");
        type(R.id.editTextEmail, "depot@example.com");
        click(R.id.textViewSave);
        assertEquals(7, pageNo());
        // The add-circle marker is the only marker at this point, so drag picks it.
        double lat = Constance.D_lat, lon = Constance.D_lon;
        click(R.id.imageViewAddCircle);
        drag(lat, lon, lat + 0.0004, lon + 0.0002);
        ((SeekBar) page().findViewById(R.id.seekBarRadiusChange)).setProgress(250);
        assertTrue(shown(page()).contains("Select radius\n0.25\n"));
        // With the 500m range, the field shows 0.5.
        select(R.id.spinnerRadiusRange, "500m");
        assertTrue(shown(page()).contains("500m\n0.5\n"));
        typeRadius("0.8");
        // 1.5 exceeds 1 km, so a toast appears and the field keeps 0.8.
        typeRadius("1.5");
        assertEquals(tab.getString(R.string.radius_up_one_km), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(page()).contains("0.8\n"));
        // Ends the circle editing before the save button sends the fence.
        click(R.id.textViewAddCircleSave);
        click(R.id.imageViewSaveCircle);
        replies();
        assertEquals(2, pageNo());
        Fence f = fence("Depot");
        String[] para = f.fence_para.split(",");
        // Stored as longitude, latitude, radius; 1e-5 degrees is about a meter, enough slack for a
        // dragged position.
        assertEquals(lon + 0.0002, Double.parseDouble(para[0]), 1e-5);
        assertEquals(lat + 0.0004, Double.parseDouble(para[1]), 1e-5);
        assertEquals("Circle Exit depot@example.com 0.8", f.fence_type + " " + f.options + " " + f.email + " " + para[2]);
        assertTrue(find(row("Depot"), "Depot") != null);
    }

    @Test
    public void drawAPolygonAndSaveIt() {
        fences("Eva Brunner");
        click(R.id.imageViewAddGeofence);
        select(R.id.spinnerType, tab.getString(R.string.polygon_fence));
        type(R.id.editTextComment, "Yard");
        click(R.id.textViewSave);
        assertEquals(9, pageNo());
        double lat = 47.38, lon = 8.52;
        tapMap(lat, lon);
        tapMap(lat + 0.001, lon);
        tapMap(lat, lon + 0.001);
        // Deleting all points empties the polygon before a fresh one is drawn.
        click(R.id.imageViewDeleteAllPolygonPoints);
        tapMap(lat, lon);
        tapMap(lat + 0.001, lon);
        tapMap(lat + 0.001, lon + 0.001);
        tapMap(lat, lon + 0.002);
        // Undo drops the last point (lat, lon+0.002), leaving three.
        click(R.id.imageViewUndoPolygonPoints);
        click(R.id.imageViewEditPolygon);
        drag(lat + 0.001, lon + 0.001, lat + 0.0015, lon + 0.0012);
        // While edit mode is on, saving sends nothing, so the server's names are unchanged.
        click(R.id.imageViewSavePolygon);
        assertEquals(List.of("Speed limit 80", "Ignition on", "Bellevue", "Hardbruecke zone"), names());
        // Leaves edit mode; only the next save sends the polygon.
        click(R.id.textViewEditPolygonSave);
        click(R.id.imageViewSavePolygon);
        replies();
        assertEquals(2, pageNo());
        String[] para = fence("Yard").fence_para.split(",");
        // Longitude, latitude pairs in drawing order, with the third point at its dragged place.
        double[] expected = {lon, lat, lon, lat + 0.001, lon + 0.0012, lat + 0.0015};
        assertEquals(6, para.length);
        for (int i = 0; i < 6; i++) assertEquals(expected[i], Double.parseDouble(para[i]), 1e-5);
        assertEquals("Polygon", fence("Yard").fence_type);
    }

    @Test
    public void openEachFenceFromTheListAndGoBack() {
        fences("Eva Brunner");
        // Each case holds name, expected page and the text its info window shows: speed and
        // message fences open on 4, circles on 6, polygons on 8.
        String[][] cases = {{"Speed limit 80", "4", "Speed limit 80\nvans@example.com\n80\n"}, {"Ignition on", "4", "Ignition on\nno@email.com\nign_on\n"},
                {"Bellevue", "6", "Bellevue\n0441234567\nSent on\nEnter\n"}, {"Hardbruecke zone", "8", "Hardbruecke zone\nvans@example.com\nSent on\nBoth\n"}};
        for (String[] c : cases) {
            open(c[0]);
            assertEquals(Integer.parseInt(c[1]), pageNo());
            openInfoWindow();
            assertTrue(shown(page()).contains(c[2]));
            back();
            assertEquals(2, pageNo());
            assertEquals(4, list().getCount());
        }
    }

    @Test
    public void renameAFenceAndChangeItsRecipient() {
        fences("Eva Brunner");
        for (String name : new String[]{"Speed limit 80", "Bellevue", "Hardbruecke zone"}) {
            open(name);
            openInfoWindow();
            click(R.id.imageViewEditFence);
            type(R.id.editTextName, name + " (new)");
            type(R.id.editTextAlert, "0441112233");
            click(R.id.buttonSet);
            replies();
            assertEquals(2, pageNo());
            // The renamed row shows the new recipient.
            assertTrue(find(row(name + " (new)"), "0441112233") != null);
        }
        // Renaming keeps the options as they were.
        assertEquals("80 0441112233", fence("Speed limit 80 (new)").options + " " + fence("Speed limit 80 (new)").email);
        assertEquals("Enter 0441112233", fence("Bellevue (new)").options + " " + fence("Bellevue (new)").email);
        assertEquals("Both 0441112233", fence("Hardbruecke zone (new)").options + " " + fence("Hardbruecke zone (new)").email);
    }

    @Test
    public void moveAndResizeACircleAndMoveAPolygonPoint() {
        fences("Eva Brunner");
        open("Bellevue");
        click(R.id.imageViewEditCircle);
        // The test taps the edit button twice before the marker is dragged.
        click(R.id.imageViewEditCircle);
        drag(47.3667, 8.5450, 47.3671, 8.5458);
        select(R.id.spinnerRadiusRange, "500m");
        click(R.id.textViewEditCircleSave);
        click(R.id.imageViewSaveCircle);
        replies();
        assertEquals(2, pageNo());
        String[] circle = fence("Bellevue").fence_para.split(",");
        assertEquals(8.5458, Double.parseDouble(circle[0]), 1e-5);
        assertEquals(47.3671, Double.parseDouble(circle[1]), 1e-5);
        // The radius is stored as the string 0.5 exactly.
        assertEquals("0.5", circle[2]);
        open("Hardbruecke zone");
        click(R.id.imageViewEditPolygon);
        drag(47.3850, 8.5300, 47.3860, 8.5310);
        click(R.id.imageViewSavePolygon);
        replies();
        assertEquals(2, pageNo());
        String[] polygon = fence("Hardbruecke zone").fence_para.split(",");
        // The second vertex moved, so its longitude and latitude sit at indexes 2 and 3.
        assertEquals(8.5310, Double.parseDouble(polygon[2]), 1e-5);
        assertEquals(47.3860, Double.parseDouble(polygon[3]), 1e-5);
        // The other vertices are unchanged, and the server returns them shortened, e.g. 8.52 for
        // 8.5200.
        assertEquals("8.52,47.385,8.53,47.378,8.52,47.378", String.join(",", polygon[0], polygon[1], polygon[4], polygon[5], polygon[6], polygon[7]));
    }

    @Test
    public void deleteAFenceFromItsPage() {
        fences("Eva Brunner");
        for (String name : new String[]{"Ignition on", "Bellevue", "Hardbruecke zone"}) {
            open(name);
            openInfoWindow();
            click(R.id.imageViewDeleteFence);
            replies();
            assertEquals(2, pageNo());
        }
        assertEquals(List.of("Speed limit 80"), names());
        assertEquals(1, list().getCount());
    }

    @Test
    public void backFromTheNewFencePages() {
        fences("Eva Brunner");
        click(R.id.imageViewAddGeofence);
        for (String type : new String[]{tab.getString(R.string.circle_fence), tab.getString(R.string.polygon_fence)}) {
            select(R.id.spinnerType, type);
            click(R.id.textViewSave);
            // A circle opens page 7, a polygon page 9; Back returns to the form on 5.
            assertEquals(type.equals(tab.getString(R.string.circle_fence)) ? 7 : 9, pageNo());
            click(R.id.textViewBack);
            assertEquals(5, pageNo());
        }
        back();
        assertEquals(2, pageNo());
        assertEquals(4, list().getCount());
        // Going back from the form sends nothing.
        assertEquals(4, server.fences(EVA).size());
    }

    /** Pages left by the Fences tab and shown again keep one copy of each marker and shape, and the points drawn. */
    @Test
    public void leaveTheNewFencePagesByTheTabAndComeBack() {
        fences("Eva Brunner");
        click(R.id.imageViewAddGeofence);
        select(R.id.spinnerType, tab.getString(R.string.polygon_fence));
        type(R.id.editTextComment, "Yard");
        click(R.id.textViewSave);
        double lat = 47.38, lon = 8.52;
        tapMap(lat, lon);
        tapMap(lat + 0.001, lon);
        tapMap(lat, lon + 0.001);
        leaveByTheTabAndComeBack();
        assertEquals(9, pageNo());
        tapMap(lat + 0.001, lon + 0.001);
        // One marker and one polygon: a page shown again must not add its overlays a second time.
        assertEquals(1, count(Marker.class));
        assertEquals(1, count(Polygon.class));
        click(R.id.imageViewSavePolygon);
        replies();
        // Three points from before leaving plus one after give eight numbers.
        assertEquals(8, fence("Yard").fence_para.split(",").length);
        click(R.id.imageViewAddGeofence);
        select(R.id.spinnerType, tab.getString(R.string.circle_fence));
        click(R.id.textViewSave);
        leaveByTheTabAndComeBack();
        assertEquals(7, pageNo());
        assertEquals(1, count(Marker.class));
    }

    /** A fence page left by the Fences tab shows only the next fence opened on it. */
    @Test
    public void openAnotherFenceAfterLeavingOneByTheTab() {
        fences("Eva Brunner");
        // Each case is the fence opened first and the one opened after leaving by the tab; speed
        // and message fences share page 4.
        String[][] cases = {{"Speed limit 80", "Ignition on"}, {"Bellevue", "Bellevue"}, {"Hardbruecke zone", "Hardbruecke zone"}};
        for (String[] c : cases) {
            open(c[0]);
            openInfoWindow();
            tab.findViewById(R.id.textViewFences).performClick();
            replies();
            open(c[1]);
            // Exactly two markers: nothing is left from the fence opened before.
            assertEquals(2, count(Marker.class));
            assertTrue(count(Polygon.class) <= 1);
            openInfoWindow();
            assertTrue(shown(page()).contains(c[1] + "\n"));
            back();
        }
    }

    /** An empty, non-numeric or too small radius leaves the radius as it was. */
    @Test
    public void aRadiusThatIsNoNumberOrTooSmallIsNotTaken() {
        fences("Eva Brunner");
        click(R.id.imageViewAddGeofence);
        select(R.id.spinnerType, tab.getString(R.string.circle_fence));
        type(R.id.editTextComment, "Depot");
        click(R.id.textViewSave);
        click(R.id.imageViewAddCircle);
        typeRadius("0.4");
        // An empty value and 0.01 are refused, and the field shows 0.4 again.
        typeRadius("");
        typeRadius("0.01");
        assertEquals("0.4", ((EditText) page().findViewById(R.id.editTextRadius)).getText().toString());
        click(R.id.textViewAddCircleSave);
        click(R.id.imageViewSaveCircle);
        replies();
        assertEquals("0.4", fence("Depot").fence_para.split(",")[2]);
        open("Bellevue");
        click(R.id.imageViewEditCircle);
        click(R.id.imageViewEditCircle);
        typeRadius("km");
        // A non-numeric and a negative radius are refused, so Bellevue keeps 0.3.
        typeRadius("-1");
        click(R.id.textViewEditCircleSave);
        click(R.id.imageViewSaveCircle);
        replies();
        assertEquals("0.3", fence("Bellevue").fence_para.split(",")[2]);
    }

    // ---- rules and error paths ----
    /** The alert shows whenever the empty list is shown, but not while a reload after another page is due (fromCreate). */
    @Test
    public void aTrackerWithoutFencesShowsTheNoDataAlert() {
        // This tracker has no fences, so the empty list comes with the no-data alert.
        fences("Hans Graf");
        assertEquals(tab.getString(R.string.txt_No_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, list().getCount());
        okAlert();
        click(R.id.imageViewAddGeofence);
        // Back from the form reloads the list; the alert must not show while that reload is due.
        back();
        assertEquals(2, pageNo());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
                && tab.getString(R.string.txt_No_data).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        tab.findViewById(R.id.textViewTrack).performClick();
        // Coming to the list by the tabs shows the alert again.
        tab.findViewById(R.id.textViewFences).performClick();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(tab.getString(R.string.txt_No_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deleteWithNothingTickedAsksForAFenceAndSendsNothing() {
        fences("Eva Brunner");
        click(R.id.textViewDelete);
        assertEquals(tab.getString(R.string.select_fence_first), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        okAlert();
        // Nothing was ticked, so no delete reached the server.
        assertEquals(4, server.fences(EVA).size());
    }

    /** Another device deletes the open fence: renaming or deleting it shows the server's message and stays on the page. */
    @Test
    public void aFenceGoneFromTheServerShowsItsMessage() throws Exception {
        fences("Eva Brunner");
        open("Ignition on");
        openInfoWindow();
        // The body is encrypted as the app's requests are and URL-encoded, then encoded once more
        // below as the data field's value; id 7 is the fence named Ignition on.
        String data = URLEncoder.encode(TrackingServer.encrypt("{\"type\":\"delete_single_fence_data\",\"ids\":\"7\"}"), "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.host() + "/webservices/v1/geofence_savekmldata.php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes());
        // Reading the response makes the delete complete before the app acts on the same fence.
        c.getInputStream().close();
        click(R.id.imageViewDeleteFence);
        replies();
        // The server's error arrives as a toast.
        assertEquals("Unknown fence 7", ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion sees only the rename's toast.
        ShadowToast.reset();
        click(R.id.imageViewEditFence);
        type(R.id.editTextName, "Ignition");
        click(R.id.buttonSet);
        replies();
        assertEquals("Unknown fence 7", ShadowToast.getTextOfLatestToast());
        // After the failed rename the fence page stays open.
        assertEquals(4, pageNo());
        assertEquals(List.of("Speed limit 80", "Bellevue", "Hardbruecke zone"), names());
    }
}
