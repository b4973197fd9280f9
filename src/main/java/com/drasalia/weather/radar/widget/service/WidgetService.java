/*
 * Refreshes weather for one widget address when a job intent carries the widget refresh key.
 * onHandleWork looks up the address from ADDRESS_ID, calls refreshAddress, and then spins while
 * refreshing is true, forcing finishWidgetRefresh after two minutes. refreshAddress finishes early
 * when there is no network, refresh is not allowed, or the cache is under 30 minutes old. For a
 * current-location address without coordinates it first resolves the location by IP; otherwise it
 * requests weather. Replies reach onSuccess, are parsed and saved on an RxJava io thread, and are
 * handled on the main thread, which marks or clears the widget's requested state before
 * finishWidgetRefresh clears the flag and redraws all widgets.
 */
package com.drasalia.weather.radar.widget.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.PermissionHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.LocationNetwork;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.location.Geometry;
import com.drasalia.weather.radar.widget.models.location.Location;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.request.CurrentLocationRequest;
import com.drasalia.weather.radar.widget.request.RequestListener;
import com.drasalia.weather.radar.widget.request.RequestType;
import com.drasalia.weather.radar.widget.request.WeatherRequest;
import com.drasalia.weather.radar.widget.widgets.WidgetHelper;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class WidgetService extends JobIntentService implements RequestListener {
    /**
     * Set only in onHandleWork; loadWeatherInBackground and finishWidgetRefresh key their work by
     * this field's address id.
     */
    private Address address;
    private Context appContext;
    private CurrentLocationRequest currentLocationRequest;
    private WeatherRequest weatherRequest;
    /**
     * The raw ADDRESS_ID extra, used as the key for WidgetHelper's markRequested and
     * clearRequested.
     */
    private String addressId = "";
    private Handler handler = new Handler();
    /**
     * Written from the main thread and the worker thread and read by the onHandleWork loop, hence
     * volatile.
     */
    private volatile boolean refreshing = false;
    /**
     * Reset at each job start and measured against the two-minute timeout.
     */
    private long refreshStartTime = 0L;

    public static void startWidgetWork(Context context, Intent widgetIntent) {
        // JobIntentService needs the same job id (114) for every enqueue of this class.
        enqueueWork(context, WidgetService.class, 114, widgetIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Both requests report back to this service through onSuccess and onFailure.
        currentLocationRequest = new CurrentLocationRequest(this);
        weatherRequest = new WeatherRequest(this);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without extras do nothing and return at once.
        if (intent.getExtras() != null) {
            try {
                refreshStartTime = System.currentTimeMillis();
                Bundle bundle = intent.getExtras();
                if (bundle.containsKey("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsWIDGET_REFRESH")) {
                    addressId = bundle.getString("ADDRESS_ID");
                    address = ApplicationModules.getAddressByName(appContext, addressId);
                    // Only addressId is checked; a null address reaches refreshAddress, which
                    // finishes after 1.5 s.
                    if (addressId != null) {
                        refreshAddress(address);
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // keep the work alive until the refresh finishes or times out
            while (refreshing) {
                long now = System.currentTimeMillis();
                // 2 * 60 * 1000 = 120000 ms; a job started at time t is forced to finish at t +
                // 120 s, and the loop exits once the flag is cleared.
                if (now - refreshStartTime >= 2 * 60 * 1000L) {
                    DebugLog.loge("TIME_OUT");
                    finishWidgetRefresh();
                }
            }
        }
    }

    /**
     * Removes the widget's address entry, redraws every widget, and clears the flag that holds
     * onHandleWork; exceptions are only logged.
     */
    private void finishWidgetRefresh() {
        try {
            DebugLog.loge("Address: " + ApplicationModules.getAddressId(address));
            refreshing = false;
            WidgetHelper.removeWidgetAddress(ApplicationModules.getAddressId(address));
            WeatherUtils.updateWidgets(appContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshAddress(Address address) {
        // Set first so the job waits even on the early-exit paths, each of which clears the flag
        // through finishWidgetRefresh.
        refreshing = true;
        if (UtilsLib.isNetworkConnect(appContext) && address != null) {
            DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
            // When refresh is not allowed the finish runs at once on the caller's thread, with no
            // delay.
            if (!WeatherUtils.isRefreshAllowed(appContext)) {
                finishWidgetRefresh();
                return;
            }
            // start location service
            boolean hasLocationPermission = PermissionHelper.getInstance().hasLocationPermission(appContext);
            // LocationService is started only with permission and location turned on; a failure to
            // start is logged and the refresh goes on.
            if (hasLocationPermission && WeatherUtils.isLocationEnabled(appContext)) {
                try {
                    appContext.startService(new Intent(appContext, LocationService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A current-location address without coordinates is resolved first; the reply arrives
            // as CURRENT_LOCATION_IP and leads back here with a geometry.
            if (address.isCurrentAddress && address.getGeometry() == null) {
                handler.post(() -> refreshCurrentLocation());
            } else {
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();
                WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(appContext, ApplicationModules.getAddressId(address));
                // If either coordinate is exactly 0, nothing is posted, so the job waits until the
                // two-minute timeout ends it.
                if (lat != 0 && lng != 0) {
                    if (weatherEntity != null) {
                        long updatedTime = weatherEntity.getUpdatedTime();
                        long currentTime = System.currentTimeMillis();
                        // 30 * 60 * 1000 = 1800000 ms; data saved 10 minutes ago is kept and the
                        // refresh finishes after 3 s.
                        if (currentTime - updatedTime < 30 * 60 * 1000L) {
                            handler.postDelayed(() -> finishWidgetRefresh(), 3000L);
                            return;
                        }
                    }
                    weatherRequest.setAddress(address.getFormatted_address());
                    handler.post(() -> requestWeatherAt(lat, lng));
                }
            }
        } else {
            // Covers both no network and a null address.
            handler.postDelayed(() -> finishWidgetRefresh(), 1500L);
        }
    }

    private void refreshCurrentLocation() {
        currentLocationRequest.requestCurrentLocation(appContext);
    }

    private void requestWeatherAt(final double lat, final double lng) {
        weatherRequest.requestWeatherForWidget(lat, lng, 0L);
    }

    @SuppressLint("CheckResult")
    private void fetchWeatherAsync(final String response) {
        // Parsing and saving run on an io thread; the boolean result is handled on the main
        // thread.
        Observable.create(emitter -> loadWeatherInBackground(response, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onWeatherLoaded(result),
                        error -> onWeatherLoadError(error));
    }

    private void loadWeatherInBackground(String response, ObservableEmitter<Object> emitter) {
        try {
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherData(response);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // Saved with a fresh timestamp under the address id, so a refresh within 30
                // minutes reuses it.
                ApplicationModules.getInstants().saveWeatherData(appContext, ApplicationModules.getAddressId(address), weatherEntity);
                emitter.onNext(true);
            } else {
                emitter.onNext(false);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            // After onError the later onComplete call is ignored by the emitter.
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    private void onWeatherLoaded(Object result) {
        // true means data was saved, so the requested mark is cleared; false leaves the widget
        // marked as requested.
        if ((boolean) result) {
            WidgetHelper.clearRequested(addressId);
        } else {
            WidgetHelper.markRequested(addressId);
        }
        handler.postDelayed(() -> finishWidgetRefresh(), 1000L);
    }

    private void onWeatherLoadError(Throwable error) {
        WidgetHelper.markRequested(addressId);
        handler.postDelayed(() -> finishWidgetRefresh(), 1000L);
    }

    @SuppressLint("CheckResult")
    private void fetchCurrentLocationAsync(final String response) {
        Observable.create(emitter -> loadCurrentLocationInBackground(response, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onCurrentLocationLoaded(result),
                        error -> onCurrentLocationError(error));
    }

    /**
     * If parsing fails, parseLocationNetwork returns null, the getCity call throws into the inner
     * catch, and the address gets the generic "current location" name with no geometry, which
     * onCurrentLocationLoaded treats as an error.
     */
    private void loadCurrentLocationInBackground(String response, ObservableEmitter<Object> emitter) {
        try {
            final LocationNetwork locationNetwork = parseLocationNetwork(response);
            Address address = new Address();
            address.isCurrentAddress = true;
            try {
                // A null city gives ",Country"; the country is used as returned.
                address.setFormatted_address(String.format("%s,%s", locationNetwork.getCity() == null ? "" : locationNetwork.getCity(), locationNetwork.getCountry()));
                address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                // Only reached when the name and geometry were both set without an exception.
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);
            } catch (Exception e) {
                address.setFormatted_address(appContext.getString(R.string.txt_current_location));
            }
            emitter.onNext(address);
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    private void onCurrentLocationLoaded(Object result) {
        Address address = (Address) result;
        if (address.getGeometry() == null) {
            showErrorAndRetry();
        } else {
            // Widgets are redrawn with the new address, then refreshAddress runs again with
            // coordinates while refreshing stays true.
            WeatherUtils.updateWidgets(appContext);
            refreshAddress(address);
        }
    }

    private void onCurrentLocationError(Throwable error) {
        showErrorAndRetry();
    }

    private void showErrorAndRetry() {
        // The widget stays marked as requested, and the refresh finishes after 1 s.
        WidgetHelper.markRequested(addressId);
        handler.postDelayed(() -> finishWidgetRefresh(), 1000L);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // Replies that arrive after the refresh has finished, for example after the timeout, are
        // dropped.
        if (!refreshing) {
            return;
        }
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            fetchWeatherAsync(response);
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            fetchCurrentLocationAsync(response);
        }
    }

    /**
     * Parses into a JsonObject and then maps it to LocationNetwork; any parse error returns null.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void onFailure(RequestType requestType, int code, String msg) {
        DebugLog.loge("\nTAG: " + requestType + "\naddress_id: " + addressId);
        // Every failure, whatever its type or code, goes the same way: mark requested, then
        // finish.
        showErrorAndRetry();
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }
}
