/*
 * Holds one view reference for a presenter. attachView sets it and detachView clears it, so
 * getView returns null while detached.
 */
package com.drasalia.weather.radar.widget.base;

public abstract class BasePresenter<V extends MvpView> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }
}
