/*
 * Opens outside destinations through ACTION_VIEW and ACTION_SEND intents: the store listing, the
 * privacy page, an email chooser and share targets. Store links first try the market: scheme and
 * fall back to the web store address when no activity handles it. openStorePage and
 * openStorePageOrFetch share the static storePath; once a fetch fills it, later calls open the
 * page directly without another request. For sharing, shareApp asks createShareIntent for one
 * targeted intent per known app and merges the results into a single chooser.
 */
package com.drasalia.weather.radar.widget.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.request.StorePathFetcher;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class AppLinks {

    /**
     * The path is relative to the market: and web store prefixes. Empty means it has not been
     * fetched yet, and openStorePage then uses the app's own details path.
     */
    public static String storePath = "";

    /**
     * Stores the content under the MORE_APPS_INFO preference key, replacing any earlier value.
     */
    public static void saveMoreAppsInfo(Context context, String _content) {
        SharedPreference.setString(context, "MORE_APPS_INFO", _content);
    }

    public static void openMarketPage(Context context) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context.
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            goToMarket.setData(Uri.parse("market://details?id=com.example.radarapp"));
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.radarapp"));
                context.startActivity(goToMarket);
            } catch (Exception ex) {
            }
        }
    }

    public static void openStorePage(Context context) {
        // An empty storePath falls back to the app's details path. A fetched path is appended
        // unchanged to both the market and web prefixes.
        String pMarketPath = storePath.isEmpty() ? "details?id=com.example.radarapp" : storePath;

        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            goToMarket.setData(Uri.parse("market://" + pMarketPath));
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                goToMarket.setData(Uri.parse("https://play.google.com/store/apps/" + pMarketPath));
                context.startActivity(goToMarket);
            } catch (Exception ex) {
            }
        }
    }

    public static void openPrivacyPolicy(Context _context) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {

            goToMarket.setData(Uri.parse("https://privacy.example/policy"));
            _context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                goToMarket.setData(Uri.parse("https://privacy.example/policy"));
                _context.startActivity(goToMarket);
            } catch (Exception ex) {
            }
        }

    }

    public static void sendProblemReport(Context _context) {
        // Sends with the "text/email" type and one recipient. The subject is the report label, a
        // space and the app name, and the chooser is titled with the report label.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/email");
        String pMailTo = "support@mail.example";
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{pMailTo});
        String pSubject = _context.getString(R.string.lbl_report_problem) + " " + _context.getString(com.utility.R.string.app_name);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, pSubject);
        String title = _context.getString(R.string.lbl_report_problem);
        _context.startActivity(Intent.createChooser(emailIntent, title));
    }

    /**
     * Does nothing for a null context or when no target resolves. The first found intent becomes
     * the chooser's main intent and the rest go into EXTRA_INITIAL_INTENTS; because each intent is
     * pinned to one package, only the matched targets are offered.
     */
    public static void shareApp(Context context) {
        if (context == null)
            return;
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        String[] apps = new String[]{"facebook", "twitter", "plus", "line", "zalo", "gmail"};
        for (String s : apps) {
            Intent shareIntent = createShareIntent(context, s);
            if (shareIntent != null) {
                targetedShareIntents.add(shareIntent);
            }
        }

        if (!targetedShareIntents.isEmpty()) {
            try {
                // remove(0) takes the main intent out of the list, so it is not passed again as an
                // initial intent and shown twice.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share app");
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                context.startActivity(chooserIntent);
            } catch (Exception e) {
            }
        }
    }

    private static Intent createShareIntent(Context context, String kind) {
        Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
        if (kind.equals("gmail"))
            targetedShareIntent.setType("*/*");
        else
            targetedShareIntent.setType("text/plain");

        boolean found = false;
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(targetedShareIntent, 0);

        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                // The match is a plain substring test, and the loop stops at the first hit, so the
                // order of the query results decides the winner.
                if (resInfo.activityInfo.packageName.toLowerCase().contains(kind) || resInfo.activityInfo.name.toLowerCase().contains(kind)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.example.radarapp");
                    targetedShareIntent.setPackage(resInfo.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found) {
                return null;
            }

            return targetedShareIntent;
        }
        return null;
    }

    /**
     * If storePath is known, opens the store page at once. Otherwise it shows a progress dialog
     * and asks StorePathFetcher for the path; the callback caches the path in storePath, opens the
     * page and closes the dialog. Only that callback closes the dialog.
     */
    public static void openStorePageOrFetch(Context context) {
        if (!TextUtils.isEmpty(storePath)) {
            openStorePage(context);
            return;
        }

        WeatherUtils.showProgressDialog(context, context.getString(R.string.lbl_please_wait));
        StorePathFetcher fetcher = new StorePathFetcher(context, (path) -> {
            storePath = path;
            openStorePage(context);
            WeatherUtils.dismissProgressDialog();
        });
        fetcher.fetch();
    }
}
