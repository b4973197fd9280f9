/*
 * Marker interface extending MvpView with no members of its own. BaseActivity implements it.
 */
package com.drasalia.weather.radar.widget.base;

public interface BaseView extends MvpView {
}
