/*
 * Clips drawing to a circle by reshaping the canvas around ImageView's own onDraw. Scaling and the
 * drawable itself stay with the superclass.
 */
package com.evvovia.coolme.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image is clipped to the largest circle centred in its content area (the view
 * minus its padding). The background is drawn as usual.
 */
public class CircleImageView extends ImageView {

    /**
     * Reused across draws so onDraw does not allocate. It is reset each time because the size can
     * change.
     */
    private final Path mClipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        // Example: a 100 by 60 view with 10 px padding on every side has an 80 by 40 content area,
        // so the radius is 20, centred at (50, 30).
        float radius = Math.min(right - left, bottom - top) / 2f;
        // A view with no content area draws nothing, not even the unclipped image.
        if (radius <= 0) {
            return;
        }

        mClipPath.reset();
        mClipPath.addCircle((left + right) / 2f, (top + bottom) / 2f, radius, Path.Direction.CW);
        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
