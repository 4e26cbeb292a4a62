/*
 * Draws the float ball's logo and, when enabled, a red dot in one top corner. Each setter changes
 * one flag and calls invalidate so that onDraw repaints with the new state.
 */
package com.dropbox.mfsdk.floatview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The float ball's logo, with a red dot on its top corner on the side away from the edge.
 */
public class LogoImageView extends ImageView {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showDot;
    private boolean dotLeft;

    public LogoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.RED);
    }

    public void setLogoLeftDot() {
        dotLeft = true;
        invalidate();
    }

    public void setLogoRightDot() {
        dotLeft = false;
        invalidate();
    }

    public void setIsShowDot(boolean show) {
        showDot = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showDot) {
            // The radius is an eighth of the width, so the dot spans a quarter of it. For a 64 px
            // view the radius is 8 and the centre is (8, 8) on the left or (56, 8) on the right,
            // touching the top and side edges.
            float radius = getWidth() / 8f;
            canvas.drawCircle(dotLeft ? radius : getWidth() - radius, radius, radius, dotPaint);
        }
    }
}
