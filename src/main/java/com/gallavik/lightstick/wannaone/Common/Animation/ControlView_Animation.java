/*
 * Animates a view's vertical position between two y values by setting its y directly on each
 * frame, so the view stays at the target once the animation ends.
 */
package com.gallavik.lightstick.wannaone.Common.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ControlView_Animation extends Animation {

    View view;
    float targetY;
    float startY;

    public ControlView_Animation(View view, float startY, float targetY){
        this.view = view;

        this.startY = startY;
        this.targetY = targetY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend of the two values; for example start 0, target 400 and interpolated time
        // 0.25 give y 100.
        float newY = startY + (targetY - startY) * interpolatedTime;

        view.setY(newY);
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
