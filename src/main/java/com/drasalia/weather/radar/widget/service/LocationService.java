/*
 * Finds the device's current position and turns it into a saved "current address" that widgets,
 * the notification and EventBus subscribers pick up. A Google Play services client connects,
 * requests one high-accuracy fix, and each fix is handed to FetchAddressIntentService through a
 * ResultReceiver. If that lookup fails or returns nothing, a network reverse-geocode request is
 * sent and its JSON is parsed off the main thread. Either path saves an Address to preferences,
 * broadcasts the location action and refreshes dependents. A Handler timer reconnects every three
 * minutes while the screen is on, and a providers-changed receiver triggers relocation when GPS is
 * switched on.
 */
package com.drasalia.weather.radar.widget.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.request.RequestListener;
import com.drasalia.weather.radar.widget.request.RequestType;
import com.drasalia.weather.radar.widget.request.ApiClient;
import com.drasalia.weather.radar.widget.request.UrlBuilder;
import com.drasalia.weather.radar.widget.helpers.AddressCache;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.models.Event;
import com.drasalia.weather.radar.widget.models.GeoPlace;
import com.drasalia.weather.radar.widget.models.address.AddressLocation;
import com.drasalia.weather.radar.widget.models.address.Components;
import com.drasalia.weather.radar.widget.models.address.CurrentLocation;
import com.drasalia.weather.radar.widget.models.location.Address;
import com.drasalia.weather.radar.widget.models.location.Geometry;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * A started, unbound service that is its own callback target for the Play services client, the
 * fused location updates, the Volley error path and the typed API request.
 */
public class LocationService extends Service implements Response.ErrorListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, RequestListener {

    /**
     * Set to the service itself in onCreate. onConnected returns early while it is still null.
     */
    private Context mAppContext;

    /**
     * Null until the first fix arrives. The lookup result handlers read it to attach coordinates,
     * not the coordinates in the geocode response.
     */
    protected Location mLastLocation;
    /**
     * Stays null when Play services is not available or building the client threw, which turns
     * startLocating into a no-op.
     */
    private GoogleApiClient mApiClient;
    /**
     * Created when the service is constructed, so it posts to the looper of that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by startAddressFetch and cleared only when LocationResultReceiver gets a result, so a
     * reconnect while a lookup is outstanding fires the lookup again.
     */
    protected boolean mAddressRequested = false;
    private LocationResultReceiver mResultReceiver;
    /**
     * The same 180000 ms value is used as the Handler refresh delay and as the location request
     * interval.
     */
    private final static int LOCATION_INTERVAL = 180000; // 3 minutes
    /**
     * Bound once so that removeCallbacks can match the exact Runnable that was posted; a fresh
     * method reference each time would leave older posts pending.
     */
    private Runnable mIntervalRunnable = this::onIntervalElapsed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = this;
        // The Handler built here is passed to ResultReceiver, so onReceiveResult runs on this
        // thread's looper.
        mResultReceiver = new LocationResultReceiver(new Handler());
        buildApiClient();
        // The receiver is unregistered in onDestroy; it fires on any location provider change, not
        // only GPS.
        registerReceiver(providerReceiver, new IntentFilter(LocationManager
                .PROVIDERS_CHANGED_ACTION));
    }

    /**
     * Google API, Build GoogleApiClient
     */
    protected synchronized void buildApiClient() {
        try {
            // The client is built only when Play services reports SUCCESS; any other code leaves
            // mApiClient null without a broadcast.
            int errorCode = com.google.android.gms.common.GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(mAppContext);
            if (errorCode == ConnectionResult.SUCCESS) {
                mApiClient = new GoogleApiClient.Builder(mAppContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            // This broadcast has no DETECT_LOCATION extra, unlike the one sent by
            // broadcastLocationFailure.
            sendBroadcast(new Intent("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsBROADCAST_LOCATION_SERVICE_ACTION"));
        }
    }

    private void startLocating() {
        // Disconnecting first makes the following connect produce a fresh onConnected, and with it
        // a new single fix request.
        stopLocating();
        if (mApiClient == null) {
            // Retries the build in case Play services was unavailable when the service was
            // created.
            buildApiClient();
        }
        if (mApiClient != null) {
            mApiClient.connect();
        }
    }

    private void stopLocating() {
        if (mApiClient != null && mApiClient.isConnected()) {
            mApiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every start command restarts the location cycle; START_STICKY asks the system to
        // recreate the service after it is killed.
        startLocating();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the pending Runnable stops a queued refresh from reconnecting after the service
        // is gone.
        unregisterReceiver(providerReceiver);
        stopLocating();
        if (mHandler != null) {
            mHandler.removeCallbacks(mIntervalRunnable);
        }
        super.onDestroy();
    }


    @Override
    public void onConnected(Bundle bundle) {
        if (mAppContext == null) {
            return;
        }
        try {
            // check permission before starting location service
            boolean hasLocationPermission = hasLocationPermission(mAppContext);
            if (hasLocationPermission) {
                // The refresh is scheduled before the request, so the cycle continues even if no
                // fix ever arrives.
                scheduleIntervalRefresh(); // 3 minutes
                LocationRequest request = LocationRequest.create();
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                request.setInterval(LOCATION_INTERVAL);
                request.setFastestInterval(30000L);
                // One update per request: the repetition every three minutes comes from the
                // Handler reconnecting, not from the request interval.
                request.setNumUpdates(1);
                // this -> instance of LocationListener
                LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, request, this);
            } else {
                // Without permission no refresh is scheduled either, so locating stops until the
                // next start command or provider change.
                DebugLog.loge("Location permission not granted");
            }
            // An address fetch is still pending: request it again.
            if (mAddressRequested) {
                // The retry reuses mLastLocation, which may still be the fix from before this
                // connection.
                startAddressFetch();
            }
        } catch (Exception ignored) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fineLoc = android.support.v4.content.ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
        );
        int coarseLoc = android.support.v4.content.ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
        );
        // Either one is enough: a user may grant only the approximate (coarse) location.
        return fineLoc == PackageManager.PERMISSION_GRANTED
                || coarseLoc == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once; this path neither broadcasts nor stops anything.
        mApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Unlike onConnectionSuspended, a failure ends the attempt; only the next start command,
        // timer or GPS change tries again.
        stopLocating();
        // send broadcast to receiver when location service error
        Intent intent = new Intent("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsBROADCAST_LOCATION_SERVICE_ACTION");
        sendBroadcast(intent);
    }


    @Override
    public void onLocationChanged(Location location) {
        // A null fix is dropped and the previous mLastLocation is kept.
        if (location != null) {
            DebugLog.logd("\n----\n" +
                    "latitude: " + location.getLatitude() +
                    "\nlongitude: " + location.getLongitude() +
                    "\n----");
            mLastLocation = location;
            startAddressFetch();
        }
    }

    private void scheduleIntervalRefresh() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Clearing first keeps at most one refresh pending, however often this is called.
        mHandler.removeCallbacks(mIntervalRunnable);
        mHandler.postDelayed(mIntervalRunnable, LOCATION_INTERVAL);
    }

    /**
     * With the screen off nothing is located and the timer is re-armed, so the service checks
     * again every three minutes; with the screen on, startLocating leads to onConnected, which
     * schedules the next round.
     */
    private void onIntervalElapsed() {
        // check to update only if screen is on
        if (WeatherUtils.isScreenOn(this)) {
            DebugLog.logd("Screen is ON -> update location");
            startLocating();
        } else {
            DebugLog.logd("Screen is OFF -> do nothing -> start interval delay");
            scheduleIntervalRefresh();
        }
    }

    private void fetchAddressIfLocated() {
        // Lets a provider change re-resolve the address of the last known fix without a new fix.
        if (mLastLocation != null) {
            startAddressFetch();
        }
    }

    /**
     * Returns false when the LocationManager is missing or the call throws; only the GPS provider
     * is checked, not the network provider.
     */
    public boolean isGpsEnabled() {
        boolean permitted = false;
        try {
            LocationManager locationManager =
                    (LocationManager) mAppContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                permitted = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ignored) {
        }
        return permitted;
    }

    /**
     * Broadcast receiver for checking the GPS
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check to update when gps is enabled
            if (isGpsEnabled()) {
                startLocating();
            } else {
                fetchAddressIfLocated();
            }
        }
    };

    private void requestAddress(double latitude, double longitude) {
        try {
            // Offline, no request is sent and no failure broadcast goes out, so receivers hear
            // nothing from this attempt.
            if (WeatherUtils.isNetworkAvailable(this)) {
                ApiClient apiClient = new ApiClient();
                String urlGetAddress = UrlBuilder.reverseGeocodeUrl(latitude, longitude);
                // The outcome comes back through onSuccess or onFailure with
                // RequestType.ADDRESS_DETAILS.
                apiClient.sendTypedRequest(urlGetAddress, "GET_ADDRESS_FROM_LAT_LNG",
                        true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastLocationFailure();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onSuccess(final RequestType requestType, final String responseBody, final String tag) {
        // Other request types and empty bodies are ignored without any broadcast.
        if (requestType == RequestType.ADDRESS_DETAILS && responseBody != null && !responseBody.isEmpty()) {
            // Parsing and saving run on the io scheduler; the result and errors are delivered on
            // the main thread, where onAddressError broadcasts the failure.
            Observable.create(subscriber -> saveAddress(responseBody, subscriber))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(LocationService::ignoreResult, this::onAddressError);
        }
    }

    /**
     * Only the first geocode result is used. Success emits true, while a parse failure, an empty
     * result list or an exception while saving ends in onError and a failure broadcast.
     */
    private void saveAddress(final String responseBody, final ObservableEmitter subscriber) {
        CurrentLocation currentLocation = parseAddressResponse(responseBody);
        if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
            try {
                String formattedAddress = currentLocation.getResults()
                        .get(0).getFormatted_address();

                // Built before the setting is checked because the cache entry below stores both
                // the short and the full name.
                String shortAddressName = formatAddress(currentLocation.getResults().get(0));

                // use the short address unless the full address is enabled
                if (!WeatherUtils.isFullAddressEnabled(mAppContext)) {
                    formattedAddress = shortAddressName;
                }

                // Coordinates come from mLastLocation, not from the geocode response geometry.
                Geometry geometry = new Geometry(
                        new com.drasalia.weather.radar.widget.models.location.Location(mLastLocation.getLatitude(),
                                mLastLocation.getLongitude())
                );

                Address address = new Address();
                address.setFormatted_address(formattedAddress);
                address.setGeometry(geometry);
                address.isCurrentAddress = true; // FLAG to indicate this is current location

                // add address/location into sharedPreference
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS",
                        mAppContext);
                // Notify address updated
                notifyAddressChanged();

                // Sent without DETECT_LOCATION, which is how receivers tell success from
                // broadcastLocationFailure.
                Intent intent = new Intent("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsBROADCAST_LOCATION_SERVICE_ACTION");
                sendBroadcast(intent);

                // Cache the detected place
                DecimalFormat format = new DecimalFormat("#.####");
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = format.format(mLastLocation.getLatitude());
                geoPlace.longitude = format.format(mLastLocation.getLongitude());
                geoPlace.full_address_name = formattedAddress;
                geoPlace.short_address_name = shortAddressName;
                AddressCache.saveGeoPlace(this, geoPlace);

                // emit success
                subscriber.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                // emit error
                subscriber.onError(e);
            }
        } else {
            // Reached when the body could not be parsed or held no results.
            subscriber.onError(new NullPointerException(""));
        }
        subscriber.onComplete();
    }

    private void onAddressError(Throwable error) {
        // send broadcast to receiver notify error to update ui
        broadcastLocationFailure();
    }

    /**
     * Joins the first-level administrative area and the country in component order. Components for
     * Toronto, Ontario and Canada give "Ontario, Canada"; only a country gives "Canada"; neither
     * gives an empty string, which then becomes the short address. A null result returns "", and
     * an exception falls back to the full formatted address.
     */
    private String formatAddress(AddressLocation result) {
        if (result == null) {
            return "";
        }

        try {
            StringBuilder builder = new StringBuilder();

            ArrayList<Components> components
                    = result.address_components;

            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    builder.append(components.get(i).long_name);
                }

                if (components.get(i).types.contains("country")) {
                    // The separator is added only when something is already in the builder, so a
                    // lone country has no leading comma.
                    builder.append(builder.length() > 0 ? ", " : "").append(components.get(i).long_name);
                }
            }

            return builder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return result.getFormatted_address();
        }
    }

    @Override
    public void onFailure(RequestType requestType, final int statusCode, final String responseBody) {
        // Failures of other request types are not reported.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            // send broadcast to receiver notify error to update ui
            broadcastLocationFailure();
        }
    }

    private void broadcastLocationFailure() {
        Intent intent = new Intent("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsBROADCAST_LOCATION_SERVICE_ACTION");
        // The explicit false marks this broadcast as a failure to detect a location.
        intent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(intent);
    }

    private CurrentLocation parseAddressResponse(final String response) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // Parsed in two steps, first to a tree and then to CurrentLocation; any malformed
            // input returns null, which saveAddress reports as an error.
            JsonObject root = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(root, new com.google.gson.reflect.TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Receives the outcome of FetchAddressIntentService. Result code 0 with text is treated as a
     * found address, and everything else falls back to the network request.
     */
    class LocationResultReceiver extends ResultReceiver {
        LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared whatever the outcome, so a later reconnect does not repeat this lookup.
            mAddressRequested = false; // flag to prevent re-fetching address

            String addressOutput = resultData.getString("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.RESULT_DATA_KEY");

            // Without a fix there are no coordinates to store or send, so the result is dropped.
            if (mLastLocation != null) {
                // Handle the address string or an error message sent from the intent service.
                if (resultCode == 0) {
                    if (addressOutput != null && !addressOutput.isEmpty()) {
                        // Address found -> Save to prefs
                        Address address = new Address();
                        // The service's text is stored as is, without the short-address step or
                        // the AddressCache entry that the network path adds.
                        address.setFormatted_address(addressOutput);
                        address.isCurrentAddress = true;
                        address.setGeometry(new Geometry(new com.drasalia.weather.radar.widget.models.location.Location(
                                mLastLocation.getLatitude(), mLastLocation.getLongitude())));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS",
                                mAppContext);
                        // Broadcast address changed AFTER save
                        Intent intent = new Intent("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmapsBROADCAST_LOCATION_SERVICE_ACTION");
                        sendBroadcast(intent);
                        // Notify address updated
                        notifyAddressChanged();
                    } else {
                        // Address not found -> Request api
                        requestAddress(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                    }
                } else {
                    // Logs the returned text, which on this path is treated as an error message.
                    DebugLog.loge("ERROR: " + addressOutput);
                    // Address not found -> Request api
                    requestAddress(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                }
            }
        }
    }

    /**
     * Marks an address as requested and starts fetching it.
     */
    public void startAddressFetch() {
        mAddressRequested = true;
        // fetch address via IntentService
        startFetchService();
    }

    /**
     * Starts {@link FetchAddressIntentService} to look up the address of the last location.
     */
    protected void startFetchService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.RECEIVER", mResultReceiver);
            intent.putExtra("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.LOCATION_DATA_EXTRA", mLastLocation);
            mAppContext.startService(intent);
        } catch (Exception ignore) {
        }
    }


    /**
     * Refreshes the widgets, starts the notification work only below Android 8.0 when
     * notifications are enabled, then posts CURRENT_ADDRESS_CHANGED for in-process subscribers.
     */
    public void notifyAddressChanged() {
        WeatherUtils.updateWidgets(mAppContext);

        // start notification service if notification is enabled
        // but disable for android 8.0 and up
        if (WeatherUtils.isNotificationEnabled(this)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // update only if notification is enabled
            OngoingNotificationService.startNotificationWork(mAppContext
                    , new Intent());
        }

        // Notify current address changed
        EventBus.getDefault().post(Event.CURRENT_ADDRESS_CHANGED);
    }

    /**
     * Discards the emitted value; the subscription exists only to route errors to onAddressError.
     */
    private static void ignoreResult(Object object) {
    }

}
