/*
 * Base for the app's activities. It applies LocaleHelper's locale to the context, both at creation
 * and on configuration changes. It keeps a MaterialDialog and an optional ProgressDialog, and
 * closes them on destroy. From onCreate until onDestroy it is registered with the four
 * WeatherRegistry event registries. It also hides the soft keyboard when a tap ends outside a
 * focused text field, and forwards activity results to attached fragments. The unit-change
 * callbacks and onViewAttached are empty hooks for subclasses to override.
 */
package com.drasalia.weather.radar.widget.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.drasalia.weather.radar.widget.weather.events.load.LoadObserver;
import com.drasalia.weather.radar.widget.weather.events.refresh.RefreshObserver;
import com.drasalia.weather.radar.widget.weather.events.resume.ResumeObserver;
import com.drasalia.weather.radar.widget.weather.events.scroll.ScrollObserver;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements BaseView, RefreshObserver, LoadObserver,
        ScrollObserver, ResumeObserver {
    private MaterialDialog materialDialog;
    private ProgressDialog progressDialog;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale is applied again because a configuration change can replace the resources'
        // locale.
        LocaleHelper.applyLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here means the resources this activity resolves use the chosen
        // locale.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch, so the check runs only when an EditText held focus as the
        // touch began.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        // The tap may have cleared the focus, and then there is no view to measure.
        View w = getCurrentFocus();
        if (v instanceof EditText && w != null) {
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Turns raw screen coordinates into the parent's coordinates. Example: a view at
            // screen x 100 with left 20 and a raw x of 150 gives 150 + 20 - 100 = 70, which is
            // then compared against left and right.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            // Only ACTION_UP is tested, so the keyboard is hidden once per gesture, when the
            // finger lifts outside the view's bounds.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // Any failure while hiding the keyboard is ignored, and the dispatch
                        // result is still returned.
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();
        // Each registration is paired with an unregister call in onDestroy. A subclass that skips
        // super.onDestroy stays registered.
        WeatherRegistry.resumeRegistry.register(this);
        WeatherRegistry.refreshRegistry.register(this);
        WeatherRegistry.scrollRegistry.register(this);
        WeatherRegistry.loadRegistry.register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each non-null fragment gets the result before the activity's own handling, and null
        // entries in the list are skipped.
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initDialog() {
        materialDialog = WeatherUtils.createDialog(this);
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            try {
                materialDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are closed and their references dropped before the registries let go of this
        // activity.
        hideProgressDialog();
        dismissDialog();
        materialDialog = null;
        progressDialog = null;
        WeatherRegistry.resumeRegistry.unregister(this);
        WeatherRegistry.refreshRegistry.unregister(this);
        WeatherRegistry.scrollRegistry.unregister(this);
        WeatherRegistry.loadRegistry.unregister(this);
        super.onDestroy();
    }

    /**
     * BaseViewGroup calls this when it is built with this activity as its context. It does nothing
     * here.
     */
    public void onViewAttached() {

    }

    @Override
    public void onPressureUnitChanged() {

    }

    @Override
    public void onPrecipitationUnitChanged() {

    }

    public Context getActivityContext() {
        return this;
    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onWindSpeedUnitChanged() {

    }
}
