/*
 * Static state shared across screens: ad views and an interstitial, an ads flag, a tab index,
 * fragment tags and five observer subjects. Each subject is a Registry that keeps observers in
 * registration order without duplicates and calls one fixed method on each of them when
 * notifyChanged runs; TimeRegistry adds two further dispatches for the clock. The alias fields
 * point to the same instances, so registering under one name and notifying under another reaches
 * the same listeners. The observer lists are not synchronized, so registration and dispatch are
 * expected to happen on one thread.
 */
package com.drasalia.weather.radar.widget.weather;

import com.drasalia.weather.radar.widget.weather.events.lifecycle.LifecycleListener;
import com.drasalia.weather.radar.widget.weather.events.load.LoadObserver;
import com.drasalia.weather.radar.widget.weather.events.refresh.RefreshObserver;
import com.drasalia.weather.radar.widget.weather.events.resume.ResumeObserver;
import com.drasalia.weather.radar.widget.weather.events.scroll.ScrollObserver;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad views that MainActivity loads once and every screen attaches, and the five "a display
 * setting changed" subjects. Each subject is one object, reachable under every name the callers
 * use for it.
 */
public class WeatherRegistry {
    public static AdView topBannerAd;
    public static AdView nativeAd;
    public static AdView bottomBannerAd;
    public static AdView radarBannerAd;
    public static InterstitialAd interstitialAd;
    /**
     * Static, so it goes back to true whenever the process restarts.
     */
    public static boolean adsEnabled = true;
    public static final String supportEmail = "support@mail.example";
    /**
     * Static like the rest, so it survives activity recreation but not a new process.
     */
    public static int tabIndex = 0;
    public static final String hourFragmentTag = "HOUR";
    public static final String dayFragmentTag = "DAY";

    // Temperature unit
    public static final Registry<ResumeObserver> resumeRegistry = new Registry<>(ResumeObserver::onTemperatureUnitChanged);
    /**
     * These aliases are the same object as resumeRegistry, not copies; the same holds for each
     * alias pair below.
     */
    public static final Registry<ResumeObserver> currentWeatherObserver = resumeRegistry;
    public static final Registry<ResumeObserver> CurrentWeatherObserver = resumeRegistry;

    // Wind-speed unit
    public static final Registry<RefreshObserver> refreshRegistry = new Registry<>(RefreshObserver::onWindSpeedUnitChanged);
    public static final Registry<RefreshObserver> forecastObserver = refreshRegistry;
    public static final Registry<RefreshObserver> ForecastObserver = refreshRegistry;

    // Pressure unit
    public static final Registry<ScrollObserver> scrollRegistry = new Registry<>(ScrollObserver::onPressureUnitChanged);
    public static final Registry<ScrollObserver> hourlyObserver = scrollRegistry;
    public static final Registry<ScrollObserver> HourlyObserver = scrollRegistry;

    // Precipitation unit
    public static final Registry<LoadObserver> loadRegistry = new Registry<>(LoadObserver::onPrecipitationUnitChanged);
    public static final Registry<LoadObserver> dailyObserver = loadRegistry;
    public static final Registry<LoadObserver> DailyObserver = loadRegistry;

    // Minute tick, 12h/24h format, date format
    public static final TimeRegistry alertObserver = new TimeRegistry();
    public static final TimeRegistry AlertObserver = alertObserver;

    /**
     * Calls one method on one observer; it serves both as a registry's fixed notifier and for
     * TimeRegistry's extra dispatches.
     */
    public interface Notifier<T> {
        void call(T observer);
    }

    public static class Registry<T> {
        /**
         * Observers are called in the order they registered; contains and remove use equals, so
         * equal observers count as one.
         */
        private final List<T> observers = new ArrayList<>();
        private final Notifier<T> notifier;

        Registry(Notifier<T> notifier) {
            this.notifier = notifier;
        }

        public void register(T observer) {
            // A linear check; because duplicates are never added, a single unregister always
            // removes the observer completely.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        public void unregister(T observer) {
            // Removes the equal entry if there is one; an observer that was never registered is
            // ignored.
            observers.remove(observer);
        }

        public void notifyChanged() {
            dispatch(notifier);
        }

        // Called after the first-run settings are saved; the observers redraw as on a change.
        public void clearCache() {
            notifyChanged();
        }

        /**
         * Package-private, so only classes in this package, such as TimeRegistry, can dispatch a
         * method other than the fixed notifier.
         */
        void dispatch(Notifier<T> call) {
            // A copy, because a callback may unregister.
            for (T observer : new ArrayList<>(observers)) {
                call.call(observer);
            }
        }
    }

    public static class TimeRegistry extends Registry<LifecycleListener> {
        TimeRegistry() {
            // For the clock subject, the plain notifyChanged reports a change of date format.
            super(LifecycleListener::onDateFormatChanged);
        }

        public void onTimeTick() {
            // Each minute tick calls updateDetailVisibility on every registered listener.
            dispatch(LifecycleListener::updateDetailVisibility);
        }

        public void notifyTimeFormatChanged() {
            dispatch(LifecycleListener::onTimeFormatChanged);
        }

        @Override
        public void clearCache() {
            // Unlike the base version, the first-run call reports a 12h/24h change instead of a
            // date-format change.
            notifyTimeFormatChanged();
        }
    }
}
