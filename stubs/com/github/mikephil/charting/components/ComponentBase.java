// Stand-in for MPAndroidChart's components.ComponentBase (the stand-in chart draws no components, only the data line).
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    /**
     * Ignored in this stub.
     */
    public void setEnabled(boolean enabled) {
    }
}
