/*
 * Polls a condition on the test thread, running the main looper before each check so that posted
 * work gets done.
 */
package com.gallavik.lightstick.wannaone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Idles the main looper and sleeps briefly until a condition holds, failing after 10 s. */
public final class TestWait {
    private TestWait() {
    }

    public static void until(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so one last check runs past the 10 s before fail
            // throws.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for: " + what);
            }
            try {
                // The 20 ms sleep gives background threads, such as downloads, time between
                // checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for: " + what);
            }
        }
    }
}
