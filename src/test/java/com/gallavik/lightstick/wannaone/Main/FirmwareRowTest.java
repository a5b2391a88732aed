package com.gallavik.lightstick.wannaone.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Common.CustomViews.PopupView;
import com.gallavik.lightstick.wannaone.Connect.ConnectActivity;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.TestServer;
import com.gallavik.lightstick.wannaone.TestWait;
import com.gallavik.lightstick.wannaone.Update.UpdateActivity;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.LightStick;
import stubs.StubServer;

/** The side menu's firmware row asks the server for the firmware record (the up-to-date case: MainBluetoothTest). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRowTest {

    @Test
    public void newerFirmwareOpensUpdateScreenAndServerFailureTellsSo() throws IOException {
        StubServer server = TestServer.start();
        LightStick stick = LightStick.install();
        GeneralHelper.from(RuntimeEnvironment.getApplication()).setLastDevice(LightStick.ADDRESS);
        MainActivity main = connect();
        assertTrue(stick.isConnected());

        firmwareRow(main);
        TestWait.until("update screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("lightstick_1.0.1.img", update.getStringExtra(UpdateActivity.FIRMWARE_FILE_NAME));
        assertEquals("lightstick_1.0.1.img", update.getStringExtra(UpdateActivity.FIRMWARE_FILE_PATH));
        assertEquals("1.0.0", update.getStringExtra(UpdateActivity.FIRMWARE_OLD_VER));
        assertEquals("1.0.1", update.getStringExtra(UpdateActivity.FIRMWARE_NEW_VER));
        assertFalse(stick.isConnected());

        // the server does not answer (an answer with an error text reaches no handler of checkVersion)
        int port = URI.create(server.url()).getPort();
        server.stop();
        assertFalse(popupShows(main, R.string.kSTRING_ALERT_FAILED_FIRMWARE));
        try {
            firmwareRow(main);
            TestWait.until("failure popup", () -> popupShows(main, R.string.kSTRING_ALERT_FAILED_FIRMWARE));
        } finally {
            new StubServer(server.root(), port).start();
        }
    }

    /** Launches MainActivity with a kept stick and connects it through the reconnect popup. */
    private static MainActivity connect() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestWait.until("reconnect popup", () -> step() && popup(main) != null);
        popup(main).findViewById(R.id.popup_right_button).performClick();
        TestWait.until("connect screen", () -> step() && shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        controller.pause();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, next.intent).setup().get();
        TestWait.until("stick connected", () -> step() && connect.isFinishing());
        shadowOf(main).receiveResult(next.intent, shadowOf(connect).getResultCode(), null);
        controller.resume();
        View loading = main.findViewById(R.id.downloadView);
        TestWait.until("checks after connecting", () -> step() && loading.getVisibility() == View.GONE);
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static void firmwareRow(MainActivity main) {
        ListView menu = main.findViewById(R.id.left_listview);
        menu.performItemClick(null, 5, 5);
    }

    private static boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    private static PopupView popup(MainActivity main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof PopupView ? (PopupView) last : null;
    }

    /** True when a popup with that text shows (other popups may lie on top of it). */
    private static boolean popupShows(MainActivity main, int text) {
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof PopupView && main.getString(text).equals(
                    ((TextView) child.findViewById(R.id.popup_textView1)).getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
