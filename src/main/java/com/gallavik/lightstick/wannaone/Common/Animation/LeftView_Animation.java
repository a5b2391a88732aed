/*
 * Slides a view horizontally and scales it uniformly by writing its x and scale properties on each
 * frame. It also changes the view's visibility at the edges of the run: a run that starts from
 * scale 0 shows the view when it begins, and a run that ends at scale 0 hides it when done.
 */
package com.gallavik.lightstick.wannaone.Common.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides the view horizontally from startX to targetX while scaling it uniformly from
 * startScale to targetScale.
 */
public class LeftView_Animation extends Animation {

    View view;
    float targetX;
    float startX;
    float targetScale;
    float startScale;

    public LeftView_Animation(View view, float startX, float targetX, float startScale, float targetScale){
        this.view = view;

        this.startX = startX;
        this.targetX = targetX;
        this.startScale = startScale;
        this.targetScale = targetScale;

        // The listener field's initializer runs before this constructor body, so the field is
        // already set here.
        setAnimationListener(animationListener);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float newX = startX + (targetX - startX) * interpolatedTime;

        view.setX(newX);

        // Same linear blend as x; for example start 0, target 1 and time 0.5 give scale 0.5 on
        // both axes.
        float newScale = startScale + (targetScale - startScale) * interpolatedTime;

        view.setScaleX(newScale);
        view.setScaleY(newScale);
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

    private AnimationListener animationListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            LeftView_Animation anim = (LeftView_Animation)animation;
            // Only an exact 0 start scale shows the view. The cast holds because this class's
            // constructor is what attaches the listener.
            if(anim.startScale==0.f) anim.view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            LeftView_Animation anim = (LeftView_Animation)animation;
            if(anim.targetScale==0.f) anim.view.setVisibility(View.INVISIBLE);
        }
    };
}
