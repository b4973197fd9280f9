// Stand-in for AdMob's com.google.android.gms.ads.AdListener (no ads here: only onAdFailedToLoad is ever heard).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
