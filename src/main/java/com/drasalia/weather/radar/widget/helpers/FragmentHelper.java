/*
 * Replaces the fragment in a container. It either pushes the change onto the back stack or first
 * clears the stack so the new fragment becomes the root.
 */
package com.drasalia.weather.radar.widget.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentHelper {

    public static void showFragment(Fragment frag, boolean isAnimateNext, String tag, FragmentManager manager, int container) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(container, frag, tag);
        if (isAnimateNext)
            transaction.addToBackStack(tag);
        else
            clearBackStack(manager);
        transaction.commit();
    }

    public static void clearBackStack(FragmentManager manager) {
        // The index rises while the count falls, so this loop pops only about half the entries:
        // with 4, it pops at i=0 and i=1 and leaves 2. The inclusive pop below then removes the
        // rest asynchronously.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStackImmediate();
        }
        if (manager.getBackStackEntryCount() > 0)
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
