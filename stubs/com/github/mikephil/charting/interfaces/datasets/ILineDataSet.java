// Stand-in for MPAndroidChart's interfaces.datasets.ILineDataSet (what the stand-in chart draws).
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;

/**
 * Declares only nine of the library interface's many methods.
 */
public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getYMin();

    float getYMax();

    int getColor();

    float getLineWidth();

    boolean isDrawFilledEnabled();

    Drawable getFillDrawable();

    int getFillColor();
}
