/*
 * Builds AdMob banner and interstitial ads and places banners into containers. Every factory
 * follows the same sequence: choose an ad unit id, swapping in a test-id resource when
 * FeatureFlags.ENABLE_ANALYTICS is on, set size and listener, hide the view, then start loading
 * with a request from createAdRequest. Under the same flag, createAdRequest registers this device
 * as a test device using getDeviceIdHash. attachBannerAd is a separate step that puts an
 * already-created AdView into a container.
 */
package com.drasalia.weather.radar.widget.helpers;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.FeatureFlags;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdHelper {


    /**
     * With ENABLE_ANALYTICS on, the request marks the current device as a test device by its
     * hashed id; otherwise it is a plain request.
     */
    public static AdRequest createAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (FeatureFlags.ENABLE_ANALYTICS) {
            builder.addTestDevice(getDeviceIdHash(context));
        }
        return builder.build();
    }

    /**
     * Makes adView the only child of parent. When ENABLE_TEST_MODE is false or adView is null, the
     * container is hidden instead. Any exception is swallowed, leaving the container as it was at
     * that point.
     */
    public static void attachBannerAd(ViewGroup parent, AdView adView) {
        try {
            if (!FeatureFlags.ENABLE_TEST_MODE || adView == null) {
                parent.setVisibility(View.GONE);
                return;
            }
            // A View can have only one parent, so addView would throw for a banner still attached
            // elsewhere; it is detached first. If it already sits in this parent, the call changes
            // nothing.
            if (adView.getParent() != null) {
                if (adView.getParent() == parent)
                    return;
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            parent.setVisibility(View.VISIBLE);
            parent.removeAllViews();
            parent.addView(adView);
        } catch (Exception e) {

        }
    }

    /**
     * Creates a BANNER-size view on the application context with the banner_ads id, or
     * banner_test_id under ENABLE_ANALYTICS, and returns null for a null context. The view starts
     * GONE while the ad loads.
     */
    public static AdView createBannerAd(Context context, AdListener listener) {
        if (context == null)
            return null;
        AdView adView = new AdView(context.getApplicationContext());
        adView.setAdSize(AdSize.BANNER);
        if (FeatureFlags.ENABLE_ANALYTICS) {
            adView.setAdUnitId(context.getResources().getString(R.string.banner_test_id));
        } else {
            adView.setAdUnitId(context.getResources().getString(R.string.banner_ads));
        }
        adView.setAdListener(listener);
        adView.setVisibility(View.GONE);
        adView.loadAd(createAdRequest(context));
        return adView;
    }

    /**
     * Returns an AdView rather than an interstitial: a LARGE_BANNER using the given id, or
     * interstitial_test_id under the flag. Returns null if context or adUnitId is null; a null
     * listener is allowed.
     */
    public static AdView createInterstitialBannerAd(Context context, String adUnitId, AdListener listener) {
        if (context == null || adUnitId == null)
            return null;
        String bannerId = adUnitId;
        if (FeatureFlags.ENABLE_ANALYTICS)
            bannerId = context.getString(R.string.interstitial_test_id);
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(bannerId);

        if (listener != null)
            adView.setAdListener(listener);
        adView.setVisibility(View.GONE);

        adView.loadAd(createAdRequest(context));

        return adView;
    }

    public static AdView createAppContextBannerAd(Context context, String adUnitId, AdListener listener) {
        if (context == null)
            return null;
        String bannerId = adUnitId;
        if (FeatureFlags.ENABLE_ANALYTICS)
            bannerId = context.getString(R.string.banner_test_id);
        AdView adView = new AdView(context.getApplicationContext());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(bannerId);

        if (listener != null)
            adView.setAdListener(listener);
        adView.setVisibility(View.GONE);

        adView.loadAd(createAdRequest(context));

        return adView;
    }

    /**
     * Uses the given context rather than the application context, with MEDIUM_RECTANGLE size.
     */
    public static AdView createBannerAdWithId(Context context, String bannerId, AdListener listener) {
        if (context == null)
            return null;
        String id = bannerId;
        if (FeatureFlags.ENABLE_ANALYTICS)
            id = context.getString(R.string.banner_test_id);
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(id);
        if (listener != null)
            adView.setAdListener(listener);
        adView.setVisibility(View.GONE);
        adView.loadAd(createAdRequest(context));

        return adView;
    }



    /**
     * Loading starts at once, so the returned interstitial is still loading when this method
     * returns.
     */
    public static InterstitialAd createInterstitialAdWithId(Context context, String bannerId, AdListener listener) {
        String id = bannerId;
        if (FeatureFlags.ENABLE_ANALYTICS)
            id = context.getString(R.string.interstitial_test_id);
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(id);
        if (listener != null)
            interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(createAdRequest(context));
        return interstitialAd;
    }


    /**
     * Uses the interstitial_gift resource id and sets no listener.
     */
    public static InterstitialAd createInterstitialAd(Context context) {
        if (context == null)
            return null;
        String id = context.getString(R.string.interstitial_gift);
        if (FeatureFlags.ENABLE_ANALYTICS)
            id = context.getString(R.string.interstitial_test_id);
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(id);
        interstitialAd.loadAd(createAdRequest(context));
        return interstitialAd;
    }

    /**
     * Returns the uppercase hex MD5 of Settings.Secure.ANDROID_ID, the form addTestDevice matches.
     * Returns an empty string if MD5 is unavailable.
     */
    public static String getDeviceIdHash(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.update(id.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps the signed byte to 0..255, and the loop below pads it to
                // two digits: byte -1 gives "ff", and byte 10 gives "a" and then "0a". The 16
                // digest bytes give 32 characters.
                String hash = Integer.toHexString(0xFF & messageDigest[i]);
                while (hash.length() < 2)
                    hash = "0" + hash;
                hexString.append(hash);
            }

            return hexString.toString().toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }




}
