/*
 * Shows the hourly forecast for one location and time. It first looks for cached hourly data and
 * falls back to a network request when nothing is cached. Both paths end in showWeatherData, which
 * converts the hour offset to milliseconds, fills a ForecastAdapter with the hourly entries and
 * switches to an empty-state background and banner when there are none. A successful response is
 * cached under the same address key used for lookup: the literal "CURRENT_ADDRESS" or the address
 * name. setUseCurrentAddress and setDayData only take effect if called before the view is created
 * and data is shown.
 */
package com.drasalia.weather.radar.widget.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.adapter.ForecastAdapter;
import com.drasalia.weather.radar.widget.database.ApplicationModules;
import com.drasalia.weather.radar.widget.helpers.AdHelper;
import com.drasalia.weather.radar.widget.helpers.TimeFormatter;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.request.RequestType;
import com.drasalia.weather.radar.widget.request.WeatherRequest;
import com.drasalia.weather.radar.widget.models.weather.DataDay;
import com.drasalia.weather.radar.widget.models.weather.DataHour;
import com.drasalia.weather.radar.widget.models.weather.WeatherEntity;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyForecastFragment extends WeatherFragment
{
    private View rootView;
    private Toolbar toolbar;
    private TextView addressView;
    private TextView timeView;
    private ListView hourlyList;
    private View progressBar;

    /**
     * Multiplied by 1000 wherever it is formatted, so it is held in seconds, and it is passed
     * unchanged to the hourly request and the cache lookup.
     */
    private long time;
    private String addressName;
    private double latitude;
    private double longitude;
    private DataDay dayData;
    private String timeZone;
    private ForecastAdapter adapter;
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    /**
     * Offset in milliseconds. It stays 0 until showWeatherData parses one, so the first title in
     * initViews is formatted with no offset.
     */
    private int utcOffset = 0;
    private WeatherRequest weatherRequester;
    private LinearLayout bannerBottom;
    private LinearLayout bannerEmpty;
    private ImageView darkBackground;
    /**
     * Selects the cache key: when true, lookups and saves use "CURRENT_ADDRESS" instead of
     * addressName.
     */
    private boolean useCurrentAddress = false;
    /**
     * Stays true until cached data is shown or a response arrives; updateBannerVisibility uses it
     * to avoid showing the empty-state banner before any load has finished.
     */
    private boolean initialLoad = true;

    public void setUseCurrentAddress(boolean value)
    {
        this.useCurrentAddress = value;
    }

    public void setDayData(DataDay dayData)
    {
        this.dayData = dayData;
    }

    /**
     * The argument keys written here must match the ones onCreate reads back; an absent
     * address_name makes the fragment skip its own layout entirely.
     */
    public static HourlyForecastFragment newInstance(String addressName, String timeZone, double latitude, double longitude,
                                                     long time)
    {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        HourlyForecastFragment fragment = new HourlyForecastFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // The requester is created only inside this branch, so without an address_name argument no
        // request can be made.
        if (bundle != null && bundle.containsKey("address_name"))
        {
            addressName = bundle.getString("address_name");
            timeZone = bundle.getString("timeZone");
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            time = bundle.getLong("time");
            weatherRequester = new WeatherRequest(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A null addressName means onCreate found no arguments, so the parent's view is returned
        // and no init or load runs.
        if (addressName != null)
        {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadHourlyWeather();
            return rootView;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initViews()
    {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressView = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeView = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourlyList = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        bannerEmpty = (LinearLayout) rootView.findViewById(R.id.ll_banner_empty);
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);

        // initialLoad is still true here, so only the bottom banner is attached at this point.
        updateBannerVisibility();
        progressBar.setVisibility(View.VISIBLE);
        addressView.setText(addressName);
        // This placeholder title uses TimeFormatter.formatTitleDate with utcOffset 0;
        // showWeatherData later replaces it using formatDate and the real offset.
        timeView.setText(getContext().getString(R.string.title_hourly_weather) + " " + TimeFormatter.formatTitleDate(context, time * 1000, utcOffset,
                WeatherUtils.getTimeFormat(getContext())));

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs after the views are bound because it needs darkBackground to exist.
        updateDarkBackground();
    }

    public void updateDarkBackground()
    {
        if (SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false))
        {
            darkBackground.setVisibility(View.VISIBLE);
        }
        else
        {
            darkBackground.setVisibility(View.GONE);
        }
    }

    public void loadHourlyWeather()
    {
        // This key must match the one onSuccess saves under, or cached data would never be found
        // again.
        String address = useCurrentAddress ? "CURRENT_ADDRESS" : addressName;
        WeatherEntity data = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), time, address);
        if (data != null)
        {
            initialLoad = false;
            progressBar.setVisibility(View.GONE);
            showWeatherData(data);
        }
        else
        {
            // With no cache and no network, the spinner is hidden and no request is sent;
            // initialLoad stays true, so the empty-state banner is not attached.
            if (!UtilsLib.isNetworkConnect(getContext()))
            {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
                return;
            }

            // The result arrives later through onSuccess or onFailure, which hide the progress
            // bar.
            weatherRequester.requestHourlyWeather(latitude, longitude, time);
        }
    }

    public void updateBannerVisibility()
    {
        AdHelper.attachBannerAd(bannerBottom, WeatherRegistry.topBannerAd);
        // Both conditions are required: the empty banner appears only after a load has finished
        // and produced no hourly items.
        if (!initialLoad && hourlyItems.isEmpty())
        {
            AdHelper.attachBannerAd(bannerEmpty, WeatherRegistry.topBannerAd);
        }
    }

    private void updateHourlyItems(List<DataHour> items)
    {
        // A null list leaves the previous items in place; otherwise the shared list is replaced,
        // and the adapter built on it sees the new content.
        if (items != null)
        {
            hourlyItems.clear();
            hourlyItems.addAll(items);
        }
    }

    public void showWeatherData(WeatherEntity weather)
    {
        initialLoad = false;
        if (weather != null)
        {
            // Example: an offset of "-4" gives -4 × 3600 × 1000 = -14,400,000 ms. An unparseable
            // value leaves the previous utcOffset unchanged.
            try
            {
                // Offset is given in hours; convert to milliseconds
                utcOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            }
            catch (NumberFormatException e)
            {
            }

            timeView.setText(getContext().getString(R.string.title_hourly_weather) + " " + TimeFormatter.formatDate(getActivity(), time * 1000, utcOffset));
            updateHourlyItems(weather.getHourly().getData());

            timeZone = weather.getTimezone();
            // A new adapter is built on every call, wrapping the same hourlyItems list, with the
            // current unit flags read at build time.
            adapter = new ForecastAdapter(getActivity(), hourlyItems, null, weather.getTimezone(), utcOffset,
                    WeatherRegistry.hourFragmentTag, isFahrenheit(), isTwelveHour());
            // The moon phase is only set when setDayData supplied a day before this call.
            if (dayData != null)
            {
                adapter.setMoonPhase(dayData.getMoonPhase());
            }

            hourlyList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // When the list is empty, the list is hidden, the activity background is swapped and
            // updateBannerVisibility attaches the empty banner, since initialLoad is now false.
            if (hourlyItems.size() == 0)
            {
                hourlyList.setVisibility(View.GONE);
                activity.setHomeBackgroundRes(R.drawable.bg_search_location);
                updateBannerVisibility();
            }
            else
            {
                hourlyList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String headerTag)
    {
        super.onSuccess(requestType, response, headerTag);
        // The spinner is hidden for every request type, before the type is checked.
        progressBar.setVisibility(View.GONE);
        initialLoad = false;
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY))
        {
            weatherRequester.setRequesting(false);
            WeatherEntity data = WeatherUtils.parseWeatherEntity(response);
            try
            {
                // Responses that fail to parse or lack a currently block are dropped: nothing is
                // shown or cached.
                if (data != null && data.getCurrently() != null)
                {
                    showWeatherData(data);
                    String address = useCurrentAddress ? "CURRENT_ADDRESS" : addressName;
                    // Saved after display, keyed by the response's headerTag and the same address
                    // key that loadHourlyWeather reads.
                    ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), headerTag, address, data);
                }
            }
            catch (Exception ex)
            {
                DebugLog.loge(ex);
            }
        }
    }

    @Override
    public void onFailure(RequestType requestType, int statusCode, String description)
    {
        // A failure only hides the spinner; the list, banners and initialLoad are left as they
        // were.
        super.onFailure(requestType, statusCode, description);
        progressBar.setVisibility(View.GONE);
    }
}
