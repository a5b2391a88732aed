/*
 * Image view that clips its drawing to a rounded rectangle whose corner radius is half its width,
 * so a square view shows a circle.
 */
package com.gallavik.lightstick.wannaone.Common.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Rebuilt on every draw from the current size, so the clip follows any resize without
        // extra state.
        Path path = new Path();
        RectF re = new RectF(0, 0, getWidth(), getHeight());
        path.addRoundRect(re, getWidth()/2.0F, getWidth()/2.0F, Path.Direction.CW);
        canvas.clipPath(path);

        super.onDraw(canvas);
    }
}
