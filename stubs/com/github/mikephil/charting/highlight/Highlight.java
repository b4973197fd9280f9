// Stand-in for MPAndroidChart's highlight.Highlight (only a parameter type here: the stand-in chart highlights nothing).
package com.github.mikephil.charting.highlight;

public class Highlight {
}
