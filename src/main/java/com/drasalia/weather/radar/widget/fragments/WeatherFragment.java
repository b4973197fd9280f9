/*
 * Base fragment for weather screens that ties its lifetime to five WeatherRegistry observers and
 * gives subclasses shared helpers. Creation stores the hosting activity as the context and
 * registers the fragment, and destruction unregisters it. Every listener callback has an empty
 * body, so a subclass overrides only the events it needs. The preference helpers read the time and
 * temperature formats through getContext(), which returns null before onCreate() has run.
 */
package com.drasalia.weather.radar.widget.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drasalia.weather.radar.widget.MainActivity;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.request.RequestListener;
import com.drasalia.weather.radar.widget.request.RequestType;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.drasalia.weather.radar.widget.weather.events.refresh.RefreshObserver;
import com.drasalia.weather.radar.widget.weather.events.load.LoadObserver;
import com.drasalia.weather.radar.widget.weather.events.scroll.ScrollObserver;
import com.drasalia.weather.radar.widget.weather.events.resume.ResumeObserver;
import com.drasalia.weather.radar.widget.weather.events.lifecycle.LifecycleListener;
import com.drasalia.weather.radar.widget.weather.presenters.FragmentRef;

public class WeatherFragment extends Fragment implements Response.ErrorListener, RequestListener,
        RefreshObserver, LoadObserver, ScrollObserver, ResumeObserver, LifecycleListener {
    /**
     * Taken from MainActivity.getInstance() in the constructor, before the fragment is attached,
     * rather than from getActivity().
     */
    public MainActivity activity;
    public Context context;
    private FragmentRef fragmentRef;

    public WeatherFragment() {
        activity = MainActivity.getInstance();
    }

    // Creation callback: keeps the context and registers with the weather observers
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored because getContext() returns this field, so it gives null until this callback has run.
        context = getActivity();
        fragmentRef = new FragmentRef(this);

        // Each register here has a matching unregister in onDestroy(); adding an observer means adding it
        // to both, or the fragment stays registered after onDestroy().
        WeatherRegistry.CurrentWeatherObserver.register(this);
        WeatherRegistry.ForecastObserver.register(this);
        WeatherRegistry.AlertObserver.register(this);
        WeatherRegistry.HourlyObserver.register(this);
        WeatherRegistry.DailyObserver.register(this);
    }

    // Unregisters from the weather observers
    @Override
    public void onDestroy() {
        WeatherRegistry.CurrentWeatherObserver.unregister(this);
        WeatherRegistry.ForecastObserver.unregister(this);
        WeatherRegistry.AlertObserver.unregister(this);
        WeatherRegistry.HourlyObserver.unregister(this);
        WeatherRegistry.DailyObserver.unregister(this);
        super.onDestroy();
    }

    // Returns the context kept at creation
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Boolean.parseBoolean is true only for the text "true" in any letter case; null or any other
     * stored text gives false, meaning 24-hour format.
     */
    public boolean isTwelveHour() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    /**
     * Parsed the same way as isTwelveHour(), so anything but "true" means Celsius.
     */
    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public void showToast(String msg) {
        // Concatenating with "" turns a null msg into the text "null" instead of passing null. The
        // toast is built from MainActivity.getInstance(), not from getContext().
        Toast.makeText(MainActivity.getInstance(), "" + msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The callbacks from here to the end have empty bodies, so events delivered to this fragment
     * do nothing unless a subclass overrides the matching method.
     */
    @Override
    public void onFailure(RequestType type, int errorCode, String error) {
    }

    @Override
    public void onSuccess(RequestType type, String result, String extra) {
    }

    @Override
    public void onWindSpeedUnitChanged() {
    }

    @Override
    public void onPressureUnitChanged() {
    }

    @Override
    public void onTemperatureUnitChanged() {
    }

    @Override
    public void updateDetailVisibility() {
    }

    @Override
    public void onTimeFormatChanged() {
    }

    @Override
    public void onDateFormatChanged() {
    }

    @Override
    public void onPrecipitationUnitChanged() {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
