/*
 * Marker interface that adds nothing to BaseView. BaseViewGroup implements it.
 */
package com.drasalia.weather.radar.widget.base;

public interface BaseContextView extends BaseView {
}
