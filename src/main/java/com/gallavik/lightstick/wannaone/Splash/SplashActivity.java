/*
 * Shows the splash layout with its title and subtitle set in a font loaded from the app's assets,
 * then closes itself two seconds after creation. The layout is set before refreshUI runs, because
 * refreshUI looks up the views it restyles.
 */
package com.gallavik.lightstick.wannaone.Splash;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.Base.BaseActivity;
import com.gallavik.lightstick.wannaone.R;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        refreshUI();

        Handler splashHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                finish();
            }
        };
        // The empty message goes to a handler bound to the thread running onCreate, so finish runs
        // on that thread once 2000 ms have passed.
        splashHandler.sendEmptyMessageDelayed(0, 2000);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void refreshUI() {
        Typeface mainFont = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        TextView titleView = findViewById(R.id.splash_titleview);
        titleView.setTypeface(mainFont);
        TextView subtitleView = findViewById(R.id.splash_subtitleview);
        subtitleView.setTypeface(mainFont);
    }
}
