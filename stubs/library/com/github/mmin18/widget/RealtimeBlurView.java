// Stand-in for com.github.mmin18.widget.RealtimeBlurView (a live blur renderer): a plain view
// that draws a translucent white overlay over whatever lies behind it.
package com.github.mmin18.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {

    /**
     * The library's default overlay colour.
     */
    private static final int OVERLAY_COLOR = 0xAAFFFFFF;

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(OVERLAY_COLOR);
    }
}
