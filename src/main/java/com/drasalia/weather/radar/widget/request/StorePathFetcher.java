/*
 * Hands one stored preference string to a callback on the main thread, reading it at the moment
 * the posted task runs.
 */
package com.drasalia.weather.radar.widget.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.utility.SharedPreference;

/**
 * Gives the store path of the "more apps" page from the stored more-apps info, on the main
 * thread; "" when none is stored.
 */
public class StorePathFetcher {
    private final Context context;
    private final Callback callback;

    public StorePathFetcher(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void fetch() {
        // The task is posted even when fetch runs on the main thread, so the callback always runs
        // later and never inside fetch.
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onFetched(SharedPreference.getString(context, "MORE_APPS_INFO", "")));
    }

    public interface Callback {
        void onFetched(String path);
    }
}
