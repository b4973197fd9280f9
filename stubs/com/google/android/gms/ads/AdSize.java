// Stand-in for AdMob's com.google.android.gms.ads.AdSize.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * These sizes hold no dimensions, unlike AdMob's.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LARGE_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
