/*
 * Empty marker interface that bounds the view type BasePresenter accepts.
 */
package com.drasalia.weather.radar.widget.base;

public interface MvpView {

}
