/*
 * Draws progress as a stroked arc with round caps inside the view's padding. Each setter changes
 * the shared paint or the values and calls invalidate. onDraw turns progress/max into a sweep
 * angle that starts at the top.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress grows
 */
public class CircularProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Defaults to 100; onDraw draws nothing while max is zero or negative, which also avoids a
     * division by zero.
     */
    private int max = 100;
    private int progress = 0;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(int width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (max > 0) {
            // The stroke is centred on the oval's edge, so insetting by half its width keeps the
            // whole stroke inside the padding.
            float inset = paint.getStrokeWidth() / 2;
            bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                    getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
            // Progress is capped at max, so the sweep never passes a full circle; e.g. progress 25
            // of 100 sweeps 90 degrees, from -90 (top) round to 0 (right).
            canvas.drawArc(bounds, -90, 360f * Math.min(progress, max) / max, false, paint);
        }
    }
}
