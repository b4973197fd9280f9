// Stand-in for the maker's com.drasalia.lib.RateHelper: asks on exit for a store rating or a feedback mail.
package com.drasalia.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateHelper {

    public static String language = "en";

    private static boolean rateDialogClosed;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.drasalia.lib.rate", Context.MODE_PRIVATE);
    }

    // Shows the prompt once the app was started minLaunches times and the user has neither rated nor written.
    public static boolean showRateDialog(final Activity activity, int minLaunches, final String email, String appName) {
        final SharedPreferences prefs = prefs(activity);
        if (prefs.getBoolean("rated", false) || prefs.getInt("launches", 0) < minLaunches) {
            return false;
        }
        rateDialogClosed = false;
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage("Enjoying " + appName + "? Please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    prefs.edit().putBoolean("rated", true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + activity.getPackageName() + "&hl=" + language)));
                })
                .setNeutralButton("Send feedback", (dialog, which) -> {
                    prefs.edit().putBoolean("rated", true).apply();
                    activity.startActivity(Intent.createChooser(
                            new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)), appName));
                })
                .setNegativeButton("Later", (dialog, which) -> prefs.edit().putInt("launches", 0).apply())
                .setOnDismissListener(dialog -> rateDialogClosed = true)
                .show();
        return true;
    }

    public static boolean isRateDialogClosed() {
        return rateDialogClosed;
    }

    public static void setRateDialogClosed(boolean closed) {
        rateDialogClosed = closed;
    }
}
