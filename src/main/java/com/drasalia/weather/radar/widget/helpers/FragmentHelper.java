package com.drasalia.weather.radar.widget.helpers;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.t;

public class FragmentHelper {

    public static void showFragment(i frag, boolean isAnimateNext, String tag, n manager, int container) {
        t transaction = manager.a();
        transaction.b(container, frag, tag);
        if (isAnimateNext)
            transaction.a(tag);
        else
            clearBackStack(manager);
        transaction.c();
    }

    public static void clearBackStack(n manager) {
        for (int i = 0; i < manager.d(); i++) {
            manager.c();
        }
        // 1 pops inclusively
        if (manager.d() > 0)
            manager.a(null, 1);
    }
}
