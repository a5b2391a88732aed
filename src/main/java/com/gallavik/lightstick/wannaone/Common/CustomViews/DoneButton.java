/*
 * Button subclass that adds no behaviour of its own; its three constructors let it be created in
 * code or inflated from XML.
 */
package com.gallavik.lightstick.wannaone.Common.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

public class DoneButton extends Button {

    public DoneButton(Context context) {
        super(context);
    }

    public DoneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoneButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Delegates straight to Button's own drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
