/*
 * Lists the app's widget types as a two-column grid of previews and leads to a how-to-add guide or
 * the widget settings screen. onCreate fills widgetList with sixteen entries and gives the same
 * list to AppWidgetPreviewAdapter, which calls onPreviewClicked on any card tap. A card tap and
 * the guide menu item both run showWidgetGuide. It clears the fragment back stack, shows
 * AppWidgetsGuideFragment, retitles the toolbar and hides the guide item. onBackPressed undoes the
 * title and item while a back stack entry exists. menu is set only in onCreateOptionsMenu, so both
 * paths check it for null.
 */
package com.drasalia.weather.radar.widget.widget_guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.FeatureFlags;
import com.drasalia.weather.radar.widget.helpers.AdHelper;
import com.drasalia.weather.radar.widget.helpers.FragmentHelper;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.weather.WeatherRegistry;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideActivity extends AppCompatActivity implements AppWidgetPreviewAdapter.PreviewClickListener {
    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;
    @BindView(R.id.fr_ads_container)
    FrameLayout frAdsContainer;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    @BindView(R.id.rv_app_widgets)
    RecyclerView rvAppWidgets;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * The activity itself, set in onCreate before the adapter, the list and the preference lookup
     * read it.
     */
    private Context context;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private Menu menu;
    private AppWidgetPreviewAdapter previewAdapter;
    /**
     * The same instance is handed to the adapter, which reads it at bind time.
     */
    private List<GuideStepData> widgetList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_widget);
        // Assigned before populateWidgets, setupRecyclerView and refreshDarkBackground, all of
        // which use it.
        context = this;
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Filling the list before the adapter is created means its first getItemCount already sees
        // all sixteen entries, with no change notification needed.
        populateWidgets();
        setupRecyclerView();
        refreshDarkBackground();
    }

    public void refreshDarkBackground() {
        // An absent key counts as false. Unlike the settings screen, only the image visibility
        // changes here.
        if (!SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    public void setupRecyclerView() {
        previewAdapter = new AppWidgetPreviewAdapter(context, widgetList, this);
        // Two columns lay the sixteen previews out in eight rows.
        rvAppWidgets.setLayoutManager(new GridLayoutManager(context, 2));
        rvAppWidgets.setAdapter(previewAdapter);
    }

    private void populateWidgets() {
        // Clearing first makes a repeat call replace the entries rather than append another
        // sixteen.
        widgetList.clear();

        final String txtWidget = getString(R.string.lbl_widget);
        final String txtTransparentWidget = getString(R.string.lbl_transparent_widget);

        // Each entry holds the preview drawable, a label made of the localized text plus the size,
        // and a background id that WeatherUtils returns separately for each entry. If lbl_widget
        // were "Widget", this label would read "Widget [4x1]". The eight standard sizes come
        // first, then the same eight sizes in transparent form.
        widgetList.add(new GuideStepData(R.drawable.widget_preview_4x1, txtWidget + " [4x1]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.widget_preview_4x2, txtWidget + " [4x2]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.widget_preview_4x3, txtWidget + " [4x3]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.widget_preview_4x4, txtWidget + " [4x4]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.widget_preview_5x1, txtWidget + " [5x1]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.widget_preview_5x2, txtWidget + " [5x2]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.widget_preview_5x3, txtWidget + " [5x3]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.widget_preview_5x4, txtWidget + " [5x4]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.preview_transparent_widget_4x1, txtTransparentWidget + " [4x1]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.preview_transparent_widget_4x2, txtTransparentWidget + " [4x2]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.preview_transparent_widget_4x3, txtTransparentWidget + " [4x3]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.preview_transparent_widget_4x4, txtTransparentWidget + " [4x4]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.preview_transparent_widget_5x1, txtTransparentWidget + " [5x1]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.preview_transparent_widget_5x2, txtTransparentWidget + " [5x2]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.preview_transparent_widget_5x3, txtTransparentWidget + " [5x3]", WeatherUtils.getBackgroundPreviewResId()));
        widgetList.add(new GuideStepData(R.drawable.preview_transparent_widget_5x4, txtTransparentWidget + " [5x4]", WeatherUtils.getBackgroundPreviewResId()));
    }

    /**
     * Runs for both a card tap and the guide menu item. The back stack is cleared before the guide
     * fragment is shown.
     */
    public synchronized void showWidgetGuide() {
        FragmentHelper.clearBackStack(getSupportFragmentManager());
        FragmentHelper.showFragment(AppWidgetsGuideFragment.newInstance(), true, "AppWidgetsGuideFragment", getSupportFragmentManager(), R.id.fragment_container);
        getSupportActionBar().setTitle(R.string.lbl_how_to_add_widget);
        if (menu != null) {
            // The guide item is hidden while the guide is on screen; onBackPressed shows it again.
            menu.findItem(R.id.action_widget_guide).setVisible(false);
        }
    }

    private void showAds() {
        // Same test-mode gate as the settings screen; reached from onResume, so it runs on every
        // resume.
        if (FeatureFlags.ENABLE_TEST_MODE) {
            AdHelper.attachBannerAd(frAdsContainer, WeatherRegistry.topBannerAd);
        }
    }

    @Override
    public void onPreviewClicked() {
        showWidgetGuide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_guide_menu, menu);
        // Kept so showWidgetGuide and onBackPressed can toggle the guide item later; returning
        // true displays the menu.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_widget_guide) {
            showWidgetGuide();
            return true;
        }

        if (id == R.id.action_widget_settings) {
            // Settings opens as its own activity, so this activity's fragment back stack is
            // untouched.
            startActivity(new Intent(context, AppWidgetSettingActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The title and guide item are reset only when getBackStackEntryCount() is above zero.
        // This is checked before super.onBackPressed acts.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (menu != null) {
                menu.findItem(R.id.action_widget_guide).setVisible(true);
            }

            // Restores the list screen title that showWidgetGuide replaced.
            getSupportActionBar().setTitle(R.string.lbl_app_widgets);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up reuses the back logic, so the toolbar arrow also restores the title and the guide
        // item.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
