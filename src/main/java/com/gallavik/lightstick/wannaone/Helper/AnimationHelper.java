package com.gallavik.lightstick.wannaone.Helper;

import android.view.View;

/**
 * Fades views in and out.
 */
public class AnimationHelper {

    private static final String TAG = "AnimationHelper";

    private static AnimationHelper sInstance;

    public static synchronized AnimationHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AnimationHelper();
        }
        return sInstance;
    }

    /**
     * Fades view to alpha 1 when show, else to 0, over duration ms; 0 sets it at once.
     */
    public void alphaAnimation(View view, boolean show, int duration) {
        float alpha = show ? 1f : 0f;
        view.animate().cancel();
        if (duration == 0) {
            view.setAlpha(alpha);
        } else {
            view.animate().alpha(alpha).setDuration(duration);
        }
    }
}
