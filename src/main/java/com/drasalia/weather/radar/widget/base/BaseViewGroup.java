/*
 * FrameLayout base for custom views. When built with a BaseActivity context, it keeps that
 * activity and calls its onViewAttached hook. Subclasses build their children in setupViews.
 * getBaseActivity returns null when the view was built with any other context.
 */
package com.drasalia.weather.radar.widget.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseViewGroup extends FrameLayout implements BaseContextView {
    private BaseActivity baseActivity;

    protected abstract void setupViews();

    public BaseViewGroup(Context context) {
        super(context);
        bindActivity(context);
    }

    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
            baseActivity.onViewAttached();
        }
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

}
