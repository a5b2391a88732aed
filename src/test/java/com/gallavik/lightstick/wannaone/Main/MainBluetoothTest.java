/*
 * Robolectric tests for MainActivity's side menu and the Bluetooth actions behind its rows,
 * talking to a LightStick object that records the frames it receives. launch() builds the activity
 * and waits until the BLE service is bound, row() clicks menu rows, and runConnect() plays out the
 * ConnectActivity that a row or popup asked for, then hands its result back to MainActivity.
 * waitFor advances the main looper on every poll, so work posted to the main thread keeps running
 * while a test waits. The menu tests also force garbage collection of the rows' animations before
 * they finish, so those animations cannot post to a destroyed screen during a later test.
 */
package com.gallavik.lightstick.wannaone.Main;

import static com.gallavik.lightstick.wannaone.TestScreens.popup;
import static com.gallavik.lightstick.wannaone.TestScreens.popupText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Common.CustomViews.Left_ListView_Item;
import com.gallavik.lightstick.wannaone.Connect.ConnectActivity;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.TestServer;
import com.gallavik.lightstick.wannaone.TestWait;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.LightStick;
import stubs.StubServer;

/**
 * The side menu and the Bluetooth jobs of MainActivity, against the light stick stand-in. A phone's
 * density (xxhdpi), so that the menu's 80 px rows all fit on screen, unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainBluetoothTest {

    private StubServer server;
    private LightStick stick;
    private MainActivity main;
    /**
     * Rows whose animations were noted, kept so their animations can be cleared in
     * collectRowAnimations.
     */
    private final List<View> animatedRows = new ArrayList<>();
    /**
     * Weak, so collectRowAnimations can tell when each noted animation has been collected.
     */
    private final List<WeakReference<Animation>> rowAnimations = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestServer.start();
        stick = LightStick.install();
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // the store check runs on its own thread, then MainActivity binds BLEService
        waitFor("BLEService bound", () -> !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // Gives the screen 100 ms to settle after binding, so any start-up popup is already
        // showing.
        tick(100);
    }

    private static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(String what, BooleanSupplier done) {
        TestWait.until(what, () -> {
            // Each poll moves the looper 50 ms; without this, main-thread callbacks from the stick
            // would never run while waiting.
            tick(50);
            return done.getAsBoolean();
        });
    }

    private ListView menu() {
        return main.findViewById(R.id.left_listview);
    }

    private void row(int position) {
        ListView list = menu();
        // getChildAt takes a visible-child index, so the view passed matches the adapter position
        // only while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, 0);
        tick(50);
    }

    private String row0() {
        return ((Left_ListView_Item) menu().getItemAtPosition(0)).getTitle();
    }

    private void popupButton(int id) {
        popup(main).findViewById(id).performClick();
        // One second lets the popup's slide-out finish before the test goes on.
        tick(1000);
    }

    /** Runs the connect screen MainActivity just asked for; picks the stick when it lists it. */
    private ConnectActivity runConnect() {
        // Consumes the pending start-for-result, so each call handles exactly one connect request.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ConnectActivity.class.getName(), started.getComponent().getClassName());
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, started).setup().get();
        tick(50);
        // Without a kept address the screen scans and lists devices; with one it connects straight
        // away and nothing needs picking.
        if (!started.hasExtra("REQUEST_DEVICE_ADDRESS")) {
            ListView found = connect.findViewById(R.id.connect_listview);
            waitFor("stick listed", () -> found.getCount() == 1);
            assertTrue(found.getItemAtPosition(0).toString().startsWith(LightStick.NAME));
            found.performItemClick(null, 0, 0);
        }
        waitFor("connect screen done", connect::isFinishing);
        // Passes the connect screen's actual result code and data back into MainActivity, as the
        // framework would on return.
        shadowOf(main).receiveResult(started, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
        return connect;
    }

    @Test
    public void menuButtonOpensAndClosesSideMenuOfSevenRows() {
        launch();
        View leftLayout = main.findViewById(R.id.left_layout);
        // The menu button is the title bar's first child.
        View menuButton = ((ViewGroup) main.findViewById(R.id.main_title_bar)).getChildAt(0);
        assertEquals(View.INVISIBLE, leftLayout.getVisibility());

        menuButton.performClick();
        // Noted right after the click, while the rows still hold the animation just started.
        noteRowAnimations();
        tick(1000);
        assertEquals(View.VISIBLE, leftLayout.getVisibility());
        // Seven rows at xxhdpi, and row 0 offers to connect while nothing is connected.
        assertEquals(7, menu().getCount());
        assertEquals(main.getString(R.string.kSTRING_LEFT_CONNECT), row0());

        menuButton.performClick();
        noteRowAnimations();
        tick(1000);
        assertEquals(View.INVISIBLE, leftLayout.getVisibility());
        collectRowAnimations();
    }

    /** A screen of mdpi, where the 80 px rows don't all fit: the menu opens, scrolled-in rows show their own entries. */
    @Test
    @Config(qualifiers = "mdpi")
    public void sideMenuOpensWhenRowsDoNotAllFitAndScrolledRowsShowTheirEntries() {
        launch();
        ((ViewGroup) main.findViewById(R.id.main_title_bar)).getChildAt(0).performClick();
        noteRowAnimations();
        tick(1000);
        ListView list = menu();
        // At mdpi fewer rows are on screen than the adapter holds.
        assertTrue(list.getChildCount() < list.getCount());
        // Scrolling one and a half rows pushes the first row off and brings in recycled rows.
        list.scrollListBy(list.getChildAt(0).getHeight() * 3 / 2);
        tick(100);
        assertTrue(list.getFirstVisiblePosition() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each visible row must show the title of its own adapter position, not that of the
            // row view it was recycled from.
            Left_ListView_Item item = (Left_ListView_Item) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            assertEquals(item.getTitle(), ((TextView) list.getChildAt(i).findViewById(R.id.left_listview_titlelabel)).getText().toString());
        }
        collectRowAnimations();
    }

    /**
     * The rows' animations post to this screen when collected (their finalize()): collect them now,
     * while it stands, and not in a later test whose screens they do not know. They are noted as the
     * menu opens or closes, while the rows hold them.
     */
    private void noteRowAnimations() {
        // Reads row.getAnimation() at once, while the animation is still attached to the row.
        for (int i = 0; i < menu().getChildCount(); i++) {
            View row = menu().getChildAt(i);
            animatedRows.add(row);
            rowAnimations.add(new WeakReference<>(row.getAnimation()));
        }
    }

    private void collectRowAnimations() {
        // Robolectric's view shadow keeps every animation the view was given
        for (View row : animatedRows) {
            row.clearAnimation();
            // Clearing both the view and its shadow removes every strong reference the test holds,
            // leaving only the weak ones.
            shadowOf(row).clearAnimations();
        }
        // Up to 50 rounds of GC, finalization and a 100 ms tick, stopping early once every weak
        // reference is cleared.
        for (int i = 0; i < 50 && rowAnimations.stream().anyMatch(a -> a.get() != null); i++) {
            System.gc();
            System.runFinalization();
            tick(100);
        }
        // One more finalization pass and tick, so work posted by the last finalizers runs while
        // this screen exists.
        System.runFinalization();
        tick(100);
    }

    @Test
    public void connectFindsPicksAndKeepsStickThenAsksFirmwareVersion() throws Exception {
        stick.firmwareVersion = "1.2.0";
        File firmware = new File(server.root(), "api/v1/firmware/version.json");
        firmware.getParentFile().mkdirs();
        // The server lists firmware 1.1.10, older than the stick's 1.2.0.
        Files.write(firmware.toPath(), "{\"version\":\"1.1.10\",\"name\":\"f.img\",\"path\":\"f.img\"}".getBytes());
        launch();

        row(0);
        ConnectActivity connect = runConnect();
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
        // A successful connect keeps the stick's address, and row 0 turns into disconnect.
        assertEquals(LightStick.ADDRESS, GeneralHelper.from(main).getLastDevice());
        assertEquals(main.getString(R.string.kSTRING_LEFT_DISCONNECT), row0());
        // The firmware query is sent on its own after connecting.
        waitFor("firmware version asked", () -> stick.frames().contains("FF B4 00 FF"));

        // the kept "1.2.0" is newer than the server's 1.1.10, part by part (the default "1.0.0"
        // would not be)
        tick(500);
        // Row 5 is the firmware row.
        row(5);
        waitFor("firmware is recent", () -> popupText(main).equals(main.getString(R.string.kSTRING_ALERT_FIRMWARE_RECENT)));
        // Drains every started intent and fails if any of them opens UpdateActivity.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(i.toString(), i.getComponent() != null && i.getComponent().getClassName().endsWith("UpdateActivity"));
        }
    }

    @Test
    public void reconnectPopupWithKeptAddressOpensConnectForIt() {
        GeneralHelper.from(RuntimeEnvironment.getApplication()).setLastDevice(LightStick.ADDRESS);
        launch();
        // A kept address makes MainActivity offer to reconnect as soon as it starts.
        assertEquals(main.getString(R.string.kSTRING_ALERT_RECONNECT), popupText(main));

        popupButton(R.id.popup_right_button);
        // Peek leaves the intent queued, so runConnect can still consume it.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(LightStick.ADDRESS, started.getStringExtra("REQUEST_DEVICE_ADDRESS"));
        assertEquals(Activity.RESULT_OK, shadowOf(runConnect()).getResultCode());
        assertTrue(stick.isConnected());
    }

    @Test
    public void disconnectAsksThenDropsLinkAndForgetsAddress() {
        launch();
        row(0);
        runConnect();
        assertTrue(stick.isConnected());

        row(0);
        // With a stick connected, row 0 asks before disconnecting.
        assertEquals(main.getString(R.string.kSTRING_QUESTION_DISCONNECT), popupText(main));
        popupButton(R.id.popup_right_button);
        assertFalse(stick.isConnected());
        // Confirming both closes the link and forgets the kept address.
        assertNull(GeneralHelper.from(main).getLastDevice());
        assertEquals(main.getString(R.string.kSTRING_LEFT_CONNECT), row0());
    }

    @Test
    public void batteryAsksStickAndShowsLevelOrAsksToConnectFirst() {
        launch();
        row(2);
        // Asking for the battery with no stick connected shows a popup and sends the stick
        // nothing.
        assertEquals(main.getString(R.string.kSTRING_ALERT_FIRST_CONNECT), popupText(main));
        assertTrue(stick.frames().isEmpty());
        // The popup's left button starts the connect screen, which runConnect then plays out.
        popupButton(R.id.popup_left_button);
        runConnect();

        // 0x5A is 90, the number the battery popup must show.
        stick.battery = 0x5A;
        row(2);
        assertTrue(stick.frames().contains("FF B2 00 FF"));
        waitFor("battery popup", () -> popupText(main).contains("90"));
    }
}
