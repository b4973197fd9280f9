/*
 * Base for the app's activities. It wraps the base context through LocaleHelper and reapplies it
 * on configuration changes, records the latest created or resumed instance in a static field, and
 * hides the soft keyboard on taps outside a focused EditText. It also hands activity results to
 * every attached fragment before the superclass sees them. The back key goes through
 * finishActivity, whose flag lets repeated presses finish only once until onStop clears it. The
 * Volley and request listener callbacks have empty bodies for subclasses to override, as
 * SettingActivity does with onSuccess.
 */
package com.drasalia.weather.radar.widget.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.request.RequestListener;
import com.drasalia.weather.radar.widget.request.RequestType;

import java.util.List;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, RequestListener {
    /**
     * Set in onCreate and onResume and never cleared, so it holds the last activity created or
     * resumed, which may since have stopped.
     */
    private static BaseActivity currentActivity;

    /**
     * True from the first finishActivity call until onStop, so further back presses in between do
     * nothing.
     */
    private boolean finishing = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.applyLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    // Hides the soft keyboard when the user taps outside the focused EditText.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch because the tap itself may move it to another view.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        // The tap may have cleared the focus, and then there is no view to measure.
        View w = getCurrentFocus();
        if (v instanceof EditText && w != null) {
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Raw screen position minus the view's screen origin gives the tap inside the view,
            // and adding getLeft/getTop moves it into the parent's frame used by the bounds test.
            // Example: a view at screen x 100 with left 20, tapped at raw x 50, gives 50 + 20 -
            // 100 = -30, which is left of 20, so the tap is outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            if (ev.getAction() == MotionEvent.ACTION_UP &&

                    (x < w.getLeft() || x >= w.getRight() ||
                            y < w.getTop() || y > w.getBottom())) {
                try {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Null is passed instead of savedInstanceState, so the superclass restores no saved state.
        super.onCreate(null);
        currentActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // Any exception while forwarding is ignored, so the superclass call below still runs.
            for (Fragment fragment : fragments) {
                if (fragment != null)
                    fragment.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ignored) {

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        finishing = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        }
        finishActivity();
        return false;
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    synchronized protected void finishActivity() {
        if (finishing)
            return;

        finishing = true;
        super.finish();
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onFailure(RequestType requestType, int code, String messages) {
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {

    }
}
