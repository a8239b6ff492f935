/*
 * Drives the tracker screens end to end under Robolectric: every test signs in, taps a tracker
 * row, and then checks either the day track drawn on the map or the trip report built from the
 * server's positions. The same helper bodies serve both screens. The osm flag, set in open from
 * the activity that actually appears, picks the osmdroid or Google Maps branch inside each helper.
 * Expected values come from the server's own position list through positions, km and shown, so the
 * assertions follow whatever schedule the server holds for a day. Every test must call osm or
 * google first, because host, osm and all map lookups depend on it.
 */
package com.prinenix.onlinetracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.constance.Constance;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TrackingServer;
import standin.TrackingServer.Position;

/** Day track and trip report of one tracker, on the osmdroid (TabFourActivity) and Google (TrackerActivity) screens. */
public class TrackerScreenTest extends StandInBase {
    /**
     * Request paths whose hit counts server.requests reports: TRACK for track fetches and ADDRESS
     * for address lookups. The day-with-no-points tests and the cache test count these.
     */
    static final String TRACK = "/webservices/csv_file_access_m.php", ADDRESS = "/address/getAddress.php";
    /**
     * Address fragments matched with contains or startsWith against pin texts and report cells. HB
     * and OERLIKON share the street name, and only the house number and postcode tell them apart.
     */
    static final String HB = "Bahnhofplatz 15, 8001 Zurich", BELLERIVE = "Bellerivestrasse 300", BEDER = "Bederstrasse 1", HOHL = "Hohlstrasse 500",
            BELLEVUE = "Bellevueplatz 1", OERLIKON = "Bahnhofplatz 1, 8050";
    /**
     * The activity the tracker row opened; open replaces it each time.
     */
    Activity host;
    /**
     * Cached by googleMap after the first asynchronous lookup, so later calls return at once.
     */
    GoogleMap gmap;
    /**
     * True when host is TabFourActivity; dateButton, pins, pinTexts, routePoints and pdf branch on
     * it.
     */
    boolean osm;
    /**
     * The base for every date offset in the tests, taken from server.startDay before each test.
     */
    LocalDate today;

    /**
     * Runs before every test. Clearing FileProvider's cache makes the mail intent's content URI
     * resolve against this test's external files directory rather than a previous test's.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its roots in a static field; each Robolectric test has other directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so the field must be made accessible before it can be read.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Yesterday, three days back and ten days back are all counted from this value, so the
        // server's schedule and the tests agree on dates.
        today = server.startDay();
    }

    /** Signs in and taps the tracker row: row 0 runs the commuter schedule, row 3 has no positions. */
    void open(String user, String password, int row) {
        // signIn returns the home activity that lists the trackers.
        Activity home = signIn(user, password);
        settle(); // the map type arrives after the trackers
        // A RecyclerView creates no child rows until it is measured and laid out, so it gets a
        // fixed phone-sized box before getChildAt(row) is used.
        RecyclerView rv = home.findViewById(R.id.recycleViewTracks);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // The row index must be within the rows the 1920 px layout creates; the tests use rows 0
        // and 3.
        rv.getChildAt(row).performClick();
        // The activity started by the row click becomes host for every later helper.
        host = next(home);
        osm = host instanceof TabFourActivity;
        if (osm) { // the location permission is asked first, and answered as it stands
            // The permission request must be the first activity started, or the assertion fails
            // before any map check runs.
            Intent asked = shadowOf(host).getNextStartedActivity();
            assertEquals(LocationPermissionActivity.class.getName(), asked.getComponent().getClassName());
            // The result mirrors the real permission state: tests that call grantPermissions
            // beforehand get RESULT_OK, all others RESULT_CANCELED.
            boolean granted = host.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            shadowOf(host).receiveResult(asked, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            // Idling lets the result handler run before the caller looks at the map.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The tests named Osm sign in with this account and the Google ones with the other; open still
     * decides osm from the activity that appears.
     */
    void osm(int row) {
        open("osmuser", "osm123", row);
    }

    void google(int row) {
        open("user", "user123", row);
    }

    /**
     * Idling after the click runs the handlers the click posted, so text and dialogs can be read
     * immediately afterwards.
     */
    void click(int id) {
        host.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    /** Picks a day in the date dialog the button opens and presses OK. */
    DatePickerDialog pick(int button, LocalDate day) {
        click(button);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so March (getMonthValue 3) is passed as 2.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // Pressing OK fires the screen's date-set listener, which triggers the fetch or updates
        // the report dates.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is returned so dateRules can read its DatePicker limits.
        return dialog;
    }

    /**
     * Month, day and year without zero padding, as the date buttons show them: month 3, day 5
     * gives "3/5/" followed by the year.
     */
    static String day(LocalDate d) {
        return d.getMonthValue() + "/" + d.getDayOfMonth() + "/" + d.getYear();
    }

    int dateButton() {
        return osm ? R.id.btn_track_point_set_date : R.id.buttonSetTrackDate;
    }

    MapView mapView() {
        return host.findViewById(R.id.map);
    }

    /**
     * getMapAsync delivers the map through a callback, so the result is held in a one-slot array
     * and waitFor blocks until the callback has filled it.
     */
    GoogleMap googleMap() {
        if (gmap != null) return gmap;
        GoogleMap[] map = {null};
        // The SupportMapFragment sits inside another fragment, so each top-level fragment's child
        // manager is searched for fragmentMap.
        for (Fragment f : ((FragmentActivity) host).getSupportFragmentManager().getFragments()) {
            Fragment m = f.getChildFragmentManager().findFragmentById(R.id.fragmentMap);
            if (m != null) ((SupportMapFragment) m).getMapAsync(g -> map[0] = g);
        }
        waitFor(() -> map[0] != null);
        return gmap = map[0];
    }

    /** The start and end pins now on the map (osmdroid: one MyItemizedOverlay each). */
    List<Object> pins() {
        List<Object> out = new ArrayList<>();
        // The Google markers are copied into a new list, so a snapshot taken by newPins stays
        // fixed while the map changes.
        if (!osm) return new ArrayList<>(googleMap().getMarkers());
        // On osmdroid each pin is its own MyItemizedOverlay, so counting these overlays counts
        // pins.
        for (Overlay o : mapView().getOverlays()) if (o instanceof MyItemizedOverlay) out.add(o);
        return out;
    }

    /** Runs the action and waits until new pins are drawn. */
    void newPins(Runnable action) {
        // A snapshot of the current pins, used to tell new pins from old ones.
        List<Object> before = pins();
        action.run();
        // The condition needs two pins and the old first pin gone. With no pins before,
        // contains(null) is false because pins never holds null, so only the count matters. This
        // relies on the screen replacing pin objects rather than reusing them.
        waitFor(() -> pins().size() == 2 && !pins().contains(before.isEmpty() ? null : before.get(0)));
    }

    /** What a tap on each pin shows (osmdroid: the dialog; Google: the marker's info window text). */
    List<String> pinTexts() {
        List<String> out = new ArrayList<>();
        for (Object pin : pins()) {
            if (!osm) {
                // On Google the snippet is read directly, without simulating a tap.
                out.add(((Marker) pin).getSnippet());
                continue;
            }
            MapView map = mapView();
            // a tap on the middle of the 36 px high pin image above its point
            Point p = map.getProjection().toPixels(((MyItemizedOverlay) pin).getItem(0).getPoint(), null);
            ((MyItemizedOverlay) pin).onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 18, 0), map);
            // The tap opens an AlertDialog whose message is the pin text.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            out.add(shadowOf(dialog).getMessage().toString());
            // Dismissing the dialog ensures the next pin's dialog is the one getLatestAlertDialog
            // returns.
            dialog.dismiss();
        }
        return out;
    }

    int routePoints() {
        // The Google branch reads the first polyline and needs one to exist; dayWithNoPointsGoogle
        // checks that polylines are empty instead of calling this method.
        if (!osm) return googleMap().getPolylines().get(0).getPoints().size();
        // osmdroid yields 0 when there is no Polyline overlay, which the empty-day test relies on.
        for (Overlay o : mapView().getOverlays()) if (o instanceof Polyline) return ((Polyline) o).getActualPoints().size();
        return 0;
    }

    /** The stand-in's positions of the opened tracker on that day. */
    List<Position> positions(LocalDate d) {
        List<Position> out = new ArrayList<>();
        // The first driver's tracking username keys the server's positions; the day filter below
        // compares local dates.
        for (Position p : server.positions(Constance.mDriverList.get(0).getTrackinguname()))
            if (p.time.toLocalDate().equals(d)) out.add(p);
        return out;
    }

    /**
     * Checks the date button, the start pin (first) and end pin (second) by address fragment, and
     * that the polyline has exactly one vertex for each of that day's positions.
     */
    void assertRoute(LocalDate d, String start, String end) {
        assertEquals(day(d), text(dateButton()));
        List<String> texts = pinTexts();
        assertTrue(texts.get(0), texts.get(0).contains(start));
        assertTrue(texts.get(1), texts.get(1).contains(end));
        assertEquals(positions(d).size(), routePoints());
    }

    void todaysRoute() {
        waitFor(() -> pins().size() == 2);
        assertRoute(today, HB, BELLERIVE);
        // Two address lookups: one for each pin's text.
        assertEquals(2, server.requests(ADDRESS));
    }

    @Test
    public void todaysRouteOsm() {
        osm(0);
        todaysRoute();
    }

    /** Once today's track is drawn, a tap on the map off the pins still closes an open info window. */
    @Test
    public void mapTapClosesInfoWindowOsm() {
        osm(0);
        waitFor(() -> pins().size() == 2);
        MapView map = mapView();
        // InfoWindow is abstract, so empty onOpen and onClose overrides make a bare window over a
        // blank view.
        InfoWindow window = new InfoWindow(new View(host), map) {
            @Override public void onOpen(Object item) {}
            @Override public void onClose() {}
        };
        // The window is anchored at the map centre with zero offsets; only its open state matters.
        window.open(null, new GeoPoint(map.getMapCenter().getLatitude(), map.getMapCenter().getLongitude()), 0, 0);
        assertTrue(window.isOpen());
        // The tap at pixel (2, 2) goes through the overlay manager, so every overlay, including
        // the screen's own, receives it.
        map.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0), map);
        assertFalse(window.isOpen());
    }

    @Test
    public void todaysRouteGoogle() {
        google(0);
        todaysRoute();
    }

    void anotherDaysRoute() {
        waitFor(() -> pins().size() == 2);
        // newPins waits until yesterday's pins replace today's, so assertRoute does not read stale
        // pins.
        newPins(() -> pick(dateButton(), today.minusDays(1)));
        assertRoute(today.minusDays(1), BEDER, HB);
    }

    @Test
    public void anotherDaysRouteOsm() {
        osm(0);
        anotherDaysRoute();
    }

    @Test
    public void anotherDaysRouteGoogle() {
        google(0);
        anotherDaysRoute();
    }

    /** A tracker without positions: osmdroid shows only my own position (GPSService), Google the red pin at
     * Constance.D_lat/D_lon; a picked empty day falls back to today. */
    @Test
    public void dayWithNoPointsOsm() {
        // Granting before osm(3) makes open answer the permission request with RESULT_OK.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.37);
        here.setLongitude(8.54);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This last known location is the position the DirectedLocationOverlay is expected to show
        // at the end.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        osm(3);
        // The first track request is today's fetch when the screen opens.
        waitFor(() -> server.requests(TRACK) == 1);
        pick(dateButton(), today.minusDays(1));
        // Three requests in all: today at open, the picked empty day, and the fallback to today
        // that restores the date button.
        waitFor(() -> server.requests(TRACK) == 3);
        assertEquals(day(today), text(dateButton()));
        assertTrue(pins().isEmpty());
        assertEquals(0, routePoints());
        DirectedLocationOverlay me = null;
        // The last DirectedLocationOverlay found is the one checked.
        for (Overlay o : mapView().getOverlays()) if (o instanceof DirectedLocationOverlay) me = (DirectedLocationOverlay) o;
        assertEquals(47.37, me.getLocation().getLatitude(), 1e-9);
    }

    /**
     * Builds a GPS Location with speed and bearing, the values myPosition feeds in to move and
     * turn the map.
     */
    static Location fix(double lat, double lon, float speed, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setBearing(bearing);
        return l;
    }

    /**
     * Returns the first DirectedLocationOverlay, or null when the screen has none.
     */
    DirectedLocationOverlay me() {
        for (Overlay o : mapView().getOverlays()) if (o instanceof DirectedLocationOverlay) return (DirectedLocationOverlay) o;
        return null;
    }

    /** My own position (permission granted, a fix given): the arrow stays on the map, a new fix moves it and the
     * map follows and turns with it; leaving the page stops the updates. */
    void myPosition(int row) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the provider enabled, the screen should not show the GPS-settings alert checked
        // below.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(47.37, 8.54, 0, 0));
        osm(row);
        // Row 3 has no track, so only the fetch is awaited; row 0 also waits for both pins.
        waitFor(() -> server.requests(TRACK) == 1 && (row == 3 || pins().size() == 2));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && host.getString(R.string.core_gps_settings_message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        assertTrue(me().isEnabled()); // also once today's track is drawn (which moves it to the track's start)
        // Without a track the arrow stays at the last known location; with row 0 the track start
        // moves it.
        if (row == 3) assertEquals(47.37, me().getLocation().getLatitude(), 1e-9);
        Thread.sleep(150); // fixes closer than 100 ms are skipped
        shadowOf(lm).simulateLocation(fix(47.39, 8.52, 10, 90));
        // Two seconds of looper time let the posted map animation run to completion before the
        // centre is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(47.39, me().getLocation().getLatitude(), 1e-9);
        assertEquals(47.39, mapView().getMapCenter().getLatitude(), 1e-4);
        assertEquals(8.52, mapView().getMapCenter().getLongitude(), 1e-4);
        // A bearing of 90 turns the map to orientation -90, the opposite of the heading.
        assertEquals(-90, mapView().getMapOrientation(), 1e-3);
        // Switching to the report page must unregister every location listener.
        click(R.id.textViewReport);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void myPositionWithTodaysTrackOsm() throws Exception {
        myPosition(0);
    }

    @Test
    public void myPositionWithoutTrackOsm() throws Exception {
        myPosition(3);
    }

    @Test
    public void dayWithNoPointsGoogle() {
        google(3);
        // A tracker without positions gets a single marker.
        waitFor(() -> googleMap().getMarkers().size() == 1);
        pick(dateButton(), today.minusDays(1));
        waitFor(() -> server.requests(TRACK) == 3);
        assertEquals(day(today), text(dateButton()));
        // Every marker must sit at Constance.D_lat/D_lon; comparing toString avoids LatLng
        // equality on doubles.
        for (Marker m : googleMap().getMarkers())
            assertEquals(new LatLng(Constance.D_lat, Constance.D_lon).toString(), m.getPosition().toString());
        assertTrue(googleMap().getPolylines().isEmpty());
    }

    /** Today without points, then a picked day without points (which falls back to today): no loading dialog stays up. */
    @Test
    public void loadingDialogsCloseOnDaysWithNoPointsGoogle() {
        google(3);
        waitFor(() -> googleMap().getMarkers().size() == 1);
        assertFalse(loading());
        pick(dateButton(), today.minusDays(1));
        // This waits for the second marker, which follows the picked empty day's fallback, before
        // checking dialogs.
        waitFor(() -> googleMap().getMarkers().size() == 2);
        assertFalse(loading());
    }

    boolean loading() {
        // A ProgressDialog counts as loading only while it is showing and its decor view is
        // visible.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()
                && d.getWindow().getDecorView().getVisibility() == View.VISIBLE);
    }

    @Test
    public void satelliteAndStandardOsm() {
        osm(0);
        click(R.id.satelliteView);
        // The tile source name shows which layer osmdroid is drawing.
        assertEquals("ArcGisOnline", mapView().getTileProvider().getTileSource().name());
        assertTrue(host.findViewById(R.id.satelliteView).isSelected());
        click(R.id.standardView);
        assertEquals("Mapnik", mapView().getTileProvider().getTileSource().name());
        assertFalse(host.findViewById(R.id.satelliteView).isSelected());
    }

    @Test
    public void satelliteAndStandardGoogle() {
        google(0);
        click(R.id.satelliteView);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap().getMapType());
        assertTrue(host.findViewById(R.id.satelliteView).isSelected());
        click(R.id.standardView);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, googleMap().getMapType());
        assertFalse(host.findViewById(R.id.satelliteView).isSelected());
    }

    // ---- trip report ----

    ListView list() {
        return host.findViewById(R.id.listViewStatsData);
    }

    /** Presses Go and waits for the list the reply leads to. */
    void go() {
        // The adapter identity changes when a reply is shown, so a new list is detected even if
        // its content is unchanged.
        ListAdapter before = list().getAdapter();
        click(R.id.buttonStatsGo);
        waitFor(() -> list().getAdapter() != before);
    }

    List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Each row view is built fresh with a null convertView, and every child is assumed to
            // be a TextView.
            ViewGroup row = (ViewGroup) list().getAdapter().getView(i, null, list());
            StringBuilder s = new StringBuilder();
            // Cells are joined with a trailing '|', giving "Start: time|address|End:
            // time|address|d.dd km|"; pdf splits on this layout.
            for (int j = 0; j < row.getChildCount(); j++) s.append(((TextView) row.getChildAt(j)).getText()).append('|');
            out.add(s.toString());
        }
        return out;
    }

    void report(LocalDate from, LocalDate to) {
        // Switches to the report page, then sets both dates before pressing Go.
        click(R.id.textViewReport);
        pick(R.id.buttonStartDate, from);
        pick(R.id.buttonEndDate, to);
        go();
    }

    /** As the report shows a stand-in time: one hour later, two in daylight saving time. */
    static String shown(LocalDateTime t) {
        // Daylight saving is judged for the system zone at that instant: a stored 08:00 shows as
        // 09:00 in winter and 10:00 in summer.
        Date d = Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
        return t.plusHours(TimeZone.getDefault().inDaylightTime(d) ? 2 : 1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
    }

    static double km(Position a, Position b) {
        double la1 = Math.toRadians(Double.parseDouble(a.lat)), la2 = Math.toRadians(Double.parseDouble(b.lat));
        double dl = Math.toRadians(Double.parseDouble(b.lon) - Double.parseDouble(a.lon));
        // Spherical law of cosines gives the central angle; degrees × 60 is nautical miles, ×
        // 1.1515 statute miles, × 1.609344 km. One degree of arc is about 111.19 km.
        return Math.toDegrees(Math.acos(Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dl))) * 60 * 1.1515 * 1.609344;
    }

    /** Yesterday: two trips 5+ minutes apart; the second starts where the first ended (same day). */
    void twoTrips() {
        report(today.minusDays(1), today.minusDays(1));
        List<Position> ps = positions(today.minusDays(1));
        // cut ends up at the first position more than five minutes after its predecessor. With
        // times 7:00, 7:10 and 17:30, cut is 2, so positions 0 and 1 form the first trip.
        int cut = 1;
        while (!ps.get(cut).time.isAfter(ps.get(cut - 1).time.plusMinutes(5))) cut++;
        double first = 0, second = 0;
        for (int i = 1; i < ps.size(); i++) {
            // The hop across the pause (i == cut) counts toward the second trip; because the
            // second trip starts where the first ended, that hop adds almost nothing.
            if (i < cut) first += km(ps.get(i - 1), ps.get(i));
            else second += km(ps.get(i - 1), ps.get(i));
        }
        List<String> rows = rows();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Start: " + shown(ps.get(0).time) + "|" + BEDER));
        assertTrue(rows.get(0), rows.get(0).contains("End: " + shown(ps.get(cut - 1).time) + "|" + HOHL));
        assertTrue(rows.get(1), rows.get(1).startsWith("Start: " + shown(ps.get(cut).time) + "|" + HOHL));
        assertTrue(rows.get(1), rows.get(1).contains("End: " + shown(ps.get(ps.size() - 1).time) + "|" + HB));
        // Locale.US forces a decimal point and two decimals, as the rows show distances.
        assertTrue(rows.get(0), rows.get(0).endsWith(String.format(Locale.US, "|%.2f km|", first)));
        assertTrue(rows.get(1), rows.get(1).endsWith(String.format(Locale.US, "|%.2f km|", second)));
        // The total is the sum of both trips, formatted without a space before km.
        assertEquals(String.format(Locale.US, "Total Distance: %.2fkm", first + second), text(R.id.textViewTotalDistance));
    }

    @Test
    public void tripReportWithTwoTripsOsm() {
        osm(0);
        twoTrips();
    }

    @Test
    public void tripReportWithTwoTripsGoogle() {
        google(0);
        twoTrips();
    }

    @Test
    public void loneStopBetweenTwoPausesOsm() throws Exception {
        // loneStop must run before opening, so the first fetch already includes the added point.
        osm(loneStop("358000000000201"));
        loneStopIsATrip();
    }

    @Test
    public void loneStopBetweenTwoPausesGoogle() throws Exception {
        google(loneStop("358000000000101"));
        loneStopIsATrip();
    }

    /** Adds a lone point between two pauses (yesterday 13:00) to the commuter's positions; returns its row. */
    @SuppressWarnings("unchecked")
    int loneStop(String imei) throws Exception {
        // The positions map is private and keyed by the given IMEI, so reflection reaches the list
        // itself.
        Field f = TrackingServer.class.getDeclaredField("positions");
        f.setAccessible(true);
        List<Position> ps = ((Map<String, List<Position>>) f.get(server)).get(imei);
        // Position's constructor is not public; it takes two coordinates, an int and the time.
        Constructor<Position> make = Position.class.getDeclaredConstructor(double.class, double.class, int.class, LocalDateTime.class);
        make.setAccessible(true);
        LocalDateTime at = today.minusDays(1).atTime(13, 0);
        ps.add(make.newInstance(8.5, 47.37, 0, at));
        // Re-sorting by time keeps the list chronological, so the added point falls between the
        // two pauses.
        ps.sort(Comparator.comparing((Position p) -> p.time));
        // The added point belongs to the commuter tracker, which is row 0.
        return 0;
    }

    /** The lone point is a trip of its own; the next trip starts after the second pause. */
    void loneStopIsATrip() {
        LocalDateTime at = today.minusDays(1).atTime(13, 0);
        report(today.minusDays(1), today.minusDays(1));
        List<String> rows = rows();
        // Three rows: the trip before the lone point, the lone point itself with start and end
        // both at 13:00, and the trip starting at 17:30.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("Start: " + shown(at)) && rows.get(1).contains("End: " + shown(at)));
        assertTrue(rows.get(2), rows.get(2).startsWith("Start: " + shown(today.minusDays(1).atTime(17, 30))));
    }

    void noData() {
        // Ten days back has no positions, so the report yields only the no-data toast.
        report(today.minusDays(10), today.minusDays(10));
        assertEquals(host.getString(R.string.core_no_data_available), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list().getAdapter().getCount());
        // The data layout is hidden when there is nothing to show.
        assertEquals(View.GONE, host.findViewById(R.id.layoutData).getVisibility());
    }

    @Test
    public void rangeWithNoDataOsm() {
        osm(0);
        noData();
    }

    @Test
    public void rangeWithNoDataGoogle() {
        google(0);
        noData();
    }

    /**
     * Three days back to today, where places recur: each row shows its own start and end (a later trip
     * of a day starts where the one before ended). Mail writes them to the PDF and hands it to a mail app
     * through the FileProvider; back from it, the osmdroid screen shows the report again.
     */
    void pdf() throws Exception {
        report(today.minusDays(3), today);
        // Expected start and end addresses for each trip, in row order, matched as prefixes of
        // cells 1 and 3.
        String[][] trips = {{HOHL, BEDER}, {BELLERIVE, BELLEVUE}, {BEDER, HOHL}, {HOHL, HB}, {HB, OERLIKON}, {OERLIKON, BELLERIVE}};
        List<String> rows = rows();
        assertEquals(trips.length, rows.size());
        for (int i = 0; i < trips.length; i++) {
            // split takes a regex, so the pipe is escaped.
            String[] cells = rows.get(i).split("\\|");
            assertTrue(rows.get(i), cells[1].startsWith(trips[i][0]) && cells[3].startsWith(trips[i][1]));
        }
        click(R.id.buttonStatsMail);
        Intent started = shadowOf(host).getNextStartedActivity();
        // osmdroid wraps the send intent in a chooser; Google starts ACTION_SEND directly with a
        // mailto selector.
        Intent send = osm ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals(osm ? Intent.ACTION_CHOOSER : Intent.ACTION_SEND, started.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Online Tracking Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        if (!osm) assertEquals("mailto:", send.getSelector().getDataString());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's authority is the app's FileProvider and its path is the reports root plus the
        // encoded file name.
        assertEquals("content://com.prinenix.onlinetracking.fileprovider/reports/Online%20Tracking.pdf", pdf.toString());
        File file = new File(host.getExternalFilesDir(null), "Online Tracking.pdf");
        // Text is taken from page 1 only, with whitespace collapsed, so wrapped cells join with
        // single spaces.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(file.getPath()), 1).replaceAll("\\s+", " ");
        for (String row : rows) {
            // each cell wraps within its column, so a row's first line holds the start of each cell
            String[] c = row.replaceAll("(Start|End): ", "").replace(" km", "").split("\\|");
            // Each pattern needs the date word of the start time, the first ten characters of the
            // start address plus the rest of that token, the same for the end, and the bare
            // distance. Addresses must therefore be at least ten characters long.
            String line = String.join(" ", Pattern.quote(c[0].split(" ")[0]), Pattern.quote(c[1].substring(0, 10)) + "\\S*",
                    Pattern.quote(c[2].split(" ")[0]), Pattern.quote(c[3].substring(0, 10)) + "\\S*", Pattern.quote(c[4]));
            assertTrue(text, Pattern.compile(line).matcher(text).find());
        }
        // Checks the total distance without its unit and the date range line.
        assertTrue(text, text.contains(text(R.id.textViewTotalDistance).replace("km", "")) && text.contains(day(today.minusDays(3)) + " to End Date: " + day(today)));
        if (!osm) return;
        // The lifecycle cycle simulates returning from the mail app.
        opened.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Page 1 of the static viewPager is the report page, which must still be selected after
        // the cycle.
        assertEquals(1, TabFourActivity.viewPager.getCurrentItem());
        assertEquals(rows, rows());
    }

    @Test
    public void pdfWrittenAndSharedOsm() throws Exception {
        osm(0);
        pdf();
    }

    @Test
    public void pdfWrittenAndSharedGoogle() throws Exception {
        google(0);
        pdf();
    }

    /** Trip addresses are asked once; the same report again takes them from the SQLite cache. */
    void cache() {
        // The first run of today's report fills the SQLite address cache; the count taken after it
        // is the baseline.
        report(today, today);
        int asked = server.requests(ADDRESS);
        List<String> first = rows();
        // Go with the same dates must not raise the address request count.
        go();
        assertEquals(asked, server.requests(ADDRESS));
        assertEquals(first, rows());
        assertEquals(2, first.size());
    }

    @Test
    public void secondReportTakesAddressesFromCacheOsm() {
        osm(0);
        cache();
    }

    @Test
    public void secondReportTakesAddressesFromCacheGoogle() {
        google(0);
        cache();
    }

    // ---- rules the jobs rest on ----

    /** An end before the start becomes the start; a start after the end moves the end; the day track offers no future day. */
    void dateRules() {
        DatePickerDialog track = pick(dateButton(), today);
        // The track dialog's maximum date lies between the start of today and now, so no future
        // day can be picked.
        assertTrue(track.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        assertTrue(track.getDatePicker().getMaxDate() >= today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        click(R.id.textViewReport);
        pick(R.id.buttonStartDate, today.minusDays(2));
        // An end date three days back, before a start two days back, is replaced by the start
        // date.
        pick(R.id.buttonEndDate, today.minusDays(3));
        assertEquals(day(today.minusDays(2)), text(R.id.buttonEndDate));
        // A start after the current end pulls the end along with it.
        pick(R.id.buttonStartDate, today.minusDays(1));
        assertEquals(day(today.minusDays(1)), text(R.id.buttonEndDate));
        pick(R.id.buttonEndDate, today);
        assertEquals(day(today.minusDays(1)) + " " + day(today), text(R.id.buttonStartDate) + " " + text(R.id.buttonEndDate));
    }

    @Test
    public void reportDatesStayInOrderOsm() {
        osm(0);
        dateRules();
    }

    @Test
    public void reportDatesStayInOrderGoogle() {
        google(0);
        dateRules();
    }

    /** Offline: Go shows the network alert and sends nothing; Mail shows the no-data toast and starts nothing. */
    @Test
    public void offlineReport() {
        osm(0);
        click(R.id.textViewReport);
        // A null active network is how the screen detects being offline.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.buttonStatsGo);
        assertEquals(host.getString(R.string.core_network_alert_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The report request path must stay at zero hits.
        assertEquals(0, server.requests("/webservices/csv_file_access_phone.php"));
        click(R.id.buttonStatsMail);
        assertEquals(host.getString(R.string.core_no_data_available), ShadowToast.getTextOfLatestToast());
        // Without report data, Mail must start no activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
