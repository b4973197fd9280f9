/*
 * Screen for widget options. onCreate binds the views, copies three stored flags from
 * WidgetSettings into switches and applies the dark background when its preference is set. Each
 * switch writes its flag back; only the show-setting switch also refreshes the widgets at once.
 * The opacity row opens ChangeOpacityFragment in fragment_container and retitles the toolbar, and
 * onBackPressed restores the title while a back stack entry exists.
 */
package com.drasalia.weather.radar.widget.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.FeatureFlags;
import com.drasalia.weather.radar.widget.helpers.AdHelper;
import com.drasalia.weather.radar.widget.helpers.FragmentHelper;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.drasalia.weather.radar.widget.widgets.WidgetSettings;
import com.utility.SharedPreference;

public class AppWidgetSettingActivity extends AppCompatActivity {
    @BindView(R.id.fr_ads_container)
    FrameLayout frAdsContainer;
    @BindView(R.id.iv_arrow_widget_opacity)
    AppCompatImageView ivArrowWidgetOpacity;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    @BindView(R.id.switch_open_alarm)
    SwitchCompat switchOpenAlarm;
    @BindView(R.id.switch_open_calendar)
    SwitchCompat switchOpenCalendar;
    @BindView(R.id.switch_show_setting_on_widget)
    SwitchCompat switchShowSettingOnWidget;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_change_opacity)
    TextView tvChangeOpacity;
    @BindView(R.id.tv_open_alarm)
    TextView tvOpenAlarm;
    @BindView(R.id.tv_open_calendar)
    TextView tvOpenCalendar;
    @BindView(R.id.tv_show_setting_option)
    TextView tvShowSettingOption;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context becomes the base for every resource lookup in this activity,
        // including the layout and strings used in onCreate.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_widget_settings);
        // Must come before setSupportActionBar, since toolbar stays null until ButterKnife fills
        // it.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Listeners are already attached by ButterKnife.bind, so any setChecked that changes a
        // switch from its layout state fires its handler. That writes the same value back and, for
        // show-setting, also calls updateWidgets.
        refreshSwitches();
        refreshDarkBackground();
    }

    public void refreshDarkBackground() {
        // An absent key counts as false.
        if (!SharedPreference.getBoolean(this, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            // The disabled branch keeps the layout's own text colors and arrow; only the enabled
            // branch recolors them.
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
            // White text and a white arrow keep the rows readable over the dark background image.
            tvChangeOpacity.setTextColor(Color.WHITE);
            tvShowSettingOption.setTextColor(Color.WHITE);
            tvOpenCalendar.setTextColor(Color.WHITE);
            tvOpenAlarm.setTextColor(Color.WHITE);
            ivArrowWidgetOpacity.setImageResource(R.drawable.ic_arrow_right_white_24dp);
        }
    }

    public void refreshSwitches() {
        switchShowSettingOnWidget.setChecked(WidgetSettings.getShowSettingOnWidget(this));
        switchOpenCalendar.setChecked(WidgetSettings.getOpenCalendarWhenClickDate(this));
        switchOpenAlarm.setChecked(WidgetSettings.getOpenAlarmWhenClickTime(this));
    }

    @OnClick(R.id.rl_change_opacity)
    void onChangeOpacity() {
        // The title changes before the fragment appears; onBackPressed sets it back to
        // lbl_widget_settings.
        getSupportActionBar().setTitle(R.string.lbl_change_opacity);
        FragmentHelper.showFragment(ChangeOpacityFragment.newInstance(), true, "ChangeOpacityFragment", getSupportFragmentManager(), R.id.fragment_container);
    }

    @OnCheckedChanged(R.id.switch_show_setting_on_widget)
    void onCheckedChangeShowSetting(CompoundButton buttonView, boolean isChecked) {
        WidgetSettings.setShowSettingOnWidget(this, isChecked);
        // Only this flag pushes an immediate widget refresh; the calendar and alarm flags are just
        // stored.
        WeatherUtils.updateWidgets(this);
    }

    @OnCheckedChanged(R.id.switch_open_calendar)
    void onCheckedChangeOpenCalendar(CompoundButton buttonView, boolean isChecked) {
        WidgetSettings.setOpenCalendarWhenClickDate(this, isChecked);
    }

    @OnCheckedChanged(R.id.switch_open_alarm)
    void onCheckedChangeOpenAlarm(CompoundButton buttonView, boolean isChecked) {
        WidgetSettings.setOpenAlarmWhenClickTime(this, isChecked);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The banner is attached only when ENABLE_TEST_MODE is true, and again on every resume.
        if (FeatureFlags.ENABLE_TEST_MODE) {
            AdHelper.attachBannerAd(frAdsContainer, WeatherRegistry.topBannerAd);
        }
    }

    @Override
    public void onBackPressed() {
        // The count is read before super.onBackPressed pops, so a positive count means a fragment
        // is being left. With zero entries the title stays and super handles the back press alone.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportActionBar().setTitle(R.string.lbl_widget_settings);
        }

        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up reuses the back logic, so the title reset also applies to the toolbar arrow.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
