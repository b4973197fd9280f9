/*
 * Runs the settings side drawer of the weather app. Each toggle stores its state in preferences
 * and switches a background feature on or off: the lock screen service, daily and ongoing
 * notifications, weather news, and the dark widget background. The toggles are brought back in
 * line with stored state on resume, on an unlock broadcast, on an EventBus event and through
 * onResult. Row clicks close the drawer and then open a screen, dialog or link. The host must
 * implement NavigationDrawerCallbacks and be a MainActivity, and setUp must run before menu items
 * reach onOptionsItemSelected. The programmaticChange and initialized flags keep handlers from
 * acting on changes made by code.
 */
package com.drasalia.weather.radar.widget.fragments;

import io.reactivex.Observable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.FeatureFlags;
import com.drasalia.weather.radar.widget.MainActivity;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.AppLinks;
import com.drasalia.weather.radar.widget.helpers.AutoStartUtils;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.LocationHelper;
import com.drasalia.weather.radar.widget.helpers.NotificationScheduler;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.jobs.OngoingNotificationJob;
import com.drasalia.weather.radar.widget.models.Event;
import com.drasalia.weather.radar.widget.request.HttpClient;
import com.drasalia.weather.radar.widget.news.NewsHelper;
import com.drasalia.weather.radar.widget.service.ServiceLockScreen;
import com.drasalia.weather.radar.widget.weather.presenters.ResultListener;
import com.drasalia.weather.radar.widget.widget_guide.AppWidgetsGuideActivity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends WeatherFragment
    implements View.OnClickListener, ResultListener {

  /**
   * Implemented by the host activity and checked in onAttach. It receives the selected position,
   * where 0 is the location item and 1 is home.
   */
  public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position);
  }

  /**
   * Static, so every instance shares the DrawerLayout and drawerView passed to the latest setUp
   * call. Stays null until setUp runs, which is why closeDrawer and selectItem check it first.
   */
  public static DrawerLayout drawerLayout;
  private LinearLayout rateLayout;
  private ToggleButton lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle,
      weatherNewsToggle, darkBackgroundToggle;
  private ResultListener listener;
  private LocationHelper notificationChecker;
  private NavigationDrawerCallbacks callbacks;
  /**
   * Also static and assigned in setUp. onOptionsItemSelected calls it with no null check.
   */
  private static ActionBarDrawerToggle drawerToggle;
  public static View drawerView;
  /**
   * Read from default preferences in onCreate. Set once, and saved, the first time the drawer
   * opens.
   */
  private boolean drawerLearned;
  /**
   * Defaults to 1, the home item. It is restored from and saved to the instance state Bundle.
   */
  private int selectedPosition = 1;
  private MainActivity mainActivity;
  /**
   * Starts true, so handleOngoingToggle ignores changes. finishInitialSetup sets it false one
   * second after setupViews.
   */
  private boolean initialized = true;
  private View rootView, fullVersionView;
  /**
   * When true, the next call to handleLockScreenToggle returns early and clears the flag. It is
   * set around setChecked calls that come from code rather than the user.
   */
  private boolean programmaticChange = false;
  /**
   * Written only by onResult.
   */
  private String lockSource;

  @BindView(R.id.rl_auto_start_manager)
  RelativeLayout rlAutoStartManager;
  @BindView(R.id.ll_auto_start_manager)
  LinearLayout llAutoStartManager;

  Unbinder unbinder;

  /**
   * Receives onResult calls when the user turns the lock screen on or confirms turning it off.
   */
  public void setListener(ResultListener _listener) {
    listener = _listener;
  }

  private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the lock-screen listener reads programmaticChange, so this flag covers the lock
      // toggle alone. The daily toggle's listener still runs if its state changes. The flag is
      // cleared after the call, as the listener does not run when the state already matches.
      programmaticChange = true;
      lockScreenToggle
          .setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
      programmaticChange = false;
      dailyNotificationToggle.setChecked(
          Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
    }
  };

  /**
   * Empty public constructor, needed because the framework creates fragments by reflection.
   */
  public NavigationDrawerFragment() {
  }

  @Override
  public void onResume() {
    // The views exist by now because onCreateView runs before onResume.
    super.onResume();
    // Only the lock listener reads and clears this flag. If the lock state does not change, the
    // flag stays set until the end of the method. The daily, news and dark handlers still run for
    // any state that differs. The ongoing handler ignores changes during the first second after
    // setupViews.
    programmaticChange = true;
    dailyNotificationToggle.setChecked(
        Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
    ongoingNotificationToggle
        .setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
    lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
    weatherNewsToggle.setChecked(NewsHelper.isWeatherNewsEnabled(getContext()));
    darkBackgroundToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
    programmaticChange = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // This helper answers areNotificationsEnabled for the daily and ongoing toggles.
    notificationChecker = new LocationHelper(getContext());

    // Read in the flag indicating whether or not the user has demonstrated awareness of the
    // drawer.
    drawerLearned =
        PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned",
            false);

    if (savedInstanceState != null) {
      // The key matches the one written in onSaveInstanceState. Without saved state, the position stays 1, the
      // home item; the location item is 0.
      selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
    }

    // The host must be a MainActivity, or this cast throws. The reference is kept for receiver
    // cleanup and for the lock-screen listener hookup in onCreateView.
    mainActivity = (MainActivity) getActivity();
    // Registration and unregistration both go through mainActivity, so onDestroy removes the receiver
    // from the same context it was added to. EventBus registration is paired with onDestroy the same
    // way.
    mainActivity.registerReceiver(unlockReceiver, new IntentFilter(
        "com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.weather.unlock"));

    // Called again in onCreateView. Either call is enough for the fragment to take part in the
    // options menu.
    setHasOptionsMenu(true);
    EventBus.getDefault().register(this);
  }

  /**
   * Undoes both registrations made in onCreate, in the same lifecycle pairing.
   */
  @Override public void onDestroy() {
    mainActivity.unregisterReceiver(unlockReceiver);
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  /**
   * Delivered on the main thread, so the toggle can be touched directly. The toggle is null before
   * onCreateView, so the event is skipped then. handleWeatherNewsToggle acts only when the stored
   * state differs, so re-checking here does not enable the feature twice.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(Event event) {
    if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
      if (weatherNewsToggle != null) {
        weatherNewsToggle.setChecked(NewsHelper.isWeatherNewsEnabled(getContext()));
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Uses the same key that onCreate reads back.
    outState.putInt("selected_navigation_drawer_position", selectedPosition);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    // Binding must come before setupViews, because setupViews uses the bound rlAutoStartManager.
    unbinder = ButterKnife.bind(this, rootView);
    setHasOptionsMenu(true);
    setupViews();

    // Registers this fragment so MainActivity can push lock-screen results back through onResult.
    mainActivity.setLockScreenListener(this);

    return rootView;
  }

  @SuppressLint("ObsoleteSdkInt") public void setupViews() {
    // If the package lookup fails, the exception is swallowed and the version view keeps its
    // layout text.
    TextView textViewVersion = rootView.findViewById(R.id.tv_version);
    try {
      PackageInfo packageInfo =
          getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      textViewVersion
          .setText(requireActivity().getString(R.string.app_version) + " " + packageInfo.versionName);
    } catch (Exception e) {
    }

    LinearLayout browseLayout = rootView.findViewById(R.id.llNavigation);
    LinearLayout homeLayout = rootView.findViewById(R.id.llHome);
    LinearLayout shareLayout = rootView.findViewById(R.id.llShare);
    LinearLayout reportProblemLayout = rootView.findViewById(R.id.ll_report_problem);
    LinearLayout moreAppLayout = rootView.findViewById(R.id.llMoreApp);
    LinearLayout locationLayout = rootView.findViewById(R.id.llLocation);
    LinearLayout getFullVersion = rootView.findViewById(R.id.ll_get_full_version);
    LinearLayout radarLayout = rootView.findViewById(R.id.llWeatherRadar);
    LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
    LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
    LinearLayout llLanguagesSettings = rootView.findViewById(R.id.ll_languages_settings);
    rateLayout = rootView.findViewById(R.id.llRate);
    View darkBackgroundLayout = rootView.findViewById(R.id.rl_dark_background);
    // The dark background row and the auto-start row start hidden. showAutoStartManager can show
    // the auto-start row again later.
    darkBackgroundLayout.setVisibility(View.GONE);
    rlAutoStartManager.setVisibility(View.GONE);

    fullVersionView = rootView.findViewById(R.id.rl_get_full_version);
    lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
    dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
    ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
    weatherNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
    darkBackgroundToggle = rootView.findViewById(R.id.tg_dark_background);

    // The radar row is hidden below API 21.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      radarLayout.setVisibility(View.GONE);
    }
    locationLayout.setOnClickListener(this);
    browseLayout.setOnClickListener(this);
    homeLayout.setOnClickListener(this);
    shareLayout.setOnClickListener(this);
    reportProblemLayout.setOnClickListener(this);
    rateLayout.setOnClickListener(this);
    moreAppLayout.setOnClickListener(this);
    getFullVersion.setOnClickListener(this);
    radarLayout.setOnClickListener(this);
    llWeatherWidgets.setOnClickListener(this);
    llUnitSettings.setOnClickListener(this);
    llLanguagesSettings.setOnClickListener(this);
    rootView.findViewById(R.id.iv_auto_start_description).setOnClickListener(this);

    // With notifications blocked at system level, the daily toggle cannot be clicked.
    if (notificationChecker.areNotificationsEnabled()) {
      dailyNotificationToggle.setClickable(true);
      ongoingNotificationToggle.setChecked(true);
    } else {
      dailyNotificationToggle.setClickable(false);
      ongoingNotificationToggle.setChecked(false);
    }
    // Initial states are set before the listeners are attached below, so these calls trigger no
    // handlers.
    dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
    ongoingNotificationToggle
        .setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
    lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

    lockScreenToggle.setOnCheckedChangeListener(
        (v, isChecked) -> handleLockScreenToggle(v, isChecked));

    dailyNotificationToggle.setOnCheckedChangeListener(
        (v, isChecked) -> handleDailyNotificationToggle(v, isChecked));

    ongoingNotificationToggle.setOnCheckedChangeListener(
        (v, isChecked) -> handleOngoingToggle(v, isChecked));

    weatherNewsToggle.setOnCheckedChangeListener(
        (v, isChecked) -> handleWeatherNewsToggle(v, isChecked));

    darkBackgroundToggle.setOnCheckedChangeListener(
        (v, isChecked) -> handleDarkBackgroundToggle(v, isChecked));

    hideFullVersionIfPurchased();

    // The Handler uses the calling thread's looper, so the reset runs on the main thread after
    // 1000 ms.
    new Handler().postDelayed(this::finishInitialSetup, 1000);
  }

  /**
   * Unchecking asks for confirmation instead of turning the feature off at once. Checking with
   * permission saves true, notifies the listener and starts the service. Checking without
   * permission requests it. The auto-start warning is refreshed in every branch except the early
   * return.
   */
  private void handleLockScreenToggle(CompoundButton buttonView, boolean isChecked) {
    // A change made from code is skipped once
    if (programmaticChange) {
      programmaticChange = false;
      return;
    }
    if (!isChecked) {
      showLockScreenOffDialog();
    } else if (WeatherUtils.hasLockScreenPermission(getActivity())) {
      PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
      listener.onResult(true, "LOCK_SETTINGS");
      startLockScreenService();
    } else {
      // The flag is left set so the next state change, for example from onResume or onResult after
      // the permission screen, skips this handler once.
      programmaticChange = true;
      WeatherUtils.requestLockScreenPermission(getActivity());
    }
    ((MainActivity) getContext()).updateAutoStartWarning();
  }

  /**
   * The state is stored as the string "true" or "false", which the other readers parse with
   * Boolean.parseBoolean. When notifications are disabled, only a toast is shown, and the
   * preference and schedule stay as they were.
   */
  private void handleDailyNotificationToggle(CompoundButton buttonView, boolean isChecked) {
    if (notificationChecker.areNotificationsEnabled()) {
      if (isChecked) {
        NotificationScheduler.scheduleDailyNotification(getContext());
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
      } else {
        NotificationScheduler.cancelDailyNotification(getContext());
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
      }
      ((MainActivity) getContext()).updateAutoStartWarning();
    } else {
      Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The periodic job is scheduled only when it is not already enabled. The notification is then
   * started and the preference saved. Turning the toggle off stops the notification and saves
   * false, but does not cancel the job.
   */
  private void handleOngoingToggle(CompoundButton buttonView, boolean isChecked) {
    // Changes during the first second after setup are ignored
    if (initialized){
      return;
    }
    if (notificationChecker.areNotificationsEnabled()) {
      if (isChecked) {
        if (!WeatherUtils.isOngoingNotificationEnabled(getContext())) {
          OngoingNotificationJob.scheduleOngoingNotification();
        }
        NotificationScheduler.startOngoingNotification(getContext());
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
      } else {
        NotificationScheduler.stopOngoingNotification(getContext());
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
      }
      ((MainActivity) getContext()).updateAutoStartWarning();
    } else {
      Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
    }
  }

  private void handleWeatherNewsToggle(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      // Acting only when the stored state differs means setChecked calls from onMessageEvent or
      // onResume cause no second enable or second dialog.
      if (!NewsHelper.isWeatherNewsEnabled(getContext())) {
        NewsHelper.setWeatherNewsEnabled(getContext(), true);
        ((MainActivity) getContext()).showTodayWeatherNewsDialog(false);
      }
    } else if (NewsHelper.isWeatherNewsEnabled(getContext())) {
      // When MainActivity has flagged a visit to app settings, the feature is turned off without
      // the confirmation dialog and the flag is consumed. The setChecked call sees the stored
      // value already false, so it does nothing further.
      if (((MainActivity) getContext()).openAppSettingsRequested) {
        NewsHelper.setWeatherNewsEnabled(getContext(), false);
        weatherNewsToggle.setChecked(false);
        ((MainActivity) getContext()).openAppSettingsRequested = false;
      } else {
        showWeatherNewsDialog();
      }
    }
  }

  /**
   * Both branches post the same event, so subscribers have to read the stored preference to know
   * the new value. Widgets are redrawn after the change either way.
   */
  private void handleDarkBackgroundToggle(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
      EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
    } else {
      SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
      EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
    }
    WeatherUtils.updateWidgets(getContext());
  }

  private void finishInitialSetup() {
    initialized = false;
  }

  /**
   * Null check covers calls made before the view is bound or after it is unbound.
   */
  public void showAutoStartManager() {
    if (rlAutoStartManager != null) {
      rlAutoStartManager.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Hides the auto-start row only when all four background features are off. If any one is on, it
   * only logs.
   */
  public void updateAutoStartManager() {
    if (!WeatherUtils.isOngoingNotificationEnabled(getContext())
        && !WeatherUtils.isLockScreenEnabled(getContext())
        && !WeatherUtils.isDailyNotificationEnabled(getContext())
        && !WeatherUtils.isWeatherNewsEnabled(getContext())) {
      if (rlAutoStartManager != null) {
        rlAutoStartManager.setVisibility(View.GONE);
      }
    } else {
      DebugLog.loge("RETURN when has at less one background running function have enabled");
    }
  }

  /**
   * true hides the rate row and false shows it. The call does nothing before setupViews assigns
   * rateLayout.
   */
  public void setRateHidden(boolean isInside) {
    if (rateLayout != null) {
      if (isInside) {
        rateLayout.setVisibility(View.GONE);
      } else {
        rateLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Trace when the user unchecks the toggle: the stored state is still enabled, so
   * setChecked(true) reaches the handler, which sees it enabled and does nothing. On "turn off"
   * the state is saved false first, so the later setChecked(false) also reaches the handler with
   * nothing to do. "Keep" leaves the toggle checked.
   */
  public void showWeatherNewsDialog() {
    weatherNewsToggle.setChecked(true);
    new MaterialDialog.Builder(getContext())
        .title(R.string.lbl_daily_weather_news)
        .content(R.string.lbl_confirm_turn_off_weather_news)
        .negativeText(R.string.txt_turn_off)
        .onNegative((dialog, which) -> {
          NewsHelper.setWeatherNewsEnabled(getContext(), false);
          weatherNewsToggle.setChecked(false);
        })
        .positiveText(R.string.txt_keep)
        .build()
        .show();
  }

  /**
   * fullVersionView must already be assigned in setupViews before this runs.
   */
  public void hideFullVersionIfPurchased() {
    if (FeatureFlags.ENABLE_LOGGING) {
      // is full version
      fullVersionView.setVisibility(View.GONE);
    }
  }

  private void startLockScreenService() {
    Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
    Intent serviceIntent = new Intent(getActivity(), ServiceLockScreen.class);
    getActivity().startService(serviceIntent);
  }

  /**
   * The dialog cannot be cancelled, so one of its two buttons always decides the outcome.
   */
  private void showLockScreenOffDialog() {
    AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
    builder.setMessage(R.string.txt_off_lock_screen);
    builder.setPositiveButton(getContext().getString(R.string.txt_turn_off),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            Intent serviceIntent = new Intent(getActivity(), ServiceLockScreen.class);
            getActivity().stopService(serviceIntent);
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
            listener.onResult(false, "LOCK_SETTINGS");
            ((MainActivity) getContext()).updateAutoStartWarning();
          }
        });

    builder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // Sets the flag so re-checking the toggle here does not reach handleLockScreenToggle again
        // and re-enable the service.
        programmaticChange = true;
        lockScreenToggle.setChecked(true);
      }
    });

    builder.setCancelable(false);
    builder.show();
  }

  /**
   * Any fragment already tagged "dialog" is removed in the same transaction, so only one unit
   * dialog is shown. DialogFragment.show commits the transaction 500 ms later and adds it to the
   * back stack.
   */
  private void showUnitSettingsDialog() {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    new Handler().postDelayed(() -> showUnitDialog(ft), 500);
  }

  private static void showUnitDialog(FragmentTransaction ft) {
    UnitSettingsFragment newFragment = UnitSettingsFragment.newInstance();
    newFragment.show(ft, "dialog");
  }

  /**
   * List order: "Auto" at 0, English at 1, then the detected country's language if it is among the
   * supported keys and not English, then every other non-English key by display name in sorted
   * order. Example: with keys en, fr, de and country language fr, the list is Auto, English, then
   * the French name, followed by the sorted German and French names. The French name therefore
   * appears twice.
   */
  private void showLanguageDialog(String country) {
    String keyLanguages[] =
        getContext().getResources().getStringArray(R.array.key_language_support);
    List<String> languages = new ArrayList<>();
    boolean isAddCurrentCountry = false;

    String currentLanguage = getContext().getString(R.string.lbl_auto);
    String currentCountryLanguage =
        WeatherUtils.getLanguageForCountry(getContext(), country);
    for (String key : keyLanguages) {
      Locale locale;
      String[] split = key.split("-");
      if (split.length > 1) {
        // Keys such as "pt-BR" split into language and region, so the region is part of the
        // display name.
        locale = new Locale(split[0], split[1]);
      } else {
        locale = new Locale(key);
      }
      // Records the display name of the language in use. If none matches, it stays as the "Auto"
      // label.
      if (key.equalsIgnoreCase(LocaleHelper.getLanguage(getContext()))) {
        currentLanguage = locale.getDisplayName(locale);
      }
      if (!key.equalsIgnoreCase("en")) {

        if (key.equalsIgnoreCase(currentCountryLanguage)) {
          isAddCurrentCountry = true;
        }
        languages.add(WeatherUtils.capitalize(locale.getDisplayName(locale)));
      }
    }

    Collections.sort(languages);
    if (!currentCountryLanguage.equalsIgnoreCase("en") && isAddCurrentCountry) {
      languages.add(0, WeatherUtils.capitalize(new Locale(currentCountryLanguage).
          getDisplayName(new Locale(currentCountryLanguage))));
    }
    languages.add(0, WeatherUtils.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
    languages.add(0, WeatherUtils.capitalize(getContext().getString(R.string.lbl_auto)));
    // The preselected row is the first entry equal, ignoring case, to the current language. It
    // defaults to 0.
    int position = 0;
    for (int i = 0; i < languages.size(); i++) {
      if (languages.get(i).equalsIgnoreCase(currentLanguage)) {
        position = i;
        break;
      }
    }
    LocaleHelper.getLanguage(getContext());
    final int finalPosition = position;
    new MaterialDialog.Builder(getContext())
        .title(R.string.lbl_select_language)
        .items(languages)
        .itemsCallbackSingleChoice(position, (dialog, itemView, which, text) -> true)
        .positiveText(R.string.Done)
        .onPositive((dialog, which) -> {

          // Nothing changes unless the selection moves. Index 0 stores "auto". Any other row is
          // matched back to its key by rebuilding each locale's display name and comparing it
          // ignoring case. The duplicate country entry resolves to the same key as its sorted
          // copy.
          if (dialog.getSelectedIndex() != finalPosition) {
            if (dialog.getSelectedIndex() == 0) {
              LocaleHelper.setLanguage(getContext(), "auto");
              showRestartDialog();
              return;
            }
            String languageName = languages.get(dialog.getSelectedIndex());
            for (String key : keyLanguages) {
              String[] split = key.split("-");
              Locale locale;
              if (split.length > 1) {
                locale = new Locale(split[0], split[1]);
              } else {
                locale = new Locale(key);
              }
              if (languageName.equalsIgnoreCase(locale.getDisplayName(locale))) {
                LocaleHelper.setLanguage(getContext(), key);
                showRestartDialog();
                return;
              }
            }
          }
        }).show();
  }

  /**
   * The dialog cannot be dismissed by the user. It closes when restartApp runs 3000 ms later.
   */
  private void showRestartDialog() {
    MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getContext())
        .content(R.string.msg_restart_to_change_config)
        .cancelable(false)
        .canceledOnTouchOutside(false);
    MaterialDialog dialog = materialDialog.show();
    new Handler().postDelayed(() -> restartApp(dialog), 3000);
  }

  /**
   * Restarts the ongoing notification and refreshes widgets before relaunching. NEW_TASK with
   * CLEAR_TASK replaces the whole task, so MainActivity is created again from scratch.
   */
  private void restartApp(MaterialDialog dialog) {
    dialog.dismiss();
    if (ongoingNotificationToggle.isChecked()) {
      NotificationScheduler.startOngoingNotification(getContext());
    }
    WeatherUtils.updateWidgets(getContext());
    Intent intent = new Intent(getContext(), MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    getContext().startActivity(intent);
  }

  @SuppressLint("CheckResult")
  void detectCountryAndShowLanguages() {
    // concat subscribes to the IP source only after the SIM source completes. first takes the
    // first non-empty code and then disposes, so the network lookup runs only when the SIM gives
    // nothing usable. If both are empty, "US" is used. The work runs on the io scheduler and the
    // dialog opens on the main thread.
    Observable.concat(createCountryBySimObservable(), createCountryByIpObservable())
        .filter(s -> !TextUtils.isEmpty(s))
        .first("US")
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(country -> showLanguageDialogForCountry(country),
            throwable -> onCountryDetectionError(throwable));
  }

  private void showLanguageDialogForCountry(String country) {
    showLanguageDialog(country);
  }

  private void onCountryDetectionError(Throwable throwable) {
    showLanguageDialog("US"); // Fallback to US
  }

  /**
   * A non-empty cached code is emitted without a network call. A failed cache read emits "", which
   * the filter drops. A non-empty response is cached and then emitted lowercased. If the request
   * throws, nothing is emitted and the stream only completes.
   */
  public Observable<String> createCountryByIpObservable() {
    return Observable.create(emitter -> {
      try {
        String countryCodeByIp = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
        if (!countryCodeByIp.isEmpty()) {
          emitter.onNext(countryCodeByIp);
          emitter.onComplete();
          return;
        }
      } catch (Exception e) {
        emitter.onNext("");
        emitter.onComplete();
        return;
      }

      try {
        HttpClient httpClient = new HttpClient();
        String result = httpClient.get("http://gsp1.apple.com/pep/gcc");
        if (result != null && !result.isEmpty()) {
          SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", result);
        }
        emitter.onNext(result.toLowerCase());
      } catch (Exception e) {
      }
      emitter.onComplete();
    });
  }

  /**
   * Emits a two-letter lowercase code, emits "" if an exception is thrown, or emits nothing at
   * all. The stream completes in each case, so concat can move on to the IP source.
   */
  private Observable<String> createCountryBySimObservable() {
    return Observable.create(emitter -> {
      try {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String code = telephonyManager.getSimCountryIso();
        if (code == null || code.length() != 2) {
          // The network country is not used on CDMA phones
          if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            code = telephonyManager.getNetworkCountryIso();
          }
        }
        if (code != null && code.length() == 2) {
          emitter.onNext(code.toLowerCase(Locale.US));
        }
      } catch (Exception e) {
        emitter.onNext("");
      }
      emitter.onComplete();
    });
  }

  /**
   * drawerView comes from setUp. The null check skips closing when setUp has not run.
   */
  private void closeDrawer() {
    if (drawerLayout != null) {
      drawerLayout.closeDrawer(drawerView);
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.llHome:
        selectItem(1, true);
        closeDrawer();
        break;

      case R.id.llWeatherRadar:
        closeDrawer();
        if (getContext() instanceof MainActivity) {
          ((MainActivity) getContext()).openRadar();
        }
        break;

      case R.id.llShare:
        closeDrawer();
        AppLinks.shareApp(getActivity());
        break;

      case R.id.ll_report_problem:
        closeDrawer();
        AppLinks.sendProblemReport(getContext());
        break;

      case R.id.llLocation:
        closeDrawer();
        // Locks the drawer closed so it cannot be opened by swiping. This fragment never unlocks
        // it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        selectItem(0, true);
        break;

      case R.id.llMoreApp:
        closeDrawer();
        AppLinks.openStorePageOrFetch(getContext());
        break;

      case R.id.llRate:
        closeDrawer();
        WeatherUtils.rateApp(getContext());
        break;

      case R.id.ll_get_full_version:
        closeDrawer();
        AppLinks.openPrivacyPolicy(getContext());
        break;

      case R.id.ll_weather_widgets:
        closeDrawer();
        startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
        break;

      case R.id.ll_unit_settings:
        closeDrawer();
        showUnitSettingsDialog();
        break;

      case R.id.ll_languages_settings:
        closeDrawer();
        detectCountryAndShowLanguages();
        break;
      case R.id.iv_auto_start_description:
        // Unlike the other rows, this one leaves the drawer open.
        showAutoStartDialog();
        break;
    }
  }

  private void showAutoStartDialog() {
    new MaterialDialog.Builder(getContext())
        .content(R.string.lbl_enable_auto_start_content)
        .positiveText(R.string.lbl_ok_got_it)
        .build()
        .show();
  }

  /**
   * Must be called by the host before options handling, since it assigns the static drawer fields
   * and the toggle.
   */
  public void setUp(int fragmentId, DrawerLayout _drawerLayout, Toolbar toolbar) {
    drawerView = getActivity().findViewById(fragmentId);
    drawerLayout = _drawerLayout;
    drawerToggle =
        new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close) {

          @Override
          public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);

            // The drawer can close after this fragment is detached. In that case getActivity would
            // be null, so the callback returns early.
            if (!NavigationDrawerFragment.this.isAdded()){
              return;
            }

            NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
          }

          @Override
          public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            if (!NavigationDrawerFragment.this.isAdded()){
              return;
            }

            // The flag is saved only the first time the drawer opens. apply writes it
            // asynchronously.
            if (!drawerLearned) {
              drawerLearned = true;
              PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit()
                  .putBoolean("navigation_drawer_learned", true).apply();
            }

            NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
          }
        };
    // Posting defers the call until after the DrawerLayout's pending layout pass. The hamburger
    // indicator is disabled, and syncState then matches the toggle to the drawer's open or closed
    // state.
    drawerLayout.post(new Runnable() {
      @Override
      public void run() {
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.syncState();
      }
    });
  }

  /**
   * Fails fast when the host does not implement the callbacks, rethrowing with a clearer message.
   */
  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      callbacks = (NavigationDrawerCallbacks) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
    }
  }

  @Override public void onDetach() {
    super.onDetach();
    // Cleared on detach, so selectItem skips the callback while no host is attached.
    callbacks = null;
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The toggle consumes the home/up item when it handles it.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Stores the position first, so a later onSaveInstanceState keeps it. The drawer is closed only
   * when the user made the selection.
   */
  public void selectItem(int position, boolean fromUser) {
    selectedPosition = position;
    if (drawerLayout != null && fromUser) {
      drawerLayout.closeDrawer(drawerView);
    }
    if (callbacks != null) {
      callbacks.onNavigationDrawerItemSelected(selectedPosition);
    }
  }

  /**
   * If the toggle already shows the value, setChecked fires no listener and the flag would stay
   * set. Clearing it right after the call makes sure the next user change is not skipped.
   */
  @Override public void onResult(boolean value, String source) {
    programmaticChange = true;
    lockScreenToggle.setChecked(value);
    programmaticChange = false;
    lockSource = source;
  }

  @Override
  public void onTimeFormatChanged() {
    super.onTimeFormatChanged();
  }

  @Override
  public void onTemperatureUnitChanged() {
    super.onTemperatureUnitChanged();
  }

  @Override public void onDateFormatChanged() {
    super.onDateFormatChanged();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Releases the ButterKnife bindings made in onCreateView.
    unbinder.unbind();
  }

  @OnClick(R.id.iv_auto_start_description)
  public void onViewClicked() {
    // requireNonNull throws when the fragment has no context.
    AutoStartUtils.openAutoStartSettings(getContext(), ((MainActivity) Objects.requireNonNull(getContext())).autoStartDialogListener);
  }
}
