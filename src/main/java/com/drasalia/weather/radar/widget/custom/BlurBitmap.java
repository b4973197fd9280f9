/*
 * Holds an ARGB copy of a bitmap and paints it, with an optional blur mask, onto any canvas.
 * createBitmap turns a drawable into a bitmap that can feed the constructor. setRadius then
 * chooses the blur, and draw renders it.
 */
package com.drasalia.weather.radar.widget.custom;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Draws a blurred copy of a bitmap, for the soft-edged widget background.
 */
public class BlurBitmap {
    private final Bitmap source;
    /**
     * Anti-aliasing and bitmap filtering smooth the edges and the sampling of the drawn copy.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public BlurBitmap(Bitmap bitmap) {
        // A copy, since the result is usually drawn onto the bitmap itself.
        source = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * A mutable bitmap of the drawable. One without a size of its own (a GradientDrawable) is
     * drawn at 400 x 200.
     */
    public static Bitmap createBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 400;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 200;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public void setRadius(float radius) {
        // A radius of 0 or less removes the filter, so draw then paints the bitmap without blur.
        paint.setMaskFilter(radius > 0 ? new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) : null);
    }

    public void draw(Canvas canvas) {
        // The whole canvas is cleared to transparent first, so nothing from before shows around
        // the blurred edges.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(source, 0, 0, paint);
    }
}
