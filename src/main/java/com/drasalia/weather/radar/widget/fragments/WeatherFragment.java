package com.drasalia.weather.radar.widget.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.i;
import android.widget.Toast;

import com.a.a.p;
import com.a.a.u;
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

/**
 * All observer and request callbacks below are left empty here, so this fragment only keeps the
 * context and manages registration.
 */
public class WeatherFragment extends i implements p.a_2, RequestListener,
        RefreshObserver, LoadObserver, ScrollObserver, ResumeObserver, LifecycleListener {
    public MainActivity activity;
    public Context context;
    private FragmentRef fr;

    public WeatherFragment() {
        // Takes the activity instance when the fragment is constructed, before this fragment's
        // callbacks have run.
        activity = MainActivity.getInstance();
    }

    // Creation callback: keeps the context and registers with the weather observers
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Stored because k() returns this field, so k() gives null until this callback has run.
        context = m();
        fr = new FragmentRef(this);

        // Each register here has a matching unregister in y(); adding an observer means adding it
        // to both, or the fragment stays registered after y().
        WeatherRegistry.CurrentWeatherObserver.register(this);
        WeatherRegistry.ForecastObserver.register(this);
        WeatherRegistry.AlertObserver.register(this);
        WeatherRegistry.HourlyObserver.register(this);
        WeatherRegistry.DailyObserver.register(this);
    }

    // Unregisters from the weather observers
    @Override
    public void y() {
        WeatherRegistry.CurrentWeatherObserver.unregister(this);
        WeatherRegistry.ForecastObserver.unregister(this);
        WeatherRegistry.AlertObserver.unregister(this);
        WeatherRegistry.HourlyObserver.unregister(this);
        WeatherRegistry.DailyObserver.unregister(this);
        super.y();
    }

    // Returns the context kept at creation
    @Override
    public Context k() {
        return context;
    }

    public boolean isTwelveHour() {
        // Boolean.parseBoolean gives false for a missing value or anything other than "true" in
        // any letter case.
        String tmp = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", k());
        return Boolean.parseBoolean(tmp);
    }

    public boolean isFahrenheit() {
        String tmp = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", k());
        return Boolean.parseBoolean(tmp);
    }

    public void showToast(String msg) {
        // The concatenation turns a null message into the text "null".
        Toast.makeText(MainActivity.getInstance(), "" + msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure(RequestType type, int error, String dataErro) {
    }

    @Override
    public void onSuccess(RequestType type, String data, String Tag) {
    }

    @Override
    public void onRefresh2() {
    }

    @Override
    public void onScroll() {
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void a(u error) {
    }
}
