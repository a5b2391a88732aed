/*
 * Drives MainActivity against a stub server and a stub stick to check the firmware row in both
 * outcomes. First the server offers 1.0.1 while the stick reports 1.0.0, so tapping the row starts
 * UpdateActivity with both versions and the image name, and drops the stick's connection. Then the
 * server is stopped, and a second tap must raise the firmware failure popup. Afterwards the server
 * is restarted on its old root and port, even if the check fails.
 */
package com.gallavik.lightstick.wannaone.Main;

import static com.gallavik.lightstick.wannaone.TestScreens.connectKeptStick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Common.CustomViews.PopupView;
import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.TestServer;
import com.gallavik.lightstick.wannaone.TestWait;
import com.gallavik.lightstick.wannaone.Update.UpdateActivity;

import java.io.IOException;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LightStick;
import stubs.StubServer;

/** The side menu's firmware row asks the server for the firmware record (the up-to-date case: MainBluetoothTest). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRowTest {

    @Test
    public void newerFirmwareOpensUpdateScreenAndServerFailureTellsSo() throws IOException {
        StubServer server = TestServer.start();
        LightStick stick = LightStick.install();
        // Setting the last device lets connectKeptStick reconnect to the stub stick on start.
        GeneralHelper.from(RuntimeEnvironment.getApplication()).setLastDevice(LightStick.ADDRESS);
        MainActivity main = connectKeptStick(Robolectric.buildActivity(MainActivity.class).setup());
        assertTrue(stick.isConnected());

        firmwareRow(main);
        TestWait.until("update screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("lightstick_1.0.1.img", update.getStringExtra(UpdateActivity.FIRMWARE_FILE_NAME));
        assertEquals("lightstick_1.0.1.img", update.getStringExtra(UpdateActivity.FIRMWARE_FILE_PATH));
        assertEquals("1.0.0", update.getStringExtra(UpdateActivity.FIRMWARE_OLD_VER));
        assertEquals("1.0.1", update.getStringExtra(UpdateActivity.FIRMWARE_NEW_VER));
        // Opening the update screen releases the stick.
        assertFalse(stick.isConnected());

        // the server does not answer (an answer with an error text reaches no handler of checkVersion)
        int port = URI.create(server.url()).getPort();
        server.stop();
        // Checked first so that the popup found later can only come from this tap.
        assertFalse(popupShows(main, R.string.kSTRING_ALERT_FAILED_FIRMWARE));
        try {
            firmwareRow(main);
            TestWait.until("failure popup", () -> popupShows(main, R.string.kSTRING_ALERT_FAILED_FIRMWARE));
        } finally {
            // Restarting on the old port means later use of the same address finds a server again.
            new StubServer(server.root(), port).start();
        }
    }

    private static void firmwareRow(MainActivity main) {
        ListView menu = main.findViewById(R.id.left_listview);
        // Position 5 of the side menu list is the firmware row, and the view argument can be null
        // for this click.
        menu.performItemClick(null, 5, 5);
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
