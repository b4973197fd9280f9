/*
 * An ImageView that adds nothing of its own; both constructors hand straight to ImageView, so it
 * draws exactly like one.
 */
package com.drasalia.weather.radar.widget.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The lock screen's background picture.
 */
public class KenBurnsView extends ImageView {
    public KenBurnsView(Context context) {
        super(context);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
