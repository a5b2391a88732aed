package com.gallavik.lightstick.wannaone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Common.CustomViews.PopupView;
import com.gallavik.lightstick.wannaone.Connect.ConnectActivity;
import com.gallavik.lightstick.wannaone.Main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Screen steps the tests share: idling, the popups on a screen, connecting the kept stick. */
public final class TestScreens {
    private TestScreens() {
    }

    /** Runs the main looper 100 ms on; true, so it can lead a TestWait condition. */
    public static boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    /** The topmost popup on the screen, or null. */
    public static PopupView popup(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof PopupView) {
                return (PopupView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** The topmost popup's message, "" when no popup shows. */
    public static String popupText(Activity activity) {
        PopupView popup = popup(activity);
        return popup == null ? "" : ((TextView) popup.findViewById(R.id.popup_textView1)).getText().toString();
    }

    /** Answers yes to the reconnect popup, runs ConnectActivity and waits for the check after connecting. */
    public static MainActivity connectKeptStick(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        TestWait.until("reconnect popup", () -> step() && popup(main) != null
                && popup(main).findViewById(R.id.popup_right_button).getVisibility() == View.VISIBLE);
        popup(main).findViewById(R.id.popup_right_button).performClick();
        TestWait.until("connect screen", () -> step() && shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConnectActivity.class.getName(), next.intent.getComponent().getClassName());
        controller.pause();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, next.intent).setup().get();
        TestWait.until("stick connected", () -> step() && connect.isFinishing());
        shadowOf(main).receiveResult(next.intent, shadowOf(connect).getResultCode(), null);
        controller.resume();
        View loading = main.findViewById(R.id.downloadView);
        TestWait.until("check after connecting", () -> step() && loading.getVisibility() == View.GONE);
        shadowOf(main).clearNextStartedActivities();
        return main;
    }
}
