package com.gallavik.lightstick.wannaone.Common.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides the view horizontally over the startY to targetY range while scaling it uniformly from
 * startScale to targetScale.
 */
public class LeftView_Animation extends Animation {

    View view;
    float targetY;
    float startY;
    float targetScale;
    float startScale;

    public LeftView_Animation(View view, float startY, float targetY, float startScale, float targetScale){
        this.view = view;

        this.startY = startY;
        this.targetY = targetY;
        this.startScale = startScale;
        this.targetScale = targetScale;

        // Visibility handling lives in this listener, so a later setAnimationListener call
        // replaces it and drops that handling.
        setAnimationListener(animationListener);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // This value is applied as X, not Y.
        float newY = startY + (targetY - startY) * interpolatedTime;

        view.setX(newY);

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

    /**
     * Growing from scale 0 shows the view at start. Shrinking to scale 0 hides it at the end, so
     * it is not left in place at zero size.
     */
    private AnimationListener animationListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation arg0) {
            LeftView_Animation anim = (LeftView_Animation)arg0;
            if(anim.startScale==0.f) anim.view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            LeftView_Animation anim = (LeftView_Animation)arg0;
            if(anim.targetScale==0.f) anim.view.setVisibility(View.INVISIBLE);
        }
    };
}
