/*
 * Shows the hourly forecast for one place as a list, using data the caller put in the fragment
 * arguments. onCreateView inflates the layout and calls setupViews. setupViews sets up the
 * toolbar, attaches the banner, copies the hours into items, builds a ForecastAdapter in hour
 * mode, and shows either the list or the empty-state background. ForecastAdapter reads units and
 * clock only at construction, so each settings callback builds a new adapter over the same items
 * and days.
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
import com.drasalia.weather.radar.widget.models.weather.DataHour;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.utility.SharedPreference;

import java.util.ArrayList;

/**
 * Hour-by-hour forecast list for one place, fed from the fragment arguments. The day list supplies
 * the moon phase and goes to the adapter too.
 */
public class HourlyListFragment extends WeatherFragment {

    private LinearLayout bannerBottom;
    private Toolbar toolbar;
    private TextView addressText;
    private ListView listView;
    private View rootView;
    private TextView timeText;
    /**
     * Shown or hidden by updateDarkBackground according to a stored flag.
     */
    private ImageView darkBackground;
    /**
     * Never reassigned, so every adapter built below is handed this same list.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<Object> days = new ArrayList<>();
    /**
     * Replaced by the list from the arguments in setupViews. It may then be null, which copyHours
     * handles.
     */
    private ArrayList<DataHour> hours = new ArrayList<>();
    /**
     * The offset handed to the adapter for formatting hour times. It is 0 when the argument is
     * absent.
     */
    private int dayOffset = 0;

    private String timeZone;
    private String addressName;

    /**
     * Replaced, never updated, whenever a setting changes.
     */
    private ForecastAdapter adapter;

    public HourlyListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching. setupViews reads every view from rootView, so it must run
        // after this.
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);


        // Shared counter raised each time this view is built.
        WeatherRegistry.tabIndex++;
        setupViews();

        return rootView;
    }

    /**
     * A null hour list leaves items untouched, so the screen keeps what was there, which is empty
     * on first build. Otherwise items is cleared first, so nothing is duplicated.
     */
    private void copyHours() {

        if (hours == null) return;
        items.clear();
        items.addAll(hours);
    }

    private void setupViews() {

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);

        ((android.support.v7.app.AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((android.support.v7.app.AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        attachBanner();

        // The arguments are required here, as every value below is read from them.
        Bundle args = getArguments();

        // These keys must match the ones the caller put in the arguments. A missing int offset
        // reads as 0.
        hours = (ArrayList<DataHour>) args.getSerializable("KEY_HOURLY");
        // The days stay typed as Object for the adapter; the first entry is cast to DataDay below.
        days = (ArrayList<Object>) args.getSerializable("KEY_DAY");

        // Runs before the adapter is built, so the first render already has the hours.
        copyHours();

        timeZone = args.getString("KEY_TIMEZONE");
        dayOffset = args.getInt("KEY_OFFSET");
        addressName = args.getString("KEY_ADDRESS_NAME");

        addressText.setText(addressName);

        timeText.setText(getContext().getString(R.string.title_hourly_weather));

        // Hourly mode puts the hours in the first slot and the days in the second. The unit and
        // clock settings are read only here.
        adapter = new ForecastAdapter(getActivity(), items, days, timeZone, dayOffset, WeatherRegistry.hourFragmentTag, isFahrenheit(), isTwelveHour());

        // The first day supplies the moon phase for the whole list, so the day list needs at least
        // one entry.
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        // Notified right after being set, so the list draws the items copied above.
        adapter.notifyDataSetChanged();

        // With no hours, the list is hidden and the shared empty-state picture is shown instead.
        if (items.size() == 0) {

            listView.setVisibility(View.GONE);

            activity.setHomeBackgroundRes(R.drawable.bg_search_location);

        } else {

            listView.setVisibility(View.VISIBLE);
        }

        // Runs last, so the overlay matches the saved setting each time the view is built.
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        // A missing preference counts as false, so the overlay is hidden by default.
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    public void attachBanner() {
        // Fills the bottom banner container using WeatherRegistry.topBannerAd.
        AdHelper.attachBannerAd(this.bannerBottom, WeatherRegistry.topBannerAd);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();

        // A fresh adapter picks up changed temperature or clock settings, since they are read only
        // at construction.
        adapter = new ForecastAdapter(getActivity(), items, days, timeZone, dayOffset, WeatherRegistry.hourFragmentTag, isFahrenheit(), isTwelveHour());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();

        // The same rebuild as for units, because the clock choice reaches the rows only through a
        // new adapter.
        adapter = new ForecastAdapter(getActivity(), items, days, timeZone, dayOffset, WeatherRegistry.hourFragmentTag, isFahrenheit(), isTwelveHour());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();

        // Rebuilt the same way as in the two callbacks above.
        adapter = new ForecastAdapter(getActivity(), items, days, timeZone, dayOffset, WeatherRegistry.hourFragmentTag, isFahrenheit(), isTwelveHour());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
