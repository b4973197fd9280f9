package com.drasalia.weather.radar.widget.helpers;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e;
import com.google.android.gms.ads.h;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.FeatureFlags;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdHelper {


    public static c_2 createAdRequest(Context context) {
        c_2.a_2 builder = new c_2.a_2();
        if (FeatureFlags.ENABLE_ANALYTICS) {
            builder.b(getDeviceIdHash(context));
        }
        return builder.a();
    }

    public static void attachBannerAd(ViewGroup parent, e adView) {
        try {
            if (!FeatureFlags.ENABLE_TEST_MODE || adView == null) {
                parent.setVisibility(View.GONE);
                return;
            }
            if (adView.getParent() != null) {
                if (adView.getParent() == parent)
                    return;
                ((ViewGroup) adView.getParent()).removeAllViews();
            }
            parent.setVisibility(View.VISIBLE);
            parent.removeAllViews();
            parent.addView(adView);
        } catch (Exception e) {

        }
    }

    public static e createBannerAd(Context context, a_2 listener) {
        if (context == null)
            return null;
        e adView = new e(context.getApplicationContext());
        adView.setAdSize(d_2.a);
        if (FeatureFlags.ENABLE_ANALYTICS) {
            adView.setAdUnitId(context.getResources().getString(R.string.banner_test_id));
        } else {
            adView.setAdUnitId(context.getResources().getString(R.string.banner_ads));
        }
        adView.setAdListener(listener);
        adView.setVisibility(View.GONE);
        adView.a(createAdRequest(context));
        return adView;
    }

    public static e createInterstitialBannerAd(Context context, String adUnitId, a_2 listener) {
        if (context == null || adUnitId == null)
            return null;
        String bannerId = adUnitId;
        if (FeatureFlags.ENABLE_ANALYTICS)
            bannerId = context.getString(R.string.interstitial_test_id);
        e adView = new e(context);
        adView.setAdSize(d_2.c);
        adView.setAdUnitId(bannerId);

        if (listener != null)
            adView.setAdListener(listener);
        adView.setVisibility(View.GONE);

        adView.a(createAdRequest(context));

        return adView;
    }

    public static e createAppContextBannerAd(Context context, String adUnitId, a_2 listener) {
        if (context == null)
            return null;
        String bannerId = adUnitId;
        if (FeatureFlags.ENABLE_ANALYTICS)
            bannerId = context.getString(R.string.banner_test_id);
        e adView = new e(context.getApplicationContext());
        adView.setAdSize(d_2.a);
        adView.setAdUnitId(bannerId);

        if (listener != null)
            adView.setAdListener(listener);
        adView.setVisibility(View.GONE);

        adView.a(createAdRequest(context));

        return adView;
    }

    public static e createBannerAdWithId(Context context, String bannerId, a_2 listener) {
        if (context == null)
            return null;
        String id = bannerId;
        if (FeatureFlags.ENABLE_ANALYTICS)
            id = context.getString(R.string.banner_test_id);
        e adView = new e(context);
        adView.setAdSize(d_2.e);
        adView.setAdUnitId(id);
        if (listener != null)
            adView.setAdListener(listener);
        adView.setVisibility(View.GONE);
        adView.a(createAdRequest(context));

        return adView;
    }



    public static h createInterstitialAdWithId(Context context, String bannerId, a_2 listener) {
        String id = bannerId;
        if (FeatureFlags.ENABLE_ANALYTICS)
            id = context.getString(R.string.interstitial_test_id);
        h adView = new h(context);
        adView.a(id);
        if (listener != null)
            adView.a(listener);
        adView.a(createAdRequest(context));
        return adView;
    }


    public static h createInterstitialAd(Context context) {
        if (context == null)
            return null;
        String id = context.getString(R.string.interstitial_gift);
        if (FeatureFlags.ENABLE_ANALYTICS)
            id = context.getString(R.string.interstitial_test_id);
        h adView = new h(context);
        adView.a(id);
        adView.a(createAdRequest(context));
        return adView;
    }

    public static String getDeviceIdHash(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.update(id.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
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
