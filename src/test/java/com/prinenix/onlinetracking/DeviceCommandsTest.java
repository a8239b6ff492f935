/*
 * Drives the device-command flow under Robolectric, from sign-in to the server's record of each
 * command. The flow runs: sign in, open a tracker's screen, tap its Commands tab, pick a type in
 * GetDeviceTypeActivity, then send commands from GetDeviceCommandActivity. The helpers chain.
 * tracker() waits for the shared Constance.mDriverList and taps its second entry, and commands()
 * and pick() each step to the activity the previous one started through next(). rowViews() and
 * tap() find list rows by their first TextView. State shared across steps lives in static
 * Constance fields (driver list, selected device types, login flag), which one test resets by hand
 * to act as a fresh process.
 */
package com.prinenix.onlinetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.constance.Constance;
import com.quarezo.activity.TrackerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Device commands from a tracker's Commands tab: user's trackers open TrackerActivity (Google), osmuser's
 * TabFourActivity (osmdroid). Past the tab both variants share the same screens, so only the tab's two
 * branches (no type yet / a stored type) run on both hosts; osmdroid hosts are slow here
 * (TrackPointsFragment calls System.gc() on every zoom step).
 */
public class DeviceCommandsTest extends StandInBase {
    /**
     * The two sign-in accounts; tracker(String) picks the password by comparing with G, so any
     * name other than G gets the osm123 password.
     */
    private static final String G = "user", O = "osmuser";

    /** Signs in and opens the account's second tracker. */
    private static Activity tracker(String user) {
        return tracker(signIn(user, user.equals(G) ? "user123" : "osm123"));
    }

    /**
     * Always opens index 1, so each account must have at least two trackers by the time the list
     * stops being empty; uname() reads the same entry.
     */
    private static Activity tracker(Activity home) {
        waitFor(() -> !Constance.mDriverList.isEmpty());
        settle(); // the map type arrives after the trackers
        tap(home, R.id.recycleViewTracks, Constance.mDriverList.get(1).getDriver());
        return next(home);
    }

    /**
     * The server keys the commands it records by this tracker name, and the uname placeholders in
     * command templates are filled with it.
     */
    private static String uname() {
        return Constance.mDriverList.get(1).getTrackinguname();
    }

    /** Taps the tracker screen's Commands tab and opens the screen it starts. */
    private static Activity commands(Activity host) {
        // The Commands tab opens the type list when the tracker has no stored type and the command
        // list when it has one; the callers assert which one they got.
        host.findViewById(R.id.textViewCommands).performClick();
        return next(host);
    }

    /** From the type list of a tracker without a type: picks the type and returns its command screen. */
    private static Activity pick(Activity types, String type) {
        tap(types, R.id.recycleViewDeviceType, type);
        assertTrue(types.isFinishing());
        return next(types);
    }

    /** The command screen of a Google tracker for the given type. */
    private static Activity commandsOf(String type) {
        return pick(commands(tracker(G)), type);
    }

    /** The rows of a screen's list (first text of each) once its reply has arrived and they are laid out. */
    private static List<View> rowViews(Activity a, int listId) {
        // Waits for a non-empty adapter, so this cannot be used on a screen whose list is never
        // filled (see aTypeWithoutCommandsSaysSo).
        RecyclerView list = a.findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // RecyclerView creates child views only during layout, so without this measure and layout
        // getChildCount stays 0; the 4000 px height lets all seven GT710 rows become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /**
     * Takes the first TextView found depth-first in the row; a row with no TextView throws
     * IndexOutOfBoundsException.
     */
    private static String text(View row) {
        return views(row, TextView.class, new ArrayList<>()).get(0).getText().toString();
    }

    private static List<String> rows(Activity a, int listId) {
        List<String> out = new ArrayList<>();
        for (View row : rowViews(a, listId)) out.add(text(row));
        return out;
    }

    /**
     * Clicks only the first row whose first text matches exactly; if none matches, the error
     * carries the whole screen dump so the rows that were there show up.
     */
    private static void tap(Activity a, int listId, String text) {
        for (View row : rowViews(a, listId)) {
            if (text(row).equals(text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in " + screen(a));
    }

    private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        // Visits parents before children, so results come in on-screen tree order; the instanceof
        // test in the loop condition ends the loop at once for leaf views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static String title(Activity a) {
        // On the type list the title is the tracker's driver name, on the command list the picked
        // type.
        return String.valueOf(((AppCompatActivity) a).getSupportActionBar().getTitle());
    }

    /** The dialog on screen, once its show listeners have run (they install the checking Send buttons). */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns only the most recently shown dialog, so each step must open its dialog before
        // calling this.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static <T extends View> List<T> fields(AlertDialog d, Class<T> type) {
        return views(d.getWindow().getDecorView(), type, new ArrayList<>());
    }

    private static void press(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the work it posted to the main looper run, such as a refusal
        // toast or dismissing the dialog, before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        // String.valueOf turns "no toast yet" into the text "null", so the comparisons in waitFor
        // fail and retry instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the n-th command the stand-in recorded for the tracker and the reply toast naming it. */
    private List<String> sent(int n) {
        // Waits for two things: at least n recorded commands, and a latest toast that starts with
        // "Command <n-th command> queued". For example, sent(2) after Identify and Set APN waits
        // for the toast naming the APN string. It then returns the whole list, so callers compare
        // every command in order.
        waitFor(() -> server.commands(uname()).size() >= n && toast().startsWith("Command " + server.commands(uname()).get(n - 1) + " queued"));
        return server.commands(uname());
    }

    // ---- jobs ----

    @Test
    public void firstCommandsOpenTheTypeListAndAPickOpensItsCommands() {
        Activity host = tracker(G);
        assertTrue(host instanceof TrackerActivity);
        Activity types = commands(host);
        assertTrue(types instanceof GetDeviceTypeActivity);
        // The type list shows the server's three types in this order.
        assertEquals(Arrays.asList("GT710", "TK-Pro", "Basic"), rows(types, R.id.recycleViewDeviceType));
        assertEquals(Constance.mDriverList.get(1).getDriver(), title(types));
        Activity commands = pick(types, "TK-Pro");
        assertTrue(commands instanceof GetDeviceCommandActivity);
        assertEquals("TK-Pro", title(commands));
        // Picking stores a Constance.listSelectedDeviceType entry that ties the tracker name to
        // the type; later Commands taps read it to skip the type list.
        assertEquals(uname(), Constance.listSelectedDeviceType.get(0).getTrackingUName());
        assertEquals("TK-Pro", Constance.listSelectedDeviceType.get(0).getDeviceType());
    }

    @Test
    public void commandListShowsTheCommandsOfThePickedType() {
        Activity host = tracker(O);
        assertTrue(host instanceof TabFourActivity);
        Activity commands = pick(commands(host), "GT710");
        // The command screen reuses the recycleViewDeviceType list id for its commands.
        assertEquals(Arrays.asList("Locate now", "Firmware version", "Cancel alarm", "Upload interval", "Active mode", "Scheduled report", "Restart"),
                rows(commands, R.id.recycleViewDeviceType));
    }

    @Test
    public void fixedCommandIsConfirmedAndSent() {
        Activity commands = commandsOf("GT710");
        tap(commands, R.id.recycleViewDeviceType, "Locate now");
        AlertDialog confirm = dialog();
        // A command with a fixed string only asks for confirmation; the tapped row's name fills
        // the question.
        assertEquals("Do you want to send Locate now ?", shadowOf(confirm).getMessage().toString());
        press(confirm);
        assertEquals(Arrays.asList("WHERE#"), sent(1));
        // Besides the command string, the request carries the device type under its own field.
        assertEquals("GT710", server.commandRequests(uname()).get(0).get("GT710_btn_dev_typ").getAsString());
    }

    @Test
    public void valueCommandRefusesAnEmptyValueThenSendsTheTypedOne() {
        Activity commands = commandsOf("GT710");
        tap(commands, R.id.recycleViewDeviceType, "Upload interval");
        AlertDialog d = dialog();
        assertEquals("Upload interval", shadowOf(d).getTitle().toString());
        // Pressed with the field still empty: the Send button shows the enter_value_message toast
        // and leaves the dialog open.
        press(d);
        assertEquals(commands.getString(R.string.enter_value_message), toast());
        assertTrue(d.isShowing());
        fields(d, EditText.class).get(0).setText("60");
        press(d);
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("TIMER,60#"), sent(1));
    }

    @Test
    public void lowercaseValuePlaceholderTakesTheTypedValue() {
        Activity commands = commandsOf("TK-Pro");
        tap(commands, R.id.recycleViewDeviceType, "SOS number");
        AlertDialog d = dialog();
        fields(d, EditText.class).get(0).setText("0791234567");
        press(d);
        assertEquals(Arrays.asList("SOS,0791234567#"), sent(1));
    }

    @Test
    public void activeModeRefusesEachEmptyFieldInOrder() {
        Activity commands = commandsOf("GT710");
        tap(commands, R.id.recycleViewDeviceType, "Active mode");
        AlertDialog d = dialog();
        List<EditText> f = fields(d, EditText.class);
        String[] typed = {"2", "5", "30"};
        int[] refusal = {R.string.please_enter_active_mode, R.string.please_enter_minutes, R.string.please_enter_seconds};
        // Each press with fields still empty is refused with the message for the first empty
        // field. Filling field i then moves the next refusal to field i+1, so the three messages
        // come in the order active mode, minutes, seconds.
        for (int i = 0; i < 3; i++) {
            press(d);
            assertEquals(commands.getString(refusal[i]), toast());
            assertTrue(d.isShowing());
            f.get(i).setText(typed[i]);
        }
        press(d);
        assertEquals(Arrays.asList("MODE,2,5,30#"), sent(1));
        // The three typed values replace the command's placeholders in field order and travel
        // under command_string.
        assertEquals("MODE,2,5,30#", server.commandRequests(uname()).get(0).get("command_string").getAsString());
    }

    @Test
    public void timedReportingSendsTheTwoSpinnerValues() {
        Activity commands = commandsOf("GT710");
        tap(commands, R.id.recycleViewDeviceType, "Scheduled report");
        AlertDialog d = dialog();
        List<Spinner> spinners = fields(d, Spinner.class);
        // Spinner positions 3 and 5 become "01:30" and "6" in the sent command, which goes under
        // GT_commant_string.
        spinners.get(0).setSelection(3);
        spinners.get(1).setSelection(5);
        press(d);
        assertEquals(Arrays.asList("SCHED,01:30,6#"), sent(1));
        assertEquals("SCHED,01:30,6#", server.commandRequests(uname()).get(0).get("GT_commant_string").getAsString());
    }

    @Test
    public void clearingTheDeviceTypeReturnsToTheTypeList() {
        Activity host = tracker(G);
        Activity commands = pick(commands(host), "GT710");
        // Clearing asks for confirmation, then finishes the command screen and starts the type
        // list again.
        shadowOf(commands).clickMenuItem(R.id.action_clear_device);
        press(dialog());
        assertTrue(commands.isFinishing());
        Activity types = next(commands);
        assertTrue(types instanceof GetDeviceTypeActivity);
        assertEquals(Arrays.asList("GT710", "TK-Pro", "Basic"), rows(types, R.id.recycleViewDeviceType));
        // The stored entry keeps the tracker but its type becomes the empty string, which the next
        // Commands tap treats as "no type yet".
        assertEquals("", Constance.listSelectedDeviceType.get(0).getDeviceType());
        assertTrue(commands(host) instanceof GetDeviceTypeActivity);
    }

    @Test
    public void reopeningCommandsLandsOnTheStoredType() {
        Activity host = tracker(O);
        // The first pick stores the type; the returned command screen is not needed here.
        pick(commands(host), "GT710");
        Activity again = commands(host);
        assertTrue(again instanceof GetDeviceCommandActivity);
        assertEquals("GT710", title(again));
        assertTrue(rows(again, R.id.recycleViewDeviceType).contains("Locate now"));
    }

    @Test
    public void theStoredTypeSurvivesARestart() {
        Activity types = commands(tracker(G));
        pick(types, "TK-Pro");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(types); // finish() pauses it on a device
        Constance.listSelectedDeviceType = new ArrayList<>(); // a new process
        Constance.mDriverList.clear();
        Constance.logged_in = false;
        // Clearing the static Constance fields above drops every copy of the type held in memory.
        // Landing on the TK-Pro command screen after signing in again from a new LoginActivity
        // therefore shows the type was read back from somewhere that outlives those fields.
        Activity again = commands(tracker(next(Robolectric.setupActivity(LoginActivity.class))));
        assertTrue(again instanceof GetDeviceCommandActivity);
        assertEquals("TK-Pro", title(again));
        assertTrue(rows(again, R.id.recycleViewDeviceType).contains("Identify"));
    }

    @Test
    public void helpOpensTheHelpPage() {
        Activity commands = commandsOf("GT710");
        shadowOf(commands).clickMenuItem(R.id.action_help);
        Activity help = next(commands);
        assertTrue(help instanceof WebViewForPdf);
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void logOutEndsTheSessionAndOpensLogin() {
        Activity commands = commandsOf("GT710");
        shadowOf(commands).clickMenuItem(R.id.action_logout);
        press(dialog());
        // Logging out waits on the server's reply, so the test waits for the screen to finish
        // before checking the toast, the token and the started LoginActivity.
        waitFor(commands::isFinishing);
        assertEquals("Logged out successfully", toast());
        assertFalse(server.hasValidToken(G));
        Intent login = shadowOf(commands).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(Constance.logged_in);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void anExpiredTokenOnTheTypeListIsRefreshed() {
        Activity host = tracker(G);
        server.expireToken(G);
        // With the token expired, the type list still loads, and the server then holds a valid
        // token again, so the app obtained a new one on its own.
        Activity types = commands(host);
        assertEquals(Arrays.asList("GT710", "TK-Pro", "Basic"), rows(types, R.id.recycleViewDeviceType));
        assertTrue(server.hasValidToken(G));
    }

    @Test
    public void aTypeWithoutCommandsSaysSo() {
        Activity commands = commandsOf("Basic");
        // Waits on the toast instead of rowViews, because this list never gets an adapter.
        waitFor(() -> toast().equals(commands.getString(R.string.alert_nocommand)));
        assertEquals(null, ((RecyclerView) commands.findViewById(R.id.recycleViewDeviceType)).getAdapter());
    }

    @Test
    public void theTrackerNameFillsUnamePlaceholders() {
        Activity commands = commandsOf("TK-Pro");
        tap(commands, R.id.recycleViewDeviceType, "Identify");
        press(dialog());
        // Waiting for the first reply toast before the second tap keeps sent(2) from matching the
        // first command's toast.
        sent(1);
        tap(commands, R.id.recycleViewDeviceType, "Set APN");
        AlertDialog d = dialog();
        fields(d, EditText.class).get(0).setText("internet");
        press(d);
        // Both uname placeholders take the tracker name; Set APN also appends the typed value
        // after it.
        assertEquals(Arrays.asList("ID," + uname() + "#", "APN," + uname() + ",internet#"), sent(2));
    }
}
