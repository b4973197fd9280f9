/*
 * Drives the app's navigation drawer: it inflates the drawer layout, routes row clicks to an
 * external listener or to share, store, dialog and settings actions, and turns five toggles into
 * stored preferences, scheduled notifications, news alerts, widget updates or the lock-screen
 * service. The lock-screen toggle shares the suppressToggleCallback flag with the unlock receiver,
 * the keep-it-on dialog and onActivityResult, so that setting the toggle from code does not open
 * the turn-off dialog. The language row runs a chain: the SIM or network country is tried first,
 * then an IP lookup with a cached result, then "US"; the result picks the device language for a
 * picker dialog, and a new choice is saved and the app restarts.
 */
package com.drasalia.weather.radar.widget.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.FeatureFlags;
import com.drasalia.weather.radar.widget.MainActivity;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.helpers.AppLinks;
import com.drasalia.weather.radar.widget.helpers.AutoStartUtils;
import com.drasalia.weather.radar.widget.helpers.DateFormats;
import com.drasalia.weather.radar.widget.helpers.LocaleHelper;
import com.drasalia.weather.radar.widget.helpers.LocationHelper;
import com.drasalia.weather.radar.widget.helpers.NotificationScheduler;
import com.drasalia.weather.radar.widget.helpers.WeatherUtils;
import com.drasalia.weather.radar.widget.jobs.OngoingNotificationJob;
import com.drasalia.weather.radar.widget.models.Event;
import com.drasalia.weather.radar.widget.models.Settings;
import com.drasalia.weather.radar.widget.news.NewsHelper;
import com.drasalia.weather.radar.widget.request.HttpClient;
import com.drasalia.weather.radar.widget.service.ServiceLockScreen;
import com.drasalia.weather.radar.widget.widget_guide.AppWidgetsGuideActivity;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NavigationMenuRadar extends WeatherFragment implements View.OnClickListener {


    /**
     * Builds the fragment with hideRate in its arguments bundle, so the value survives recreation;
     * onCreate reads it back and setupViews hides the rate row when it is true.
     */
    public static NavigationMenuRadar newInstance(boolean hideRate) {
        Bundle args = new Bundle();
        args.putBoolean("hideRate", hideRate);
        NavigationMenuRadar fragment = new NavigationMenuRadar();
        fragment.setArguments(args);
        return fragment;
    }

/**
 * Container of the full-version row; assigned in setupViews and hidden by
 * hideFullVersionIfPurchased.
 */
private View fullVersionView;


    /**
     * May stay null; notifyNavigationTarget checks for that before each call.
     */
    private OnNavigationTargetListener listener;

    public void setOnNavigationTargetListener(OnNavigationTargetListener listener) {
        this.listener = listener;
    }

    /**
     * These are looked up in setupViews, so anything that touches them, such as onResume or the
     * unlock receiver, needs the view to have been created first.
     */
    private ToggleButton lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle;
    private ToggleButton newsToggle, darkBackgroundToggle;

    /**
     * Used only for its areNotificationsEnabled check, which gates the daily and ongoing
     * notification toggles.
     */
    private LocationHelper notificationChecker;

    /**
     * Set in onCreateView before setupViews runs, because setupViews looks up every view through
     * it.
     */
    private View rootView;
    private boolean hideRate = false;

    /**
     * Kept so that showOverlayPermissionDialog can tell whether its dialog is already on screen
     * and not stack a second copy.
     */
    private MaterialDialog permissionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            hideRate = getArguments().getBoolean("hideRate");
        // Built here with the host activity, before any view exists, so the notification checks in
        // setupViews can use it.
        notificationChecker = new LocationHelper(getActivity());
        setHasOptionsMenu(true);
    }

    /**
     * Flag to suppress the lock screen toggle listener once during a programmatic
     * state change, so that showLockScreenOffDialog won't be triggered.
     */
    private boolean suppressToggleCallback = false;

    /**
     * Resyncs the lock-screen and daily-notification toggles from stored preferences whenever the
     * unlock broadcast arrives.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            // Only suppress when the state really changes, otherwise the flag would swallow the next user tap
            if (lockScreenToggle.isChecked() != lockScreenEnabled) {
                suppressToggleCallback = true;
                lockScreenToggle.setChecked(lockScreenEnabled);
            }
            // The daily flag is stored as a string, so it is parsed; a missing or non-"true" value
            // parses to false.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_navigation_drawer, container,
                false);
        // Binding has to come before setupViews, which uses the bound rlAutoStartManager; the
        // Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);
        setupViews();

        // Register unlock receiver to sync toggle state when the screen is unlocked
        try {
            // Registration failures are swallowed; onDestroy unregisters inside its own try, since
            // unregistering a receiver that was never registered throws IllegalArgumentException.
            getActivity().registerReceiver(unlockReceiver, new IntentFilter("com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.weather.unlock"));
        } catch (Exception ignored) {
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after setupViews has attached the listeners, so a toggle whose stored value differs
        // from its current state also runs its handler here.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        newsToggle.setChecked(NewsHelper.isNewsEnabled(getActivity()));
        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
    }

    /**
     * Finds the rows and toggles, wires clicks to onClick, restores toggle states and attaches
     * change listeners last. Because the listeners come last, the states restored above do not run
     * any handler.
     */
    public void setupViews() {

        TextView versionView = rootView.findViewById(R.id.tv_version);
        // If the package lookup fails, the version label keeps whatever text the layout gave it.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionView.setText(requireActivity().getString(R.string.app_version) + " " + packageInfo.versionName);
        } catch (Exception ignored) {
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApps = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llRadarWeather = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llUnitSetting = rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout llReportProblems = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llLanguages = rootView.findViewById(R.id.ll_languages_settings);
        View ivAutoStartDescription = rootView.findViewById(R.id.iv_auto_start_description);

        // The auto-start row is hidden on every setup, even though its info icon still gets a
        // click listener below.
        rlAutoStartManager.setVisibility(View.GONE);
        if (hideRate)
            llRate.setVisibility(View.GONE);

        fullVersionView = rootView.findViewById(R.id.rl_get_full_version);

        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        newsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = rootView.findViewById(R.id.tg_dark_background);

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApps.setOnClickListener(this);
        llFullVersion.setOnClickListener(this);
        llRadarWeather.setOnClickListener(this);
        llUnitSetting.setOnClickListener(this);
        llReportProblems.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llLanguages.setOnClickListener(this);
        // The info icon is wired here as well, so its clicks reach onClick and open
        // showAutoStartDialog.
        ivAutoStartDescription.setOnClickListener(this);

        llRadarWeather.setVisibility(View.GONE);

        rootView.findViewById(R.id.rl_dark_background).setVisibility(View.GONE);
        // A Gson TypeToken gives the stored object its Settings type. When nothing is stored, a
        // default Settings is used, so the reads below need no null check.
        Settings setting = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new com.google.gson.reflect.TypeToken<Settings>(){}.getType(), getActivity());
        if (setting == null){
            setting = new Settings();
        }
        // KEY_REMEMBER picks the source of the three toggle states: the separate preference keys
        // when it parses to true, otherwise the fields of the Settings object.
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // Without system notification permission, the daily toggle is made unclickable, so the
        // user cannot switch it here.
        if (notificationChecker.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        if (isRemember) {
            dailyNotificationToggle
                    .setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle
                    .setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle
                    .setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            dailyNotificationToggle
                    .setChecked(setting.isDailyNotification);
            ongoingNotificationToggle
                    .setChecked(setting.isOngoingNotification);
            lockScreenToggle
                    .setChecked(setting.isLockScreen);
        }
        // Each lambda just forwards to a handler method. setChecked calls made later fire these
        // only when the checked state actually changes.
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> handleLockScreenToggle(buttonView, isChecked));
        dailyNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> handleDailyNotificationToggle(buttonView, isChecked));
        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> handleOngoingNotificationToggle(buttonView, isChecked));
        newsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> handleNewsToggle(buttonView, isChecked));
        darkBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> handleDarkBackgroundToggle(buttonView, isChecked));

        // Runs last, once fullVersionView has been assigned above.
        hideFullVersionIfPurchased();
    }

    /**
     * Handle lock screen toggle change.
     */
    private void handleLockScreenToggle(CompoundButton buttonView, boolean isChecked) {
        // Suppress callback during programmatic state restore
        if (suppressToggleCallback) {
            suppressToggleCallback = false;
            return;
        }
        // Unchecking does not stop the service right away; the dialog either confirms the change
        // or flips the toggle back.
        if (!isChecked) {
            showLockScreenOffDialog();
        } else if (WeatherUtils.canDrawOverlays(getActivity())) {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
            startLockScreenService();
        } else {
            WeatherUtils.requestDrawOverlaysPermission(getActivity());
        }
    }

    /**
     * Handle daily notification toggle change.
     */
    private void handleDailyNotificationToggle(CompoundButton buttonView, boolean isChecked) {
        // Scheduling and saving happen only while system notifications are on.
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                NotificationScheduler.scheduleDailyNotification(getActivity());
                // The value is stored as the string "true" or "false", which is how onResume and the
                // unlock receiver read it back.
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(true), getActivity());
            } else {
                NotificationScheduler.cancelDailyNotification(getActivity());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(false), getActivity());
            }
        } else {
            // In this branch the toggle keeps its new state, but nothing is scheduled, cancelled
            // or saved.
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle ongoing notification toggle change.
     */
    private void handleOngoingNotificationToggle(CompoundButton buttonView, boolean isChecked) {
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                // The recurring job is scheduled only if none exists yet, so repeated checks do
                // not add more jobs; the ongoing notification itself is then started either way.
                if (!WeatherUtils.isOngoingNotificationScheduled(getContext())) {
                    OngoingNotificationJob.scheduleOngoingNotification();
                }
                NotificationScheduler.startOngoingNotification(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
            } else {
                NotificationScheduler.stopOngoingNotification(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle news toggle change.
     */
    private void handleNewsToggle(CompoundButton buttonView, boolean isChecked) {
        // The isNewsEnabled checks make this a no-op when the toggle is set from code to a state
        // that already matches storage, as showNewsDisableDialog and onNewsDisableConfirmed do.
        if (isChecked) {
            if (!NewsHelper.isNewsEnabled(getActivity())) {
                NewsHelper.setNewsEnabled(getActivity(), true);
                // News is marked enabled before the permission check, and
                // showOverlayPermissionDialog relies on that, because it returns early while news
                // is disabled.
                if (!RuntimePermissions.checkOverlayPermission(getActivity())) {
                    showOverlayPermissionDialog();
                }
            }
        } else {
            // Turning news off needs confirmation: the dialog puts the toggle back on, and only
            // its turn-off button disables news.
            if (NewsHelper.isNewsEnabled(getActivity())) {
                showNewsDisableDialog();
            }
        }
    }

    /**
     * Handle dark background toggle change.
     */
    private void handleDarkBackgroundToggle(CompoundButton buttonView, boolean isChecked) {
        // The new state is stored before the event is posted, and both branches post the same
        // event, so subscribers must read KEY_DARK_BACKGROUND_ENABLE to learn whether it is now on
        // or off.
        if (isChecked) {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        } else {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        }
        // Widgets are redrawn in both cases so they pick up the stored background choice.
        WeatherUtils.updateAllWidgets(getContext());
    }

    // region Lock Screen

    private static final int REQUEST_OVERLAY_PERMISSION = 1102;

    // endregion

    // region Today Weather News

    /**
     * Shows the overlay permission dialog when news alert is enabled but permission is missing.
     */
    public void showOverlayPermissionDialog() {
        // Shows nothing when news is off or overlays can already be drawn.
        if (!NewsHelper.isNewsEnabled(getActivity()) || WeatherUtils.canDrawOverlays(getActivity())) {
            return;
        }
        // Returns early while an earlier dialog is still on screen, so repeated toggling opens
        // only one.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_today_weather_news)
                .content(R.string.lbl_description_today_weather_news_permission)
                .negativeText(R.string.button_cancel)
                .positiveText(R.string.lbl_grant)
                .onPositive((dialog, which) -> onOverlayPermissionConfirmed(dialog, which))
                .build();
        permissionDialog.show();
    }

    /**
     * The grant button only launches the system overlay permission request; the news preference
     * stays as it was.
     */
    private void onOverlayPermissionConfirmed(MaterialDialog materialDialog, DialogAction dialogAction) {
        RuntimePermissions.requestOverlayPermission(getActivity());
    }

    /**
     * Shows a confirmation dialog to disable news alert.
     */
    public void showNewsDisableDialog() {
        // Puts the toggle back on right away; handleNewsToggle then sees news still enabled and
        // does nothing, so the switch stays on until the user confirms.
        newsToggle.setChecked(true);
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> onNewsDisableConfirmed(dialog, which))
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    private void onNewsDisableConfirmed(MaterialDialog materialDialog, DialogAction dialogAction) {
        // The preference is cleared before the toggle is unchecked, so the resulting
        // handleNewsToggle call finds news disabled and does not reopen this dialog.
        NewsHelper.setNewsEnabled(getActivity(), false);
        newsToggle.setChecked(false);
    }

    // endregion

    public void hideFullVersionIfPurchased() {
        // The full-version row is hidden whenever FeatureFlags.ENABLE_LOGGING is true, whatever
        // the purchase state.
        if (FeatureFlags.ENABLE_LOGGING) {
            fullVersionView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the confirmation toast and then starts ServiceLockScreen; callers save KEY_LOCK_SCREEN
     * as true first.
     */
    private void startLockScreenService() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on,
                Toast.LENGTH_LONG).show();
        Intent inServiceUnlock = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(inServiceUnlock);
    }

    private void showLockScreenOffDialog() {
        // The dialog cannot be cancelled, so the user has to pick one of the two buttons and the
        // toggle and the stored state stay in step.
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .content(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Stops the service before storing false; the toggle is already unchecked,
                        // so nothing else needs to change.
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                    }
                })
                .negativeText(R.string.txt_keep)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Suppress the listener callback so it won't re-trigger this dialog
                        suppressToggleCallback = true;
                        lockScreenToggle.setChecked(true);
                    }
                })
                .build().show();
    }

    /**
     * A null action goes through to the listener unchanged; onClick sends null for rows that run
     * their own action instead of switching screens.
     */
    private void notifyNavigationTarget(DateFormats.NavigationAction action) {
        if (listener != null) {
            listener.onNavigationTarget(action);
        }
    }

    /**
     * Any earlier fragment tagged "dialog" is removed in the same transaction, so only one unit
     * dialog exists. The transaction is added to the back stack, so Back can undo it.
     */
    private void showUnitSettingsDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack("dialog");
        // The Handler is bound to the calling thread's looper; after 500 ms show(ft, "dialog")
        // adds the fragment and commits the transaction built here.
        new Handler().postDelayed(() -> showUnitDialog(ft), 500);
    }

    private static void showUnitDialog(FragmentTransaction ft) {
        UnitSettingsFragment.newInstance().show(ft, "dialog");
    }

    /**
     * Builds the picker list: "Auto" at index 0, English at 1, then the device language if it is
     * supported, then every other non-English key, sorted. For example, with keys en, de, fr and a
     * device language of de, the order is Auto, English, de's name, then the sorted de and fr
     * names, so the device language shows up twice.
     */
    private void showLanguageDialog(String countryCode) {
        String[] keys = getContext().getResources().getStringArray(R.array.key_language_support);

        List<String> languages = new ArrayList<>();
        String currentLanguage = getContext().getString(R.string.lbl_auto);
        boolean deviceLanguageSupported = false;
        // countryCode comes from loadCountryAndShowLanguages and is "US" when no country could be
        // found.
        String deviceLanguage = WeatherUtils.getDeviceLanguage(getContext(), countryCode);

        // A key with a hyphen, such as a language plus region, becomes a two-part Locale; any
        // other key becomes a language-only Locale. Each name is shown in its own language.
        for (String key : keys) {
            String[] splitLanguage = key.split("-");
            Locale locale;
            if (splitLanguage.length > 1) {
                locale = new Locale(splitLanguage[0], splitLanguage[1]);
            } else {
                locale = new Locale(key);
            }

            if (key.equalsIgnoreCase(LocaleHelper.getLanguage(getContext()))) {
                currentLanguage = locale.getDisplayName(locale);
            }
            // English is left out here because it is inserted at a fixed position after sorting.
            if (!key.equalsIgnoreCase("en")) {
                if (key.equalsIgnoreCase(deviceLanguage)) {
                    deviceLanguageSupported = true;
                }
                languages.add(WeatherUtils.formatDisplayName(locale.getDisplayName(locale)));
            }
        }
        // Sorting happens before the fixed entries are inserted at index 0, so Auto, English and
        // the device language stay at the top.
        Collections.sort(languages);
        // An English device language is not added again, since English is always listed at index
        // 1.
        if (!deviceLanguage.equalsIgnoreCase("en")) {
            if (deviceLanguageSupported) {
                languages.add(0, WeatherUtils.formatDisplayName(new Locale(deviceLanguage).getDisplayName(new Locale(deviceLanguage))));
            }
        }
        // Each add(0, …) pushes the earlier entries down, which is why English is added before
        // Auto: Auto ends up at 0 and English at 1.
        languages.add(0, WeatherUtils.formatDisplayName(new Locale("en").getDisplayName(new Locale("en"))));

        languages.add(0, WeatherUtils.formatDisplayName(getContext().getString(R.string.lbl_auto)));
        int selected = 0;

        // List entries went through formatDisplayName but currentLanguage did not, so the match ignores
        // case. With no match, selected stays 0, the Auto entry.
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).equalsIgnoreCase(currentLanguage)) {
                selected = i;
                break;
            }
        }
        LocaleHelper.getLanguage(getContext());
        // The initial index is copied into an effectively final local so the positive-button
        // lambda can compare it against the final choice.
        int finalSelected = selected;
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language)
                .items(languages)
                .itemsCallbackSingleChoice(selected, (dialog, itemView, position, text) -> acceptLanguageSelection(dialog, itemView, position, text))
                .positiveText(R.string.Done)
                .onPositive((dialog, which) -> onLanguageSelected(finalSelected, languages, keys, dialog, which))
                .show();
    }

    /**
     * Returning true lets the tapped item become the checked radio item; the choice is acted on
     * only when Done is pressed.
     */
    private static boolean acceptLanguageSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        return true;
    }

    /**
     * Picking the entry that was already selected does nothing. Index 0 stores "auto". Any other
     * index is matched back to its key by comparing display names, ignoring case; the English
     * entry at index 1 matches the "en" key this way.
     */
    private void onLanguageSelected(int finalSelected, List<String> languages, String[] keys, MaterialDialog dialog, DialogAction which) {
        if (dialog.getSelectedIndex() == finalSelected) {
            return;
        }
        if (dialog.getSelectedIndex() == 0) {
            LocaleHelper.setLanguage(getContext(), "auto");
            showRestartDialog();
        } else {
            // If no key's display name matches the chosen text, nothing is saved and no restart
            // happens.
            String selectedLanguage = languages.get(dialog.getSelectedIndex());
            for (String key : keys) {
                String[] splitLanguage = key.split("-");
                Locale locale;
                if (splitLanguage.length > 1) {
                    locale = new Locale(splitLanguage[0], splitLanguage[1]);
                } else {
                    locale = new Locale(key);
                }
                if (selectedLanguage.equalsIgnoreCase(locale.getDisplayName(locale))) {
                    LocaleHelper.setLanguage(getContext(), key);
                    showRestartDialog();
                    return;
                }
            }
        }
    }

    /**
     * Shows a non-dismissible notice and restarts the app three seconds later through restartApp.
     */
    private void showRestartDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();
        new Handler().postDelayed(() -> restartApp(dialog), 3000);
    }

    /**
     * Dismisses the notice, restarts the ongoing notification if its toggle is on, redraws the
     * widgets, and then relaunches MainActivity.
     */
    private void restartApp(MaterialDialog dialog) {
        dialog.dismiss();
        if (ongoingNotificationToggle.isChecked()) {
            NotificationScheduler.startOngoingNotification(getContext());
        }
        WeatherUtils.updateAllWidgets(getContext());
        // NEW_TASK together with CLEAR_TASK ends the current task and starts MainActivity in a
        // fresh one, so every screen is rebuilt after the language change.
        Intent i = new Intent(getContext(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(i);
    }

    @SuppressLint("CheckResult")
    void loadCountryAndShowLanguages() {
        // concat subscribes to the IP source only after the SIM source completes, and first()
        // stops at the first non-empty value, so the network lookup runs only when SIM and network
        // ISO give nothing. If neither source yields a value, "US" is emitted.
        Observable.concat(simCountryObservable(), countryCodeByIpObservable())
                .filter(s -> isNotEmpty(s))
                .first("US")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(s -> onCountryDetected(s), err -> onCountryError(err));
    }

    private static boolean isNotEmpty(String s) {
        return !TextUtils.isEmpty(s);
    }

    private void onCountryDetected(String country) {
        showLanguageDialog(country);
    }

    /**
     * Any error in the chain still opens the picker, using "US" as the country.
     */
    private void onCountryError(Throwable err) {
        showLanguageDialog("US");
    }

    public Observable<String> countryCodeByIpObservable() {
        return Observable.create(emitter -> fetchCountryCodeByIp(emitter));
    }

    /**
     * A non-empty cached code is emitted as stored, and no request is made. If reading the cache
     * fails, an empty string is emitted, which the filter drops.
     */
    private void fetchCountryCodeByIp(ObservableEmitter<String> emitter) {
        try {
            String countryCode = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
            if (!countryCode.isEmpty()) {
                emitter.onNext(countryCode);
                emitter.onComplete();
                return;
            }
        } catch (Exception ex) {
            emitter.onNext("");
            emitter.onComplete();
            return;
        }
        try {
            // A non-empty response is cached for later calls and emitted in lower case. If the
            // request throws, nothing is emitted and the stream just completes, so first() falls
            // back to "US".
            HttpClient httpClient = new HttpClient();
            String url = "http://gsp1.apple.com/pep/gcc";
            String result = httpClient.get(url);
            if (result != null && !result.isEmpty()) {
                SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", result);
            }
            emitter.onNext(result.toLowerCase());
        } catch (Exception ex) {
        }
        emitter.onComplete();
    }

    private Observable<String> simCountryObservable() {
        return Observable.create(emitter -> readSimCountry(emitter));
    }

    /**
     * Emits the SIM country ISO when it has exactly two letters; otherwise emits the network
     * country ISO, as long as that also has two letters and the phone is not CDMA. Values are
     * lower-cased with Locale.US so the result does not depend on the device's language rules.
     */
    private void readSimCountry(ObservableEmitter<String> emitter) {
        try {

            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

            // SIM country (SIM card required)
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                emitter.onNext(simCountry.toLowerCase(Locale.US));
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // Network country only if not a CDMA phone
                String netCountry = tm.getNetworkCountryIso();
                if (netCountry != null && netCountry.length() == 2) {
                    emitter.onNext(netCountry.toLowerCase(Locale.US));
                }
            }
        } catch (Exception ex) {
            // The empty string emitted on failure is removed by the filter, so the IP source is
            // tried next.
            emitter.onNext("");
        }
        // The source always completes, with or without a value, which lets concat move on to the
        // IP lookup.
        emitter.onComplete();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results tagged with REQUEST_OVERLAY_PERMISSION are handled, and the permission is
        // checked again because the result code alone is not used.
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (!WeatherUtils.canDrawOverlays(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));
                // revert the toggle without triggering off-dialog
                suppressToggleCallback = true;
                lockScreenToggle.setChecked(false);
            } else {
                // Permission granted: this finishes the enable path that handleLockScreenToggle
                // left open.
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                startLockScreenService();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws, so the call is wrapped and the
        // exception ignored.
        try {
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Most rows first notify the listener with null and then run their own action; home, location
     * and weather radar send a navigation action and do nothing else.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llHome:
                notifyNavigationTarget(DateFormats.NavigationAction.HOME);
                break;
            case R.id.llShare:
                notifyNavigationTarget(null);
                AppLinks.shareApp(getActivity());
                break;
            case R.id.llRate:
                notifyNavigationTarget(null);
                AppLinks.openMarketPage(getActivity());
                break;
            case R.id.llMoreApp:
                notifyNavigationTarget(null);
                AppLinks.openStorePage(getActivity());
                break;
            case R.id.llLocation:
                notifyNavigationTarget(DateFormats.NavigationAction.MANAGER_LOCATION);
                break;
            case R.id.ll_get_full_version:
                notifyNavigationTarget(null);
                AppLinks.openPrivacyPolicy(getActivity());
                break;
            case R.id.llWeatherRadar:
                notifyNavigationTarget(DateFormats.NavigationAction.WEATHER_FORECAST);
                break;
            case R.id.ll_unit_settings:
                notifyNavigationTarget(null);
                showUnitSettingsDialog();
                break;
            case R.id.ll_report_problem:
                notifyNavigationTarget(null);
                AppLinks.sendProblemReport(getContext());
                break;
            case R.id.ll_weather_widgets:
                notifyNavigationTarget(null);
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_languages_settings:
                notifyNavigationTarget(null);
                loadCountryAndShowLanguages();
                break;

            // The auto-start info icon only shows an explanation and does not notify the
            // navigation listener.
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;
        }
    }

    /**
     * Set in onCreateView and released in onDestroyView; the bound fields below are cleared when
     * it unbinds.
     */
    Unbinder unbinder;
    @BindView(R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbind, the ButterKnife-bound layouts are null, so code that runs after the view
        // is destroyed must not touch them.
        unbinder.unbind();
    }

    @OnClick({R.id.iv_auto_start_description})
    public void onViewClicked() {
        AutoStartUtils.openAutoStartSettings(getContext(), null);
    }

    /**
     * A plain dialog with a single acknowledge button and no action attached to it.
     */
    private void showAutoStartDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it)
                .build()
                .show();
    }

    /**
     * Implemented by the host to react to drawer choices; action is null when the chosen row
     * handled itself.
     */
    public interface OnNavigationTargetListener {
        void onNavigationTarget(DateFormats.NavigationAction action);
    }
}
