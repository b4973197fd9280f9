/*
 * Finds the first vendor auto-start screen that the package manager can resolve, and falls back to
 * the app's details page when none does. It then records in a boolean preference that the user was
 * sent there. The usual order is isAutoStartNeeded, which stays true until that preference is set,
 * then showAutoStartDialog, whose positive button calls openAutoStartSettings. Nothing here clears
 * the preference, so once it is set the prompt is not needed again.
 */
package com.drasalia.weather.radar.widget.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.utility.SharedPreference;

/**
 * Some phones stop background work of apps that are not on their auto-start list. The ongoing
 * and daily notifications, the lock screen and the news need it, so the user is sent to that
 * screen once. Where a phone has no such screen, the app's system settings page is opened.
 */
public class AutoStartUtils {

    private static final String KEY_AUTO_START_ENABLED = "KEY_AUTO_START_ENABLED";

    /**
     * Tried in array order, and the first activity that resolves wins, so a device that has
     * several of these uses the earliest.
     */
    private static final ComponentName[] AUTO_START_MANAGERS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")};

    private static Intent getAutoStartIntent(Context context) {
        for (ComponentName component : AUTO_START_MANAGERS) {
            Intent intent = new Intent().setComponent(component);
            // resolveActivity gives null when the component is absent, which keeps startActivity
            // from being handed a component that does not exist.
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    public static boolean isAutoStartManagerAvailable(Context context) {
        return getAutoStartIntent(context) != null;
    }

    /** True once the user has been sent to the auto-start settings. */
    public static boolean isAutoStartEnabled(Context context) {
        return SharedPreference.getBoolean(context, KEY_AUTO_START_ENABLED, false);
    }

    public static boolean shouldShowEnableAutoStart(Context context) {
        return !isAutoStartEnabled(context);
    }

    public static boolean isAutoStartNeeded(Context context) { return shouldShowEnableAutoStart(context); }

    /**
     * Cancel only dismisses the dialog; the callback is reached only through the positive button.
     */
    public static void showAutoStartDialog(Context context, MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(context)
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.button_settings)
                .negativeText(R.string.button_cancel)
                .onPositive((dialog, which) -> openAutoStartSettings(context, callback))
                .show();
    }

    /** The callback, when given, hears a positive answer once the settings screen is opened. */
    public static void openAutoStartSettings(Context context, MaterialDialog.SingleButtonCallback callback) {
        Intent intent = getAutoStartIntent(context);
        if (intent == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
        }
        // NEW_TASK lets a Context that is not an Activity, such as a service's, start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // The flag is written after startActivity, so a launch that throws leaves it unset and the
        // prompt can show again.
        SharedPreference.setBoolean(context, KEY_AUTO_START_ENABLED, true);
        if (callback != null) {
            // The callback gets a null dialog, so it must not use its first argument.
            callback.onClick(null, DialogAction.POSITIVE);
        }
    }
}
