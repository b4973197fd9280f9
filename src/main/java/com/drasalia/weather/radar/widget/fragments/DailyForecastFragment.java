/*
 * Shows the daily forecast list for one place. onCreateView inflates the layout, increments a
 * shared tab counter and calls setupViews. setupViews wires the toolbar and banner, reads the
 * days, offset, time zone and address from the fragment arguments, copies the days into items and
 * binds a ForecastAdapter. The unit and time-format callbacks rebuild that adapter from the same
 * items, and the dark overlay follows a stored preference.
 */
package com.drasalia.weather.radar.widget.fragments;

import android.os.Bundle;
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
import com.drasalia.weather.radar.widget.helpers.AdHelper;
import com.drasalia.weather.radar.widget.models.weather.DataDay;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.utility.SharedPreference;

import java.util.ArrayList;

public class DailyForecastFragment extends WeatherFragment {

    private LinearLayout bannerBottom;
    private Toolbar toolbar;
    private TextView addressText;
    private ListView listView;
    private ImageView darkBackground;
    private View rootView;
    /**
     * Backing list passed to every ForecastAdapter built here; it holds the days as plain Objects
     * and is refilled only by copyDays.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<DataDay> days = new ArrayList<>();
    private int dayOffset = 0;

    private String timeZone;
    private String addressName;

    private ForecastAdapter adapter;

    public DailyForecastFragment() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);


        // Static counter shared through WeatherRegistry; it goes up each time this view is
        // created, including re-creation after the view is destroyed.
        WeatherRegistry.tabIndex++;
        setupViews();

        return rootView;
    }

    /**
     * Clears before adding so repeated calls never duplicate days, and keeps the same list
     * instance that any existing adapter already references.
     */
    private void copyDays() {
        items.clear();
        items.addAll(days);
    }

    private void setupViews() {

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);

        ((android.support.v7.app.AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((android.support.v7.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        attachBanner();

        // Arguments must be set before the view is created: a null Bundle makes the next line
        // throw, and a missing KEY_DAY leaves days null so copyDays' addAll throws.
        Bundle args = getArguments();

        days = (ArrayList<DataDay>) args.getSerializable("KEY_DAY");
        // getInt yields 0 when KEY_OFFSET is absent, so the adapter then gets no offset.
        dayOffset = args.getInt("KEY_OFFSET");
        timeZone = args.getString("KEY_TIMEZONE");
        addressName = args.getString("KEY_ADDRESS_NAME");

        addressText.setText(addressName);

        copyDays();

        adapter = new ForecastAdapter(getActivity(), null, items, timeZone, dayOffset, WeatherRegistry.dayFragmentTag, isFahrenheit(), isTwelveHour());
        listView.setAdapter(adapter);

        // With no days the list is hidden and the host activity (the inherited activity field)
        // gets the search-location background instead.
        if (items.size() == 0) {

            listView.setVisibility(View.GONE);

            activity.setHomeBackgroundRes(R.drawable.bg_search_location);

        } else {

            listView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();

        updateDarkBackground();
    }

    public void updateDarkBackground() {
        // The preference defaults to false, so the overlay stays hidden until the setting is
        // turned on.
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    public void attachBanner() {
        // Places the shared WeatherRegistry.topBannerAd into the bottom banner container.
        AdHelper.attachBannerAd(this.bannerBottom, WeatherRegistry.topBannerAd);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();

        // The Fahrenheit and 12-hour flags reach ForecastAdapter only through its constructor, so
        // a fresh adapter is built and set to apply the new unit.
        adapter = new ForecastAdapter(getActivity(), null, items, timeZone, dayOffset, WeatherRegistry.dayFragmentTag, isFahrenheit(), isTwelveHour());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();

        // Same rebuild as for a unit change, so the new time format reaches the adapter's
        // constructor.
        adapter = new ForecastAdapter(getActivity(), null, items, timeZone, dayOffset, WeatherRegistry.dayFragmentTag, isFahrenheit(), isTwelveHour());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
