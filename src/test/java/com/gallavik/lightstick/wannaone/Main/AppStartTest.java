package com.gallavik.lightstick.wannaone.Main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;

import com.gallavik.lightstick.wannaone.R;
import com.gallavik.lightstick.wannaone.TestServer;
import com.gallavik.lightstick.wannaone.TestWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LightStick;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsMainScreenWithMenuClosed() {
        TestServer.start();
        LightStick.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ImageView background = main.findViewById(R.id.main_bg_imageview);
        TestWait.until("main background", () -> shadowOf(background.getDrawable()).getCreatedFromResId() == R.drawable.bg_skin_image);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.left_layout).getVisibility());
    }
}
