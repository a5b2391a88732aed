/*
 * Runs UpdateActivity against the stub server and a fresh Bootloader stub at LightStick.ADDRESS,
 * which records the image and keys it receives. Each test builds the activity from an intent
 * naming the image and the old and new versions, then waits on popups, the stub's transfer status
 * and posts.log, where the server copy records the statistics posts. The pending time-out task
 * lives in a static field of UpdateActivity, read by reflection, so tearDown cancels any task left
 * over before the next test.
 */
package com.gallavik.lightstick.wannaone.Update;

import static com.gallavik.lightstick.wannaone.TestScreens.popupText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Helper.GeneralHelper;
import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.TestServer;
import com.gallavik.lightstick.wannaone.TestWait;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Bootloader;
import stubs.LightStick;
import stubs.StubServer;

/** UpdateActivity updates the stick by itself, against the stub server and the boot loader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * Used as both the file name and path extras; the server copy holds it under
     * downloads/firmware.
     */
    private static final String IMAGE = "lightstick_1.0.1.img";

    private StubServer mServer;
    private Bootloader mBoot;

    @Before
    public void setUp() {
        mServer = TestServer.start();
        mBoot = Bootloader.install();
        // The stored last device is the address the stub answers at.
        GeneralHelper.from(RuntimeEnvironment.getApplication()).setLastDevice(LightStick.ADDRESS);
    }

    @After
    public void tearDown() throws Exception {
        TimerTask timeout = pendingTimeout();
        if (timeout != null) {
            timeout.cancel();
        }
    }

    @Test
    public void updateRunsByItselfAndStickGetsImageWithItsOwnKeys() throws Exception {
        UpdateActivity update = launch().get();
        TestWait.until("done popup", () -> popupText(update).equals(update.getString(R.string.kSTRING_ALERT_FIRMWARE_COMPLETE)));

        assertEquals(update.getString(R.string.kSTRING_ALERT_FIRMWARE_DONE),
                ((TextView) update.findViewById(R.id.update_titleview)).getText().toString());
        assertEquals(Bootloader.COMPLETED, mBoot.transferStatus);
        assertEquals(1, mBoot.applicationId);
        byte[] expected = Files.readAllBytes(new File("stubs/example/downloads/firmware/" + IMAGE).toPath());
        // The expected image is the example file with the stick's own keys written in at fixed
        // offsets: address at 64-69, crystal trim at 72-73, identity root at 80-95 and encryption
        // root at 96-111.
        System.arraycopy(mBoot.btAddress, 0, expected, 64, 6);
        System.arraycopy(mBoot.crystalTrim, 0, expected, 72, 2);
        System.arraycopy(mBoot.identityRoot, 0, expected, 80, 16);
        System.arraycopy(mBoot.encryptionRoot, 0, expected, 96, 16);
        assertArrayEquals(expected, mBoot.image());
        // The statistics post must name both versions and report success, with no failure logged.
        TestWait.until("success posted", () -> posts().contains("firmwareStatistics")
                && posts().contains("oldVersion=1.0.0") && posts().contains("newVersion=1.0.1") && fails() == 0
                && posts().contains("result=success"));
    }

    @Test
    public void stalledUpdateTimesOutAndCancelledOneAborts() throws Exception {
        // The stub switches to PAUSED once 1000 bytes have arrived, leaving the update to its
        // time-out.
        mBoot.pauseAt = 1000;
        ActivityController<UpdateActivity> first = launch();
        UpdateActivity stalled = first.get();
        TestWait.until("transfer stalled", () -> mBoot.transferStatus == Bootloader.PAUSED);
        // the pending time-out task, run now instead of after its 10-120 s
        TimerTask timeout = pendingTimeout();
        // Cancelled first so the timer cannot run it a second time, then run here on the test
        // thread.
        timeout.cancel();
        timeout.run();
        TestWait.until("time-out popup", () -> popupText(stalled).equals(stalled.getString(R.string.kSTRING_ALERT_FAIL_OTA_UPDATE)));
        TestWait.until("failure posted", () -> fails() >= 1);
        // The second run must add failures on top of this count.
        int failures = fails();
        first.pause().stop().destroy();

        // A new stub replaces the interceptor and starts from READY with an empty image.
        mBoot = Bootloader.install();
        mBoot.pauseAt = 1000;
        UpdateActivity cancelled = launch().get();
        TestWait.until("transfer stalled again", () -> mBoot.transferStatus == Bootloader.PAUSED);
        cancelButton(cancelled).performClick();
        TestWait.until("cancel popup", () -> popupText(cancelled).equals(cancelled.getString(R.string.kSTRING_ALERT_FIRMWARE_FAILED)));
        // Cancelling aborts the transfer on the stick and clears the pending time-out.
        assertEquals(Bootloader.ABORTED, mBoot.transferStatus);
        assertNull(pendingTimeout());
        TestWait.until("second failure posted", () -> fails() > failures);
    }

    @Test
    public void failedFirmwareDownloadEndsUpdateAtOnce() throws Exception {
        // Without the image on the server the download fails, so the stick gets no bytes and no
        // time-out is set.
        new File(mServer.root(), "downloads/firmware/" + IMAGE).delete();
        UpdateActivity update = launch().get();
        TestWait.until("failure popup", () -> popupText(update).equals(update.getString(R.string.kSTRING_ALERT_FAIL_OTA_UPDATE)));
        assertNull(pendingTimeout());
        assertEquals(0, mBoot.image().length);
        // Exactly one failure post.
        TestWait.until("failure posted", () -> fails() == 1);
    }

    private ActivityController<UpdateActivity> launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
                .putExtra(UpdateActivity.FIRMWARE_FILE_NAME, IMAGE)
                .putExtra(UpdateActivity.FIRMWARE_FILE_PATH, IMAGE)
                .putExtra(UpdateActivity.FIRMWARE_OLD_VER, "1.0.0")
                .putExtra(UpdateActivity.FIRMWARE_NEW_VER, "1.0.1");
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup();
    }

    /**
     * A static field, so get takes null; null means no time-out is pending, and renaming the field
     * makes this throw NoSuchFieldException.
     */
    private static TimerTask pendingTimeout() throws Exception {
        Field field = UpdateActivity.class.getDeclaredField("ttForUpdateService");
        field.setAccessible(true);
        return (TimerTask) field.get(null);
    }

    private static Button cancelButton(UpdateActivity activity) {
        // The cancel button is taken to be the first Button among the direct children of the
        // screen's root layout.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof Button) {
                return (Button) screen.getChildAt(i);
            }
        }
        throw new AssertionError("no cancel button");
    }

    private String posts() {
        File log = new File(mServer.root(), "posts.log");
        try {
            // A missing posts.log reads as empty, so fails() gives 0.
            return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int fails() {
        // Limit -1 keeps trailing empty parts: "a result=fail" splits into two parts, one failure,
        // where the default split would drop the empty tail and count none; an empty log gives one
        // part, zero.
        return posts().split("result=fail", -1).length - 1;
    }
}
