// Stand-in for the maker's com.utility.DebugLog: writes to android.util.Log.
package com.utility;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void logd(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void loge(Object message) {
        if (message instanceof Throwable) {
            Log.e(TAG, String.valueOf(message), (Throwable) message);
        } else {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
