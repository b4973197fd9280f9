/*
 * setViewPager subscribes this view to the pager and reads its current page. After that,
 * onPageSelected stores the new page, redraws and forwards the event, while the other two page
 * events are only forwarded. Measuring and drawing both use getCount and rowWidth, so the size
 * follows the pager's adapter; subclasses can change both the count and the page-to-circle
 * mapping.
 */
package com.drasalia.weather.radar.widget.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page, the current one filled. It listens to the pager itself and passes the page
 * events on to the listener given to it.
 */
public class CirclePageIndicatorLockScreen extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Circle radius in pixels, 3 dp by default; setRadius replaces it with a pixel value.
     */
    private float radius;
    /**
     * The raw pager position, turned into a circle by toCircleIndex only when drawing.
     */
    private int currentPage;
    protected ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A 1 dp stroke; onMeasure adds its width so the outlines of the edge circles are not
        // clipped.
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager pager) {
        // Detaching from the old pager first means only one pager drives this view.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // The circle count may have changed, so both size and drawing are redone.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    protected int getCount() {
        // Returns 0 with no pager or adapter; onMeasure then covers only padding and stroke, and
        // onDraw draws nothing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    protected int toCircleIndex(int page) {
        return page;
    }

    // Circles are 2 radii wide with 1 radius between them.
    private float rowWidth(int count) {
        // For example, 4 circles at radius 6 give 4 × 18 − 6 = 66 px.
        return count == 0 ? 0 : count * 3 * radius - radius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int stroke = (int) Math.ceil(strokePaint.getStrokeWidth());
        // resolveSize respects an exact or at-most size from the parent; otherwise it uses this
        // computed width.
        int width = (int) Math.ceil(rowWidth(getCount())) + stroke + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + stroke + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Centres the row, with x as the first circle's centre: a width of 100, a row of 66 and a
        // radius of 6 give x = 17 + 6 = 23.
        float x = (getWidth() - rowWidth(count)) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // Outlines every circle first; the filled circle is drawn last, on top of its outline.
            canvas.drawCircle(x + i * 3 * radius, y, radius, strokePaint);
        }
        canvas.drawCircle(x + toCircleIndex(currentPage) * 3 * radius, y, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The redraw is requested before the listener runs, and the listener receives the raw
        // page, not the circle index.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
