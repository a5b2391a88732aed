/*
 * Image view clipped to a hexagon with one vertex straight above its centre and one straight
 * below. Each measure pass rebuilds the path from the smaller of half the measured width and half
 * the measured height, and onDraw clips to that path before the image is drawn.
 */
package com.gallavik.lightstick.wannaone.Common.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class HexagonImageView extends ImageView {

    private Path hexagonPath;

    public HexagonImageView(Context context) {
        super(context);
        init();
    }

    public HexagonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HexagonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        hexagonPath = new Path();
    }

    public void setRadius(float radius) {
        // The path is centred on the last measured size, and the next measure pass replaces it.
        calculatePath(radius);
    }

    private void calculatePath(float radius) {
        float w = radius / 2;
        // h is the half-width across the flat sides; for example radius 100 gives w 50 and h about
        // 86.6.
        float h = (float) (Math.sqrt(3.0) * w);

        float cx = getMeasuredWidth() / 2.0F;
        float cy = getMeasuredHeight() / 2.0F;

        hexagonPath.reset();
        hexagonPath.moveTo(cx, cy + radius);   //cx, cy+R
        hexagonPath.lineTo(cx - h, cy + w);    //cx-h, cy+w
        hexagonPath.lineTo(cx - h, cy - w);    //cx-h, cy-w
        hexagonPath.lineTo(cx, cy - radius); //cx, cy-R
        hexagonPath.lineTo(cx + h, cy - w);    //cx+h, cy-w
        hexagonPath.lineTo(cx + h, cy + w);    //cx+h, cy+w
        hexagonPath.close();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.clipPath(hexagonPath, Region.Op.INTERSECT);
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float r = Math.min(
                View.MeasureSpec.getSize(widthMeasureSpec) / 2.0F,
                View.MeasureSpec.getSize(heightMeasureSpec) / 2.0F
        );
        // Runs after super.onMeasure so that calculatePath reads the new measured size; for
        // example a 300 by 200 spec gives radius 100.
        calculatePath(r);
    }
}
