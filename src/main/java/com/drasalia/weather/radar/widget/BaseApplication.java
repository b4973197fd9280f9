/*
 * Keeps process-wide state for the app: the application instance, a visibility flag that
 * activities flip through activityResumed and activityPaused, and one Volley request queue built
 * on first use from the application context. At start-up, onCreate stores the instance and stops
 * if the process is being replaced. It then registers the job creator, sets the preference mode
 * and starts the news and widget helpers, in that order. The ongoing notification scheduler is
 * started only when its preference is set and the device runs below Android O.
 */
package com.drasalia.weather.radar.widget;

import android.content.res.Resources;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.evernote.android.job.JobManager;
import com.drasalia.weather.radar.widget.database.PreferenceHelper;
import com.drasalia.weather.radar.widget.jobs.AppJobCreator;
import com.drasalia.weather.radar.widget.helpers.NotificationScheduler;
import com.drasalia.weather.radar.widget.news.NewsHelper;
import com.drasalia.weather.radar.widget.widgets.WidgetHelper;
import com.utility.DebugLog;
import com.utility.SharedPreference;

/**
 * Application class that keeps the running instance, a lazily built request queue and a
 * process-wide flag telling whether the home screen is in the foreground.
 */
public class BaseApplication extends MultiDexApplication {
    public static boolean mainActivityAlive;
    public static final String TAG = BaseApplication.class.getSimpleName();
    /**
     * Static and written without locking, so it holds whatever the last call to activityResumed or
     * activityPaused set.
     */
    private static boolean activityVisible = false;
    public static boolean isActivityVisible(){
        return activityVisible;
    }
    public static void activityResumed() {
        activityVisible = true;
    }
    public static void activityPaused() {
        activityVisible = false;
    }
    private static  BaseApplication instance;
    /**
     * Returns the instance stored by onCreate; if called before onCreate has run, it constructs
     * and keeps a plain new instance.
     */
    public static synchronized BaseApplication getInstance(){
        if(instance == null){
            instance = new BaseApplication();
        }
        return instance;
    }
    private RequestQueue requestQueue;
    public RequestQueue getRequestQueue() {
        // Built once and then shared, so every caller adds to the same queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so untagged requests can still be cancelled as a
        // group by that tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so getInstance returns this object during the rest of start-up.
        instance = this;
        if (killIfReplacing()) {
            // Skips all remaining start-up once the process has been told to die.
            return;
        }
        //enable Job create
        JobManager.create(this).addJobCreator(new AppJobCreator());

        SharedPreference.setPreferenceMode(this, SharedPreference.PreferenceMode.MODE_PRIVATE);

        NewsHelper.init(this);
        NewsHelper.start(this);

        WidgetHelper.init(this);
        WidgetHelper.start(this);

        if(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                NotificationScheduler.start(this);
        }
    }

    /**
     * Kills the current process when the resources are unavailable, as happens while the app
     * is being replaced.
     */
    private boolean killIfReplacing() {
        Resources res = getResources();
        if (res == null) {
            DebugLog.loge("app is replacing...kill");
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
        return false;
    }

}
