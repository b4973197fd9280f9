/*
 * Connects RadarActivity's fields and click handlers to the views in its layout. The constructor
 * looks up each required view by id and casts it to the field's type. For each clickable view it
 * keeps the view in a private field and sets a DebouncingOnClickListener that calls the matching
 * activity method. unbind reverses this by clearing the activity's fields and removing every
 * listener it set, and it can run only once.
 */
package com.drasalia.weather.radar.widget.activities.radar;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;

public class RadarActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second call is detected.
   */
  private RadarActivity target;

  /**
   * Views with listeners are kept so unbind can remove their listeners; views without click
   * handlers are not stored.
   */
  private View tvAddressRadarView;

  private View ivDropMenuView;

  private View ivCloseRadarView;

  private View ivPreviousRadarView;

  private View ivNextRadarView;

  private View btnMenuRadarView;

  private View fabWeatherForecastView;

  private View btnRadarReloadView;

  /**
   * Every lookup is required, so a layout missing any of these ids fails here instead of leaving a
   * null field. The description strings name the field and method for that error.
   */
  public RadarActivity_ViewBinding(final RadarActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_address_radar, "field 'tvAddressRadar' and method 'onOpenMyLocation'");
    target.tvAddressRadar = Utils.castView(view, R.id.tv_address_radar, "field 'tvAddressRadar'", TextView.class);
    tvAddressRadarView = view;
    // DebouncingOnClickListener ignores a click that arrives while an earlier click is still being
    // handled, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOpenMyLocation();
      }
    });
    target.tvTypeRadar = Utils.findRequiredViewAsType(source, R.id.tv_type_radar, "field 'tvTypeRadar'", TextView.class);
    // The drop menu icon and the close icon both call onShowMenuRadarOverlayType, which toggles
    // the menu.
    view = Utils.findRequiredView(source, R.id.iv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
    target.ivDropMenu = Utils.castView(view, R.id.iv_drop_menu, "field 'ivDropMenu'", ImageView.class);
    ivDropMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowMenuRadarOverlayType();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
    target.ivCloseRadar = Utils.castView(view, R.id.iv_close_radar, "field 'ivCloseRadar'", ImageView.class);
    ivCloseRadarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowMenuRadarOverlayType();
      }
    });
    target.webViewRadar = Utils.findRequiredViewAsType(source, R.id.web_view_radar, "field 'webViewRadar'", WebView.class);
    target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
    target.rlProgress = Utils.findRequiredViewAsType(source, R.id.rl_progress, "field 'rlProgress'", RelativeLayout.class);
    target.frDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.fr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
    target.llAdsRadar = Utils.findRequiredViewAsType(source, R.id.ll_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
    target.drawerLayoutRadar = Utils.findRequiredViewAsType(source, R.id.drawer_layout_radar, "field 'drawerLayoutRadar'", DrawerLayout.class);
    view = Utils.findRequiredView(source, R.id.iv_previous_radar, "field 'ivPreviousRadar' and method 'onPreviousAddress'");
    target.ivPreviousRadar = Utils.castView(view, R.id.iv_previous_radar, "field 'ivPreviousRadar'", ImageView.class);
    ivPreviousRadarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPreviousAddress();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_next_radar, "field 'ivNextRadar' and method 'onNextAddress'");
    target.ivNextRadar = Utils.castView(view, R.id.iv_next_radar, "field 'ivNextRadar'", ImageView.class);
    ivNextRadarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextAddress();
      }
    });
    // The menu, forecast and reload buttons have no activity field, so only their listeners are
    // bound.
    view = Utils.findRequiredView(source, R.id.btn_menu_radar, "method 'onMenuClicked'");
    btnMenuRadarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMenuClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_weather_forecast, "method 'onShowWeatherForecast'");
    fabWeatherForecastView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowWeatherForecast();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_radar_reload, "method 'onReload'");
    btnRadarReloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReload();
      }
    });
  }

  @Override
  public void unbind() {
    RadarActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity's bound fields are null, so code that reads them later must handle
    // null.
    target.tvAddressRadar = null;
    target.tvTypeRadar = null;
    target.ivDropMenu = null;
    target.ivCloseRadar = null;
    target.webViewRadar = null;
    target.tvProgress = null;
    target.rlProgress = null;
    target.frDropMenuRadar = null;
    target.llAdsRadar = null;
    target.drawerLayoutRadar = null;
    target.ivPreviousRadar = null;
    target.ivNextRadar = null;

    // Listeners are removed so the views no longer hold a reference back to the activity.
    tvAddressRadarView.setOnClickListener(null);
    tvAddressRadarView = null;
    ivDropMenuView.setOnClickListener(null);
    ivDropMenuView = null;
    ivCloseRadarView.setOnClickListener(null);
    ivCloseRadarView = null;
    ivPreviousRadarView.setOnClickListener(null);
    ivPreviousRadarView = null;
    ivNextRadarView.setOnClickListener(null);
    ivNextRadarView = null;
    btnMenuRadarView.setOnClickListener(null);
    btnMenuRadarView = null;
    fabWeatherForecastView.setOnClickListener(null);
    fabWeatherForecastView = null;
    btnRadarReloadView.setOnClickListener(null);
    btnRadarReloadView = null;
  }
}
