// Stand-in for the maker's com.drasalia.lib.LibraryInitializer: counts app starts for the rate prompt.
package com.drasalia.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class LibraryInitializer {

    public static void init(Context context) {
        SharedPreferences prefs = RateHelper.prefs(context);
        prefs.edit().putInt("launches", prefs.getInt("launches", 0) + 1).apply();
    }
}
