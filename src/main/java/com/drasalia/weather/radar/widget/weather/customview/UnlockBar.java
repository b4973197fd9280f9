/*
 * A custom view whose offset field is the thumb's distance from the left end. Touch events update
 * offset, onDraw paints the rounded track and a circle at that offset, and release either calls
 * the listener or snaps the thumb back.
 */
package com.drasalia.weather.radar.widget.weather.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide to unlock: the round thumb is dragged to the right end of the track. Let go earlier, it
 * goes back to the start.
 */
public class UnlockBar extends View {

    public interface OnUnlockListener {
        void onUnlock();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private OnUnlockListener listener;
    /**
     * Kept between 0 and maxOffset by the move handler; reset sets it back to 0.
     */
    private float offset;
    /**
     * Touch x minus the offset at press time, so during a move the finger keeps its grab point on
     * the thumb.
     */
    private float downX;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x55FFFFFF);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    public void reset() {
        offset = 0;
        invalidate();
    }

    private float maxOffset() {
        // The track width less one thumb diameter: a 300 by 60 bar gives 240, and a view narrower
        // than it is tall gives 0.
        return Math.max(0, getWidth() - getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(track, radius, radius, trackPaint);
        // The thumb's centre starts one radius in from the left, and the 0.8 factor leaves a
        // margin inside the track.
        canvas.drawCircle(radius + offset, radius, radius * 0.8f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a drag.
                downX = event.getX() - offset;
                // The thumb spans from offset to offset plus the height; returning false for a
                // press further right means the view receives no more events of that gesture.
                return event.getX() <= offset + getHeight();
            case MotionEvent.ACTION_MOVE:
                // For example, a grab at 20 with offset 0 followed by a move to 300 in a 300 by 60
                // bar gives min(240, 280) = 240.
                offset = Math.max(0, Math.min(maxOffset(), event.getX() - downX));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // With maxOffset 240, an offset of 216 or more unlocks; the offset > 0 test stops
                // a bar with no travel from unlocking on a plain tap.
                boolean unlocked = offset > 0 && offset >= maxOffset() * 0.9f;
                // Reset runs before the listener, so the thumb is back at the start even if the
                // listener throws or leaves the bar on screen.
                reset();
                if (unlocked && listener != null) {
                    listener.onUnlock();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return false;
    }
}
