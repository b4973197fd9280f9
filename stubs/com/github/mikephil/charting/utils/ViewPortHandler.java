// Stand-in for MPAndroidChart's utils.ViewPortHandler (only a parameter type of IValueFormatter here).
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
